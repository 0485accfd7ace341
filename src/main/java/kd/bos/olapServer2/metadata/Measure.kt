/*
 * Declares measures with their data type, and the metadata type enums.
 */
package kd.bos.olapServer2.metadata

class Measure(override val name: String, val dataType: OlapDataTypes) : IMetadataElement

enum class OlapDataTypes { decimal, `object` }

enum class MetadataTypes { ValidDataRule }
