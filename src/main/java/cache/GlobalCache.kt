package cache

/**
 * Values the main screen loads once per session and keeps for the whole app.
 */
object GlobalCache {
    /** The company's allow flags (call 104): setting title (content, full-width colon removed) -> ifallow. */
    @JvmField
    val allowFlags: MutableMap<String, String> = HashMap()
}
