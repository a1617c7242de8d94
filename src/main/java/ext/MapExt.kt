package ext

import app.util.StringUtils

/** Map reads with a default. */
object MapExt {
    /** The value's text, default when the key is absent or null. */
    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, default: String): String =
        map?.get(key)?.let { StringUtils.nullToEmpty(it) } ?: default
}
