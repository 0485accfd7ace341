package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube

/**
 * Marks, in each storage unit's "invalid" bitmap, the rows that fail tmpCube's valid-data rules;
 * units whose partition position is set in skipPartitions are left as they are.
 */
interface IInvalidDataBitmapWriter {
    fun setBitMap(tmpCube: Cube, skipPartitions: BitSet)
}
