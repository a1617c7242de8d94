package app.bill

/**
 * 单据视图接口
 */
interface BillView2: BillItemContract<BillItem> {
    /**
     * 设置视图模式
     */
    fun setMode(model: Int)

    fun loadDeliveryInfo()

    /**
     * 多表头装载
     * @param newTags 新的表头
     * @param viewParams 视图参数
     */
    fun loadBills(newTags: String, viewParams: OrderInfo?)

    /**
     * 更新明细行
     * @param item 更改的明细具体信息
     * @param currentIndex 当前所选位置
     */
    fun updateItem(item: BillItem, currentIndex: Int)

    /**
     * 设置结果处理器
     */
    fun setPriceCallback(priceListener: (Double, Boolean)->Unit)

    /**
     * 明细刷新
     */
    fun clearCostPayments()

    /**
     * 是否可以修改数据
     */
    fun isEditable(): Boolean

    /**
     * 条码处理
     * @param code 条形码
     * @param actionCode 命令代码
     * @param dismiss 取消时执行
     */
    fun searchQRCode(code: String, actionCode: Int, dismiss:Runnable? = null)
}
