package kd.bos.olapServer2.backup

/**
 * The first byte of each manifest entry in a `<cube>.backup`: metadata.json, a `<dimension>.keys` key column, or any
 * other data file.
 */
enum class BackupFileType(val value: Int) {
    MetaData(1), Data(2), Key(3);

    companion object {
        fun fromValue(value: Int): BackupFileType =
                entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown backup file type $value")

        fun ofFileName(fileName: String): BackupFileType = when {
            fileName == "metadata.json" -> MetaData
            fileName.endsWith(".keys") -> Key
            else -> Data
        }
    }
}
