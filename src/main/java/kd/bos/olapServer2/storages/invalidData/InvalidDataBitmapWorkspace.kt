/*
 * Tracks one workspace's recorded row count and the name of its temporary invalid-data bitmap.
 * That bitmap can be deleted, or kept by renaming it to "invalid".
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class InvalidDataBitmapWorkspace(val workspace: AbstractCubeWorkspace, val rowCount: Long, tmpName: String? = null) {
    /**
     * Volatile, so a name set on one thread is visible to other threads. A null value means there
     * is no temporary bitmap, and cleanTmpFile and renameTmpFile then do nothing.
     */
    @Volatile
    var tmpName: String? = tmpName
        private set

    fun cleanTmpFile() {
        val name = this.tmpName
        if (name != null) {
            this.workspace.resourcePool.deleteNamedMinBitmap(name)
        }
    }

    fun renameTmpFile() {
        val name = this.tmpName
        if (name != null) {
            this.workspace.resourcePool.renameNamedMinBitmap(name, "invalid")
        }
    }

    fun updateTmpName(tmpName: String) {
        this.tmpName = tmpName
    }
}
