package app.report

/**
 * Statistics grid base under its other name; the same paged table as [BaseBillFragment2].
 */
open class BaseFragment : BaseBillFragment2()
