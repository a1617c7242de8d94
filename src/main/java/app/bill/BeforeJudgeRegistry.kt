package app.bill

interface BeforeJudgeRegistry {
    fun <V> regBeforeJudge(
        key: String,
        p: (V, V) -> Boolean = FormBinder.NOT_EQUALS
    ): BeforeJudgeRegistry
}
