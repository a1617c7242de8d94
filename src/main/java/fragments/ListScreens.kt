package fragments

// The list screens BasePresenterImpl opens after a bill is saved stand in app.report under other
// names (renames.md 1b); these names point at them.
typealias StocktakingListFragment = app.report.OrdersListFragment
typealias SpecialBillListFragment = app.report.OrderListFragment3
typealias BillListFragment = app.report.OrderListFragment4
typealias OrderManageFragment = app.report.SalesOrderFragment
typealias ShareDialogFragment = app.report.ShareConfirmFragment
typealias DelegatesFragment = app.report.BaseScanFragment
