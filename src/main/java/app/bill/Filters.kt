package app.bill

/**
 * The list filters the goods lists and presenters pass to filterBy: each shows every line again
 * (BillPresenter5.acceptAllFilter).
 */
object Filters {
    fun create2(): (BillEntry) -> Boolean = BillPresenter5.acceptAllFilter
}

object ItemFilters {
    fun createDefault(): (BillEntry) -> Boolean = BillPresenter5.acceptAllFilter

    fun defaultFilter(): (BillEntry) -> Boolean = BillPresenter5.acceptAllFilter
}

class BaseTypedContract private constructor() {
    fun empty(): (BillEntry) -> Boolean = BillPresenter5.acceptAllFilter

    companion object {
        val instance = BaseTypedContract()
    }
}
