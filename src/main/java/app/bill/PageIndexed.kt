package app.bill

interface PageIndexed : BaseUpdater {
    var pageIndex: Int
}
