/*
 * Wraps a string-to-string map as a read-only Map whose lookups fall back to a case-insensitive
 * match. Exact lookups go straight to the backing map; get and contains then try search, which
 * lowercases both sides with the root locale. get returns an empty string rather than null when
 * nothing matches, while containsKey stays exact-only.
 */
package kd.bos.olapServer2.common

import java.util.Locale

open class ImmutablePropertyBag(private val realMap: Map<String, String> = LinkedHashMap<String, String>()) :
    Map<String, String> {
    override val size: Int
        get() = realMap.size


    override fun isEmpty(): Boolean {
        return realMap.isEmpty()
    }

    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key)
    }

    override fun containsValue(value: String): Boolean {
        return realMap.containsValue(value)
    }

    /**
     * For example, with key "Name", get("NAME") misses the exact lookup, search matches "name" to
     * "name" and returns that value; get("Age") falls through to "".
     */
    override operator fun get(key: String): String {
        val propertyValue = realMap[key]
        if (propertyValue != null) {
            return propertyValue
        }

        //如果用精确匹配还是找不到机会，就再进一步模糊查找一下
        val result = search(key)
        if (result != null) {
            return result.value
        }

        return ""
    }

    protected fun search(propertyName: String): Map.Entry<String, String>? {
        //如果用精确匹配还是找不到机会，就再进一步模糊查找一下
        val lowerCasePropertyName = propertyName.lowercase(Locale.ROOT)
        for (entry in realMap.entries) {
            // Skips entries whose raw key length differs from the lowercased name before paying
            // for lowercasing the key.
            if (entry.key.length != lowerCasePropertyName.length) continue
            val lowerCaseKey = entry.key.lowercase(Locale.ROOT)
            if (lowerCaseKey == lowerCasePropertyName) {
                return entry
            }
        }

        return null
    }

    operator fun contains(propertyName: String): Boolean {
        if (realMap.containsKey(propertyName))
            return true

        val result = this.search(propertyName)
        return result != null
    }

    val count: Int
        get() = realMap.size

    override val keys: Set<String>
        get() = realMap.keys
    override val values: Collection<String>
        get() = realMap.values
    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries


}
