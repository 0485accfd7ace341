package kd.bos.olapServer2.storages.invalidData

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer2.metadata.Cube

/**
 * Builds temp bitmaps first; refreshSetBitMap tops them up with rows appended since, flush makes
 * them the "invalid" bitmaps and close deletes the temps left over.
 */
interface IInvalidDataBitmapRefreshWriter : IInvalidDataBitmapWriter, Flushable, Closeable {
    fun refreshSetBitMap(tmpCube: Cube)
}
