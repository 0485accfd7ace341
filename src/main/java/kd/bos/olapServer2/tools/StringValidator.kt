package kd.bos.olapServer2.tools

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataTypes

object StringValidator {
    /** '.' separates the parts of an owner name, so a single name may not hold one. */
    fun validate(name: String) {
        if (name.isEmpty() || name.contains('.')) {
            throw Res.getRuntimeException(Res.StringValidatorException_1, name)
        }
    }

    /**
     * Splits "cube[.part...]" into its parts, validates each, and checks that the first names
     * this cube. [metadataType] is the type of the element the owner holds.
     */
    @Suppress("UNUSED_PARAMETER")
    fun validateOwnerUniqueName(cube: Cube, ownerUniqueName: String, metadataType: MetadataTypes): Array<String> {
        val parts = ownerUniqueName.split('.').toTypedArray()
        parts.forEach { validate(it) }
        if (parts[0] != cube.name) {
            throw Res.getRuntimeException(Res.StringValidatorException_2, ownerUniqueName, cube.name)
        }
        return parts
    }
}
