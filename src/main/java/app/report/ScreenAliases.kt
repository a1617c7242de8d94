package app.report

// Report screens that callers name differently from the classes that hold them (renames.md 1b/1c).
/** Bill detail list (单据明细列表) opened by BranchOrderFragment. */
typealias BillListFragment = OrderListFragment4
/** List of branch requisition confirmations (机构要货确认单) opened by ConfirmOrderQueryFragment. */
typealias SalesDetailFragment = OrderReportFragment
/** Partner receivable/payable statistics (单位应收应付) opened by ReceivablePayableFilterFragment. */
typealias PayableStatisticFragment = FinanceStatisticActivity
/** Execution detail of a requisition confirmation (执行明细) opened by OrderReportFragment. */
typealias MarkFragment = VoucherListPage
