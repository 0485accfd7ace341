/*
 * Holds a cube's metadata as plain, editable builder objects and converts it three ways: from a
 * Cube through the secondary constructor, to a new Cube through build(), and to and from JSON
 * through toJson() and fromJson(). Rule filter items are kept as dimension names and member
 * globalID strings. They are resolved only when build() runs, against the dimensions built in that
 * same call. toJson() runs build() first, so a duplicate name or an unknown partition dimension
 * throws before any JSON is made. fromJson() reads the same field names that toJson() writes.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.databind.ObjectMapper
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.ArrayMetadataCollection
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubePartition
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.ValidDataRuleCollection
import kd.bos.olapServer2.metadata.XDimensionFilter
import kd.bos.olapServer2.metadata.XValidSet

/**
 * One mapper serves both the cube JSON here and the index file in OlapMetadataBuilder.
 */
internal val jsonMapper = ObjectMapper()

class MemberBuilder(val name: String, val globalID: Int)

class DimensionBuilder(val name: String, val members: MutableList<MemberBuilder>)

class MeasureBuilder(val name: String, val dataType: OlapDataTypes)

/** A mutable cube. Its JSON is what `<root>/<cube>/metadata.json` holds. */
class CubeBuilder(val name: String) {
    /** Dimension positions follow this order. */
    val dimensions: MutableList<DimensionBuilder> = ArrayList()
    val measures: MutableList<MeasureBuilder> = ArrayList()
    // Dimension names; build() looks each one up without regard to case and throws on an unknown
    // one.
    val partitionDimensions: MutableList<String> = ArrayList()
    // Rule names match without regard to case; the parent name labels the not-found message.
    val validDataRules = NamedBuilderList<ValidDataRuleBuilder>("Cube[$name]")

    /** A full copy of [cube]. */
    constructor(cube: Cube) : this(cube.name) {
        // Members keep their globalIDs, so building the copy gives rows the same keys.
        cube.dimensions.mapTo(dimensions) { d ->
            DimensionBuilder(d.name, d.members.mapTo(ArrayList()) { MemberBuilder(it.name, it.globalID) })
        }
        cube.measures.mapTo(measures) { MeasureBuilder(it.name, it.dataType) }
        cube.partition.partitionDimensions.mapTo(partitionDimensions) { it.name }
        // The cast expects each rule to be a DefaultValidDataRule; any other kind throws.
        cube.validDataRules.mapTo(validDataRules) { r ->
            DefaultValidDataRuleBuilder(r.name).apply {
                (r as DefaultValidDataRule).validSets.mapTo(validSets) { s ->
                    XValidSetBuilder(s.name).apply {
                        s.filterItems.mapTo(filterItems) { f ->
                            XDimensionFilterBuilder().apply {
                                dimension = f.dimension.name
                                // Stored as globalID strings, the form that build() resolves them
                                // by.
                                members = f.members.map { it.globalID.toString() }.toTypedArray()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new Cube from the builder's state. Rule filter items resolve their dimension by name and their
     * members by globalID string; unknown dimensions and ids are dropped.
     */
    fun build(): Cube {
        val parent = "Cube[$name]"
        // A dimension's position is its index in [dimensions], so the third builder gets position
        // 2. Duplicate dimension names throw here.
        val dims = ArrayMetadataCollection(dimensions.mapIndexed { i, d ->
            val members = d.members.map { Member(it.name, it.globalID) }.toTypedArray()
            // Duplicate member names within one dimension throw.
            Dimension(d.name, i, ArrayMetadataCollection(members, "Dimension[${d.name}]"))
        }.toTypedArray(), parent)
        // For each dimension, a map from globalID string to member. It is made the first time a
        // filter uses that dimension and is then shared by later filters.
        val membersById = HashMap<Dimension, Map<String, Member>>()
        // Any other kind of rule builder throws NotSupportedException.
        val rules = validDataRules.map<ValidDataRuleBuilder, ValidDataRule> { r ->
            if (r !is DefaultValidDataRuleBuilder) throw NotSupportedException()
            // Duplicate set names within one rule throw here.
            DefaultValidDataRule(r.name, ArrayMetadataCollection(r.validSets.map { s ->
                XValidSet(s.name, s.filterItems.mapNotNull { f ->
                    dims.tryGet(f.dimension)?.let { d ->
                        val byId = membersById.getOrPut(d) { d.members.associateBy { it.globalID.toString() } }
                        // Unknown ids are dropped and repeats are removed: ids 5, 99, 5, where
                        // only 5 exists, give one member. A filter whose ids are all unknown is
                        // kept, with no members.
                        XDimensionFilter(d, f.members.mapNotNull { byId[it] }.distinct())
                    }
                })
            }.toTypedArray(), "ValidDataRule[${r.name}]"))
        }.toTypedArray()
        // Partition dimensions are the same instances as in dims, so their positions agree; an
        // unknown name throws from dims[it].
        val partition = CubePartition(ArrayMetadataCollection(partitionDimensions.map { dims[it] }.toTypedArray(), parent))
        val measureCollection = ArrayMetadataCollection(measures.map { Measure(it.name, it.dataType) }.toTypedArray(), parent)
        return Cube(name, dims, measureCollection, partition, ValidDataRuleCollection(rules, name))
    }

    /** Builds first, so a builder that would not build is never written. */
    fun toJson(): String {
        build()
        val root = jsonMapper.createObjectNode().put("name", name)
        val dims = root.putArray("dimensions")
        for (d in dimensions) {
            val members = dims.addObject().put("name", d.name).putArray("members")
            d.members.forEach { members.addObject().put("name", it.name).put("globalID", it.globalID) }
        }
        val measureArray = root.putArray("measures")
        // The enum name is written, which fromJson reads back through valueOf.
        measures.forEach { measureArray.addObject().put("name", it.name).put("dataType", it.dataType.name) }
        val partitionArray = root.putArray("partitionDimensions")
        partitionDimensions.forEach { partitionArray.add(it) }
        val rules = root.putArray("validDataRules")
        for (r in validDataRules) {
            val sets = rules.addObject().put("name", r.name).putArray("validSets")
            for (s in (r as DefaultValidDataRuleBuilder).validSets) {
                val items = sets.addObject().put("name", s.name).putArray("filterItems")
                for (f in s.filterItems) {
                    val members = items.addObject().put("dimension", f.dimension).putArray("members")
                    // Member ids are written as the stored strings, without resolving them.
                    f.members.forEach { members.add(it) }
                }
            }
        }
        return jsonMapper.writeValueAsString(root)
    }

    companion object {
        fun fromJson(json: String): CubeBuilder {
            val root = jsonMapper.readTree(json)
            // No checks run while reading. Missing fields give defaults, such as a globalID of 0,
            // missing arrays add nothing, and duplicates surface only at build().
            return CubeBuilder(root.path("name").asText()).apply {
                root.path("dimensions").mapTo(dimensions) { d ->
                    DimensionBuilder(d.path("name").asText(),
                        d.path("members").mapTo(ArrayList()) { MemberBuilder(it.path("name").asText(), it.path("globalID").asInt()) })
                }
                root.path("measures").mapTo(measures) {
                    // An unknown dataType name makes valueOf throw.
                    MeasureBuilder(it.path("name").asText(), OlapDataTypes.valueOf(it.path("dataType").asText()))
                }
                root.path("partitionDimensions").mapTo(partitionDimensions) { it.asText() }
                // Every rule read back is the default kind.
                root.path("validDataRules").mapTo(validDataRules) { r ->
                    DefaultValidDataRuleBuilder(r.path("name").asText()).apply {
                        r.path("validSets").mapTo(validSets) { s ->
                            XValidSetBuilder(s.path("name").asText()).apply {
                                s.path("filterItems").mapTo(filterItems) { f ->
                                    XDimensionFilterBuilder().apply {
                                        dimension = f.path("dimension").asText()
                                        members = f.path("members").map { it.asText() }.toTypedArray()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
