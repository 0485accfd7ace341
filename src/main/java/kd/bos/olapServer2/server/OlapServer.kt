package kd.bos.olapServer2.server

import java.io.File

/**
 * Starts the server: opens the OLAP root (args[0]) with the replication config (args[1]), prints the node's
 * status and display info, and runs until stopped. Stopping closes the node, so a master saves its control
 * file, and then the workspace.
 */
fun main(args: Array<String>) {
    val rootPath = File(args.getOrElse(0) { "olapRoot" }).absolutePath
    File(rootPath).mkdirs()
    val workspace = ReplicationWorkspace(rootPath, File(args.getOrElse(1) { "conf/replication.xml" }))
    println("OLAP server on $rootPath: ${workspace.status}")
    println(workspace.node.getDisplayInfo())
    Runtime.getRuntime().addShutdownHook(Thread {
        workspace.close()
        workspace.olapWorkspace.close()
        println("OLAP server stopped")
    })
    Thread.currentThread().join()
}
