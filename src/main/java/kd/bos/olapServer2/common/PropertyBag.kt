/*
 * Writable bag of string keys and values, kept in a LinkedHashMap so keys keep insertion order.
 */
package kd.bos.olapServer2.common

class PropertyBag private constructor(private val map: LinkedHashMap<String, String>) : ImmutablePropertyBag(map) {
    constructor() : this(LinkedHashMap())

    operator fun set(key: String, value: String) {
        map[key] = value
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    fun remove(key: String): String? = map.remove(key)
}
