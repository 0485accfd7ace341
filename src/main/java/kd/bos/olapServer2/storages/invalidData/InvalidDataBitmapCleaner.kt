/*
 * Deletes the "invalid" bitmap of each partition and then raises the cube's valid-data rule
 * resource version by one, all inside a cancellable scope. For partitioned cubes the deletes are
 * submitted to a thread pool bound to the current OLAP context. Otherwise the partitions are
 * deleted one after another.
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.storages.CubeWorkspace

class InvalidDataBitmapCleaner(private val cubeWorkspace: CubeWorkspace) {

    fun clean()
    {
        CancellableToken.withCancellable {
            if (cubeWorkspace.metadata.enabledPartition) {
                // The pool is closed by use when its block ends, before the version update runs.
                DefaultThreadPoolExecutor("InvalidDataBitmapCleaner", OlapContext.currentContext)
                    .use { threadPool ->
                        cubeWorkspace.partitionWorkspaces.forEach { partitionWorkspace ->
                            threadPool.submit {
                                partitionWorkspace.resourcePool.deleteNamedMinBitmap("invalid")
                            }
                        }
                    }
            } else {
                cubeWorkspace.partitionWorkspaces.forEach { partitionWorkspace ->
                    partitionWorkspace.resourcePool.deleteNamedMinBitmap("invalid")
                }
            }
            // The old version is the lambda's last expression, so withCancellable receives it. For
            // example, it receives 5 while the rules now hold 6.
            val validDataRules = cubeWorkspace.metadata.validDataRules
            val validDataRuleResourceVersion = validDataRules.validDataRuleResourceVersion
            validDataRules.validDataRuleResourceVersion = validDataRuleResourceVersion + 1
            validDataRuleResourceVersion
        }
    }
}
