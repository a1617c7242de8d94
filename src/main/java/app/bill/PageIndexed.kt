/*
 * Adds a settable page index to the BaseUpdater contract.
 */
package app.bill

interface PageIndexed : BaseUpdater {
    fun setPageIndex(pageIndex: Int)

    fun getPageIndex(): Int
}
