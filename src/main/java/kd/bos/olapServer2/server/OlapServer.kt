package kd.bos.olapServer2.server

import java.io.File

/**
 * Opens the OLAP root (made when missing) with the replication config and starts its node, then prints
 * the node's status and display info.
 */
fun startServer(rootPath: String, confFile: File): ReplicationWorkspace {
    File(rootPath).mkdirs()
    val workspace = ReplicationWorkspace(rootPath, confFile)
    println("OLAP server on $rootPath: ${workspace.status}")
    println(workspace.node.getDisplayInfo())
    return workspace
}

/** Closes the node, so a master saves its control file, and then the workspace. */
fun stopServer(workspace: ReplicationWorkspace) {
    workspace.close()
    workspace.olapWorkspace.close()
    println("OLAP server stopped")
}

/** args: the OLAP root and the replication config file. Runs until stopped. */
fun main(args: Array<String>) {
    val workspace = startServer(File(args.getOrElse(0) { "olapRoot" }).absolutePath,
        File(args.getOrElse(1) { "conf/replication.xml" }))
    Runtime.getRuntime().addShutdownHook(Thread { stopServer(workspace) })
    Thread.currentThread().join()
}
