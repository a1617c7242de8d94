package app.order

import android.os.Bundle
import app.bill.BillOrder
import app.util.AppUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

open class InspectionSubmitTask (
        bundle: Bundle
) : OrderSummary(bundle) {

    /**
     * Runs checks only when the bundle's "inspecation" int is 1. A missing value defaults to 2,
     * which skips them. Each detail must pass the serial and count checks, and then has its
     * selected serials rewritten without duplicates.
     */
    override fun validate() {
        val order = BillOrder(bundle)
        order.userid = BaseApplication.getUserID()
        // 验货单要提交明细
        if(bundle.getInt("inspecation", 2) == 1){
            if(order.details.isEmpty()) {
                throw IllegalArgumentException("没有要提交的验货明细!")
            }
            for(item in order.details){
                val name = item.get("名称") ?: (item.get("商品名称") ?: "")
                // Splits the comma list and drops empty entries, so "A,,B," gives [A, B]. The set
                // form below also collapses repeats.
                val dslnList = StringUtils.nullToEmpty(item.get("已选序列号")).split(',').filter { it.isNotEmpty()}
                val dslns = dslnList.toSet()
                val inspNum = AppUtils.toBigDecimal(item.get("验货数量"))
                // 序列号跟踪的话，选中的序列号要在原来的序列号列表中
                if(StringUtils.isSerialTracked(item, orderTypeId)){
                    val dsdln = item.label.split(',').filter { it.isNotEmpty()}
                    // Finds the first selected serial that is absent from the item's label list.
                    // For example, label "A,B" with selection "A,C" reports C.
                    val diff = dslnList.firstOrNull { it !in dsdln }
                    if(diff != null) {
                        throw IllegalArgumentException("'${name}'所选序列号" + diff + "不在原单序列号中")
                    }
                }
                // 数量跟踪的话，选中的序列号数量要跟验货数量一致
                if(StringUtils.isCountChecked(item, orderTypeId) && dslns.size != inspNum.toInt()) {
                    // Reached only when the count of distinct serials differs from the inspected
                    // quantity. toInt drops any fraction, so 2.7 compares as 2.
                    if(dslns.size > inspNum.toInt()) {
                        throw IllegalArgumentException("'${name}'所选序列号数量大于验货数量")
                    }
                    // 选中的序列号不能重复
                    dslnList.groupBy { it }.filter {
                        val repeated = it.value.size > 1
                        if(repeated) {
                            throw IllegalArgumentException("'${name}'所选序列号" + it.key + "重复")
                        }
                        repeated
                    }
                    throw IllegalArgumentException("'${name}'所选序列号数量小于验货数量")
                }
                // 选中序列号去重
                item.put("已选序列号", dslns.toList().join())
                // 明细对应原来的层数据存在
                if(AppUtils.toInt(item.get("ListID")) == 0){
                    // A ListID of 0 means the detail has no row in the original order.
                    throw IllegalArgumentException("存在非原单商品 '${name}'")
                }
            }
        }


    }

    override fun createRequest() =
        buildSession(bundle) {
            addCall {
                "YanHuo"
            }
            addMainData {
                // 账号单据类型信息
                addValue(accountId, quantityMapper)
                // 其他信息字段
                addField(orderTypeId)
                // Forwards the bundle's inspecation flag to the server.
                addString("inspecation")
                // 验货人和机器信息
                addField(BaseApplication.getUserID())
                addField("Android")
            }
            // Emits one record per detail, sending ListID as its absolute value.
            addRepeated(1){
                // 序号
                addInteger("ListID"){i, _ ->
                    Math.abs(i)
                }
                addField(0)
                // 账号ID
                addField(accountId)
                // 单据类型
                addField(orderTypeId)
                // 验货数量
                addNumber("验货数量", StringUtils.DEFAULT_VALUE)
                // 已选序列号
                addString("已选序列号")
            }
        }
}
