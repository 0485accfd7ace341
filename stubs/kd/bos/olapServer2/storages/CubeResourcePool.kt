// A plain stand-in for the storage engine's per-unit resource pool: key columns, measure files, the
// row-count header and named bitmaps as simple files in the unit directory.
package kd.bos.olapServer2.storages

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.util.BitSet

import kd.bos.olapServer2.collections.BitSetQueryBitmap
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.events.MetadataEvent

/** One storage unit's resources, in the unit directory (made again by the next write when an event deleted it). */
class CubeResourcePool internal constructor(internal val workspace: AbstractCubeWorkspace, private val path: String) {
    private val bitmaps = HashMap<String, NamedMinMutableBitmap>()

    val cube: Cube get() = workspace.metadata
    val sharedResource = SharedResource(CubeMainMetadata(Paths.toFile(path, "main.meta")))
    val dataStorage = CubeDataStorage(path)
    val rowCount: Long get() = sharedResource.cubeMainMetadata.rowCount
    val splitCount: Int get() = sharedResource.cubeMainMetadata.splitCount

    /**
     * The pool's own handlers. The stand-in caches nothing an event changes: key columns are read from
     * their files each time, and a deleted unit directory is made again by the next write.
     */
    fun bind(event: MetadataEvent) {}

    /** Forgets the bitmaps read so far (the workspace is closing). */
    @Synchronized
    internal fun clear() = bitmaps.clear()

    private fun bitmapFile(name: String) = Paths.toFile(path, "$name.bmp")

    /** Opens the bitmap when it exists, else creates it empty. */
    @Synchronized
    fun createNamedMinBitmap(name: String): NamedMinMutableBitmap =
        bitmaps.getOrPut(name) { NamedMinMutableBitmap(bitmapFile(name)) }

    @Synchronized
    fun recreateNamedMinBitmap(name: String): NamedMinMutableBitmap {
        deleteNamedMinBitmap(name)
        return createNamedMinBitmap(name)
    }

    /** A no-op when the bitmap does not exist. */
    @Synchronized
    fun deleteNamedMinBitmap(name: String) {
        bitmaps.remove(name)
        Files.deleteIfExists(bitmapFile(name).toPath())
    }

    /** Moves [from] to [to], replacing [to]. */
    @Synchronized
    fun renameNamedMinBitmap(from: String, to: String) {
        val bitmap = createNamedMinBitmap(from)
        bitmap.file = bitmapFile(to)
        bitmap.flush()
        bitmaps.remove(from)
        bitmaps[to] = bitmap
        Files.deleteIfExists(bitmapFile(from).toPath())
    }

    /** The number of rows set in the bitmap; 0 when it does not exist. */
    @Synchronized
    fun getNamedMinBitmapCount(name: String): Int =
        (bitmaps[name] ?: bitmapFile(name).takeIf { it.exists() }?.let { NamedMinMutableBitmap(it) })?.cardinality ?: 0
}

class SharedResource internal constructor(val cubeMainMetadata: CubeMainMetadata)

/** The unit's header: its row count, kept in `main.meta`; columns are cut into splits of SPLIT_ROWS rows. */
class CubeMainMetadata internal constructor(private val file: File) {
    @Volatile
    var rowCount = if (file.exists()) file.readText().trim().toLong() else 0L
        private set
    val splitCount: Int get() = ((rowCount + SPLIT_ROWS - 1) / SPLIT_ROWS).toInt()

    internal fun save(rowCount: Long) {
        writeFile(file, rowCount.toString().toByteArray())
        this.rowCount = rowCount
    }

    companion object {
        const val SPLIT_ROWS = 65536L
    }
}

/**
 * Columns of one unit: `<dimension>.keys` (an Int member key per row), `<measure>/main.dat` (a value
 * per row) and, for decimal measures, `<measure>/flags.dat` (1 when the row has a value).
 * The stand-in keeps a column in one file, so splitCount only has to agree with rowCount.
 */
class CubeDataStorage internal constructor(private val path: String) {
    private fun keysFile(dimensionName: String) = Paths.toFile(path, "$dimensionName.keys")

    fun createImmutableListInt(dimension: Dimension, splitCount: Int, rowCount: Long): IntArray = readKeys(dimension.name, rowCount)

    /** The rows whose key for [dimension] is one of [members]. */
    fun createQueryBitmap(dimension: Dimension, members: Array<Member>, splitCount: Int, rowCount: Long): IQueryBitmap {
        val keys = members.map { it.globalID }.toHashSet()
        val bits = BitSet()
        readKeys(dimension.name, rowCount).forEachIndexed { i, key -> if (key in keys) bits.set(i) }
        return BitSetQueryBitmap(bits)
    }

    private fun readKeys(dimensionName: String, rowCount: Long): IntArray {
        val n = Math.toIntExact(rowCount)
        if (n == 0) return IntArray(0)
        return DataInputStream(keysFile(dimensionName).safeInputStream().buffered()).use { s -> IntArray(n) { s.readInt() } }
    }

    /** Appends [rows] to the unit's columns. */
    internal fun append(cube: Cube, rows: List<StoredRow>) {
        Paths.toFile(path).mkdirs()
        for (d in cube.dimensions) {
            appendTo(keysFile(d.name)) { out -> rows.forEach { out.writeInt(it.keys[d.position]) } }
        }
        for ((i, m) in cube.measures.withIndex()) {
            val dir = Paths.toFile(path, m.name).apply { mkdirs() }
            val main = Paths.toFile(dir, "main.dat")
            if (m.dataType == OlapDataTypes.decimal) {
                appendTo(Paths.toFile(dir, "flags.dat")) { out -> rows.forEach { out.writeByte(if (it.values.getOrNull(i) == null) 0 else 1) } }
                appendTo(main) { out -> rows.forEach { out.writeText(it.values.getOrNull(i)?.let { v -> (v as? BigDecimal ?: BigDecimal(v.toString())).toPlainString() }) } }
            } else {
                appendTo(main) { out -> rows.forEach { out.writeText(it.values.getOrNull(i)?.toString()) } }
            }
        }
    }

    /** Makes each measure's `main.dat`, and a decimal one's `flags.dat`, empty where they are missing. */
    internal fun createMeasureFiles(cube: Cube) {
        for (m in cube.measures) {
            val dir = Paths.toFile(path, m.name).apply { mkdirs() }
            Paths.toFile(dir, "main.dat").createNewFile()
            if (m.dataType == OlapDataTypes.decimal) Paths.toFile(dir, "flags.dat").createNewFile()
        }
    }

    /** Writes a key column of [rowCount] copies of [key], for a dimension created on a unit with rows. */
    internal fun fillKeys(dimensionName: String, rowCount: Long, key: Int) =
        appendTo(keysFile(dimensionName)) { out -> for (i in 0 until rowCount) out.writeInt(key) }

    internal fun deleteKeys(dimensionName: String) = Files.deleteIfExists(keysFile(dimensionName).toPath())

    private fun appendTo(file: File, write: (DataOutputStream) -> Unit) {
        Paths.createOutputStream(file, true).use { fs ->
            val out = DataOutputStream(fs.buffered())
            write(out)
            out.flush()
        }
    }

    /** A length-prefixed UTF-8 string; -1 stands for null. */
    private fun DataOutputStream.writeText(s: String?) {
        val bytes = s?.toByteArray(Charsets.UTF_8)
        writeInt(bytes?.size ?: -1)
        if (bytes != null) write(bytes)
    }
}

/** A row copied out of an InputRow, waiting in a writer until force. */
internal class StoredRow(val keys: IntArray, val values: Array<Any?>)

/** Writes [bytes] over [file], making its directory. */
internal fun writeFile(file: File, bytes: ByteArray) {
    file.absoluteFile.parentFile.mkdirs()
    Paths.createOutputStream(file).use { it.write(bytes) }
}
