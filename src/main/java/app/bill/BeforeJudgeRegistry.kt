/*
 * Lets callers register a per-key check on old and new values, which by default reports
 * inequality, and chain further registrations.
 */
package app.bill

interface BeforeJudgeRegistry {
    fun <V> regBeforeJudge(
        key: String,
        p: (V, V) -> Boolean = { old, new -> old != new }
    ): BeforeJudgeRegistry
}
