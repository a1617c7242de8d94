/*
 * Uploads the orders the user has ticked, one at a time, and can delete them instead. submit asks
 * for a submit type, resets the counters and calls uploadNext, which loads the next chosen order's
 * bill and hands it to the BillSubmitter. Its finishWithMessage callback updates that order's map
 * and the counts, moves index on and calls uploadNext again, so a run ends only in endRun. index
 * and submitType are shared by these steps, so one run should end before another starts.
 */
package app.util

import app.bill.Bill
import app.order.BillSubmitter
import app.order.LabeledNode
import app.order.OrderDatabaseHelper
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.Consumers
import flow.FlowWarp
import app.util.DialogUtils.showChoice
import app.util.DialogUtils.showMessage
import app.util.StringUtils.billTypeCodes
import app.util.StringUtils.isValidOrderType as isSaveType

class OrderUploader(val context:BaseActivity, private val callback:ReportCallback){
    interface ReportCallback{
        fun onResult(success:Boolean,success_count:Int,fail_count:Int)
    }

    val dbHelper: OrderDatabaseHelper = BaseApplication.getHelper()
    /**
     * finishWithMessage casts each map to MutableMap and writes "success", "平台编号" and "choice"
     * back into it, so the maps must be mutable.
     */
    var orders:List<Map<String,String>> = emptyList()
    var index = 0
    var successCount = 0
    var failCount = 0
    /**
     * Indexes BillSubmitter.SubmitType.values(), and 0 (the first choice offered in submit) leaves
     * bills with submit false.
     */
    private var submitType = 0

    // Uploads the next chosen order starting at the current index.
    fun uploadNext(){
        // Scans from the current index to the end for the first map whose "choice" is true, giving
        // -1 when none is left; e.g. with index 2 and ticks at 1 and 4 it picks 4.
        val index = (index..orders.lastIndex).find{ AppUtils.toBoolean(orders[it]["choice"]) } ?: -1
        if(index>=0){
            val bundle = orders[index]
            dbHelper.getOrderBundle(bundle["单据ID"]!!).map { Bill(it) }
                .subscribe(context.lifecycle,{
                    // The index moves to the found order before the bill is submitted.
                    // finishWithMessage reads orders[index].
                    this.index = index
                    if (it.details.isNotEmpty()) {
                        it.submit = submitType != 0
                    }
                    uploader.submitBill(it, BillSubmitter.SubmitType.values()[submitType])
                },{ endRun() })
        }else{
            endRun()
        }
    }

    // Reports the counts and resets the run.
    private fun endRun(){
        // The first argument is false here and true from deleteSelected; the resets prepare the
        // next run.
        callback.onResult(false, successCount, failCount); successCount = 0; failCount = 0; this.index = 0;submitType = 0
    }

    private val uploader:BillSubmitter = object : BillSubmitter(context){
        override fun finishWithMessage(success:Boolean, message:String, all:Boolean, bill: Bill?) {
            val order = orders[index] as MutableMap<String, String>
            val sn = order["单据编号"]
            if(success){
                ++successCount
                order["success"] = "1"
                order["平台编号"] = bill!!.prefix.orEmpty()
                order["choice"] = "0"
                // The delete flag is false here; an error is only printed and does not change the
                // counts.
                dbHelper.uploadOrder(bill.payCount.toString(),order["单据ID"] ?: "",false,bill.prefix,bill.UUID.toString()
                ).subscribe(context.lifecycle,Consumers.emptyConsume(),{t:Throwable->t.printStackTrace()})
                showMessage(context,String.format("单据:%s%s\n",sn ,message))
            }else{
                ++failCount
                if((bill?.payCount?:0)>0){
                    showMessage(context,String.format("%s:因%s过账失败\n",sn, message))
                }else{
                    showMessage(context,String.format("%s上传失败:%s\n",sn, message))
                }
            }
            // Moves past the finished order so the next scan starts after it.
            ++index
            uploadNext()
        }

        override fun removeItem(i: Int, i2: Int) {}
    }

    fun deleteSelected(){
        val uploads = orders.filter{ AppUtils.toBoolean(it["choice"]) }.map{ it["单据ID"] ?: "" }
            .map { dbHelper.uploadOrder("", it, true, "", "") }
        // The calls run one after another, and their count is reported as the success count; any
        // error shows a single message instead.
        FlowWarp.concat(uploads).count().subscribe(context.lifecycle,{ callback.onResult(true, it, 0) }, {showMessage(context,"删除失败")})
    }

    fun submit() {
        val runPost = {
            index = 0
            successCount = 0
            failCount = 0
            uploader.setSelectedOption(LabeledNode(BillSubmitter.SubmitType.values()[submitType],""))
            uploadNext()
        }
        // Only the first order's type decides the prompt, so orders must not be empty; an unknown
        // type maps to 0.
        val billType = billTypeCodes()[orders[0]["单据类型"]] ?: 0
        val choices = arrayOf("草稿", "过账单")
        // Type 1002 skips the prompt and always uses submitType 1.
        if (billType!=1002) {
            if(isSaveType(billType)) choices[1] = "保存订单"
            showChoice(context,"提交类型", choices, canceledOnTouchOutside = true,listener = { _:String, which:Int->
                if (which >= 0) {
                    submitType = which
                    runPost()
                }
            })
        } else {
            submitType = 1
            runPost()
        }
    }
}
