package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.core.io.JsonStringEncoder

/** A dimension member; rows hold its [globalID] as their key on the dimension. */
class Member(override val name: String, val globalID: Int) : IMetadataElement {
    /** The name as a JSON string literal. */
    fun toJsonDataMemberNames(): String = "\"" + String(JsonStringEncoder.getInstance().quoteAsString(name)) + "\""

    override fun toString(): String = name
}
