// A plain stand-in for the storage engine's input row: one reusable buffer shaped by a cube.
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube

/** keys: member globalID by dimension position; values: by measure order (decimal BigDecimal, object String). */
class InputRow(cube: Cube) {
    val keys = IntArray(cube.dimensions.count)
    val values = arrayOfNulls<Any?>(cube.measures.count)
}
