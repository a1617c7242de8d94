/*
 * Lists split inspection bills page by page and works in two modes, set by the offline2 flag that
 * readArguments reads. In the normal mode, the row icon confirms a delete and opening a row starts
 * ActivityVerification. Both paths first pass a permission check from ConfigLoader, then load the
 * bill's lines through fetchDetail. In picking mode, taps toggle AutoIDs in selectedIds, and ids
 * in pickedIds are refused. onActionClick returns the chosen ids to the caller. Each loaded page
 * resets selectedIds, and bindItem draws the row icons from both id lists.
 */
package app.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.adapter.BaseListAdapter
import com.google.gson.JsonObject
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.ActivityVerification
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.BundleRequestBody
import datacapture.DataCaptureFactory
import app.api.FormRequestBody
import entry.SqlDataResponse
import app.order.getDrawableOrThrow
import app.order.putAllStrings
import app.order.remapKeys
import java.util.ArrayList
import java.util.Date
import kotlin.math.abs
import app.bill.BillOrder
import app.bill.BillItem
import flow.FlowWarp as Flow
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.StringUtils

class SplitInspectFragment : BaseListFragment2() {

    // bill ids that were already imported by the caller
    private val pickedIds: Lazy<List<Int>> = lazy { arguments?.getIntegerArrayList("picked") ?: ArrayList() }
    private var selectedIds: MutableList<Int> = mutableListOf()
    /**
     * Filled by readArguments and sent as list filters in loadOrders.
     */
    private var orgDocId = 0
    private var operaId = 0
    private var orgDocNo = ""


    /**
     * In normal mode the tapped row goes to verification; in picking mode its AutoID is toggled
     * instead.
     */
    override fun openItem(position: Int) {

        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as Map<String, String>? ?: return


        val configLoader = ConfigLoader(this, "order_type_conf")
        configLoader.setRepository(dataCapture)
        configLoader.withTypeId(1003)
        configLoader.loadWithCallback {

            // The cast fails if the config map has no Boolean under this key.
            val view = it["查看"] as Boolean

            // All three must hold: the config's view flag, the permission mapped from the bill
            // type name, and either the "dd" or the "yw" permission, chosen by isDdType.
            if (!view || !AppUtils.toBoolean(permissionMap[StringUtils.getPermissionKeys()["分量验货单"]]) || !AppUtils.toBoolean(
                    if (StringUtils.isDdType(1003)) permissionMap["dd"] else permissionMap["yw"]
                )
            ) {
                DialogUtils.showMessage(context, "你没有权限执行该行为")
                return@loadWithCallback
            }

            if (!offline2) {
                startVerification(item)
            } else {
                togglePicked(AppUtils.toInt(item["AutoID"]))
            }


        }
    }

    /**
     * Runs the same permission check as openItem, but takes the type id from the config map, then
     * chains fetchDetail into openEditScreen.
     */
    private fun requestDelete(item: Map<String, String>) {
        val typeId = AppUtils.toInt(StringUtils.getConfigMap()["分量验货单"])
        val configLoader = ConfigLoader(this, "order_type_conf")
        configLoader.setRepository(dataCapture)
        configLoader.withTypeId(typeId)
        configLoader.loadWithCallback {
            val view = it["查看"] as Boolean

            if (!view || !AppUtils.toBoolean(permissionMap[StringUtils.getPermissionKeys()["分量验货单"]]) || !AppUtils.toBoolean(
                    if (StringUtils.isDdType(typeId)) permissionMap["dd"] else permissionMap["yw"]
                )
            ) {
                DialogUtils.showMessage(context, "你没有权限执行该行为")
                return@loadWithCallback
            }

            fetchDetail(item).concatMap { openEditScreen(item, it) }.subscribe(lifecycle,
                { onDeleteResult(it) }, { onDeleteError(it) })
        }

    }


    /**
     * Rebuilds the bill from the row's strings and its fetched lines, and marks it for deletion.
     * It then posts the whole bundle, and the reply goes to onDeleteResult.
     */
    private fun openEditScreen(
        item: Map<String, String>,
        detail: SqlDataResponse,
    ): Flow<JsonObject> {
        val bill = BillOrder.fromBundle(Bundle().putAllStrings(item))

        with(bill) {
            bundle.putInt("formerBid", AppUtils.toInt(item["Former_BID"]))
            @Suppress("UNCHECKED_CAST")
            list1 = detail.toMapList().map { BillItem(it as MutableMap<String, Any>) }
            delete = true
            orderdatetime = Date()
        }

        val bundle = bill.bundle
        // These flags and the fl_ fields are set on the bundle after BillOrder has filled it, so
        // they are added to its keys.
        bundle.putBoolean("yh", true)
        bundle.putBoolean("component", true)
        bundle.putString("fl_BillSn", item["BillSN"])
        bundle.putString("fl_notes", item["Remark"])
        bundle.putInt("fl_staffid", AppUtils.toInt(item["Emp_ID"]))
        bundle.putInt("AutoID", AppUtils.toInt(item["AutoID"]))

        return dataCapture.postData(body = BundleRequestBody(bundle))
    }


    private fun onDeleteResult(result: JsonObject) {
        // A reply counts as success if its Result text contains "成功" or if BillID is negative. For
        // example, a BillID of -57 removes the row whose AutoID is 57.
        if (result["Result"].toString().contains("成功") || AppUtils.toInt(result["BillID"]) < 0) {
            DialogUtils.showMessage(context, "删除成功")
            val id = abs(result.getAsJsonPrimitive("BillID").asInt)
            val index = adapter.items.indexOfFirst { AppUtils.toInt(it["AutoID"]) == id }
            if (index >= 0) adapter.removeItem(index)
        } else {
            // The Result text is used if it is a non-empty primitive, or its JSON text if it is
            // not a primitive. When Result is null, JSON null or empty, the raw "错误" value is
            // shown instead.
            val message = result["Result"]?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }?.takeIf { it.isNotEmpty() } ?: result["错误"]?.toString()
            DialogUtils.showMessage(context, message)
        }
    }

    private fun onDeleteError(t: Throwable) {
        DialogUtils.showError(context, t)
    }

    /**
     * The first parameter gets the row's AutoID from bindItem, not an adapter position.
     */
    private fun onRowClicked(index: Int, it: Map<String, String>, v: View) {
        if (!offline2) {
            DialogUtils.showConfirmDialog(context, "确认删除该分量验货单?") { _, _ -> requestDelete(it) }
        } else {
            togglePicked(index)
        }

    }


    /**
     * Loads a bill's lines with query 122, keyed by the row's AutoID. It applies the key table to
     * each line and derives GUIdentity. The lines are edited in place and the same response object
     * is passed on.
     */
    private fun fetchDetail(item: Map<String, String>) =
        dataCapture.queryData(body = FormRequestBody(AppUtils.toInt(item["AutoID"])), id = 122)
            .map { detail ->

                val map = mapOf(
                    "Former_List_ID" to "ListID", "Prod_Name" to "名称", "Prod_Code" to "商品编码",
                    "Prod_ID" to "商品ID", "_Prod_ProdDw" to "单位名称", "Prod_ProdDw" to "单位ID",
                    "ProdSpec" to "规格", "ProdType" to "型号", "BarCode" to "条码",
                    "Prod_Number" to "数量", "CheckNumber" to "验货数量", "_Stor_ID" to "仓库名称",
                    "Stor_ID" to "仓库ID", "_Ss_ID" to "货位名称", "Ss_ID" to "货位ID",
                    "SerialNOList" to "序列号", "YHSerialNOList" to "已选序列号", "List_ID" to "_List_ID"
                )

                detail.toMapList().onEach {
                    it.remapKeys(map)
                    // Keeps the first run of word characters, '|' or '-'. For example, "{ab-12}"
                    // gives "ab-12". When nothing matches or the field is absent, the result is
                    // "".
                    it["GUIdentity"] =
                        guidRegex.find(it["Former_GUIdentity"] ?: "")?.value ?: ""
                }
                detail
            }

    private val guidRegex = "[\\w|-]+".toRegex()


    private fun startVerification(item: Map<String, String>) {

        // Only bills whose MB_BillState is 1 may be verified; any other state stops here with an
        // alert.
        val state = AppUtils.toInt(item["MB_BillState"])
        if (state != 1) {
            DialogUtils.showAlert(context, "该原单单据已被过账!", null)
            return
        }

        fetchDetail(item).subscribe(lifecycle, { detail ->

            val bundle = Bundle().apply {
                putAllStrings(item)
                putString("ordertypename", "分量销售单")
                putInt("ordertypeid", 1003)
                // The source bill id is passed under "单据ID" from the row's Former_BID.
                putString("单据ID", item["Former_BID"])
                @Suppress("UNCHECKED_CAST")
                val orderList = ParcelableList(detail.toMapList().map { BillItem(it as MutableMap<String, Any>) })
                putParcelable("orders", orderList)
            }


            // ActivityVerification gets its data through StringUtils.tempBundle, so this must be
            // set before the launch. The intent itself carries only an empty Bundle.
            StringUtils.tempBundle = bundle

            val intent =
                Intent(context, ActivityVerification::class.java).apply {
                    putExtras(Bundle())
                }
            // Request code 0; onActivityResult does not check it.
            startActivityForCode(intent, 0)
        }, { t ->
            onVerifyError(t)
        })
    }

    private fun onVerifyError(t: Throwable) {
        DialogUtils.showError(context, t)
    }

    /**
     * Each page load replaces selectedIds with that page's AutoIDs that are not in pickedIds, so a
     * fresh page starts with all of its new rows chosen.
     */
    private fun onListLoaded(response: SqlDataResponse): List<Map<String, String>> {
        val ids = response.toMapList().map { AppUtils.toInt(it["AutoID"]) }
        selectedIds = ids.filter { it !in pickedIds.value }.toMutableList()
        return response.toMapList()

    }

    private fun onPageLoaded(list: List<Map<String, String>>) {
        // Appending advances page for the next load; merging to the front leaves page unchanged.
        if (!adapter.isInsertAtTop) {
            page++
            adapter.addAll(list)
        } else {
            adapter.mergeToFront(list)
        }
    }

    private fun onLoadError(t: Throwable) {

        stopRefresh()
        DialogUtils.showError(context, t)
    }

    /**
     * Ends both the pull-refresh and load-more indicators. It runs when a load completes and when
     * it fails.
     */
    private fun stopRefresh() {
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    private fun togglePicked(autoId: Int) {


        // Already imported ids cannot be toggled. Otherwise membership flips, and the full redraw
        // lets bindItem update every icon.
        if (autoId in pickedIds.value) {
            DialogUtils.showMessage(context, "本单已被导入，请选择其它单据")
        } else if (autoId in selectedIds) {
            selectedIds.remove(autoId)
            adapter.notifyDataSetChanged()
        } else {

            selectedIds.add(autoId)
            adapter.notifyDataSetChanged()
        }
    }

    override fun bindItem(holder: BaseListAdapter<Map<String, String>>.ViewHolder, position: Int) {

        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as Map<String, String>? ?: return

        val autoID = AppUtils.toInt(item["AutoID"])
        val imageView = holder.findView<ImageView>(R.id.imageView)


        // Normal mode always shows the delete icon. Picking mode shows a checked icon for ids that
        // are imported or selected, and a plain one otherwise.
        if (!offline2) {
            imageView.setImageDrawable(getDrawableOrThrow(requireContext(), R.drawable.ic_baseline_clean_blue))
        } else if (autoID in pickedIds.value || autoID in selectedIds) {
            imageView.setImageDrawable(getDrawableOrThrow(requireContext(), R.drawable.btn_checked))
        } else {
            imageView.setImageDrawable(getDrawableOrThrow(requireContext(), R.drawable.btn_default))
        }

        imageView.setOnClickListener { v -> onRowClicked(autoID, item, v) }

    }

    /**
     * The base class reads its extras first. Then the mode and filters are set, and billState is
     * reset to 0.
     */
    override fun readArguments(extras: Bundle) {
        super.readArguments(extras)

        offline2 = extras.getBoolean(KEY_MODE, false)
        orgDocNo = extras.getString(KEY_ORG_DOC_NO, "")
        orgDocId = extras.getInt(KEY_ORG_DOC_ID, 0)
        operaId = extras.getInt(KEY_OPERA_ID, 0)

        billState = 0
        actionResId = R.drawable.ic_baseline_check_32_white
        fragmentTitle = "分量验货单列表"
    }

    override fun showFooterView() {
        super.showFooterView()
        // The search view is taken out of the layout, but loadOrders still reads its text as a
        // filter.
        binding.root.removeView(searchBinding.root)
        binding.footerView.visibility = View.GONE

        setPullRefreshEnable(true)
        setPullLoadEnable(true)
        adapter.setIdKey("AutoID")
        // All later queries and posts go through a data source that is forced to use the network.
        dataCapture = DataCaptureFactory.getInstance(this, DataCaptureFactory.FORCE_NET)
    }

    override fun loadOrders() {
        dataCapture.queryData(
            body = FormRequestBody(
                startDate, endDate, searchBinding.searchText.text.toString(), orgDocId, orgDocNo, staffId, operaId, billState, "", "",
                page, pageSize, 1, BaseApplication.getUserID()
            ), id = 123
        ).map { onListLoaded(it) }
            .subscribeWithComplete(lifecycle, { onPageLoaded(it) }, { onLoadError(it) }, { stopRefresh() })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without extras are ignored. On RESULT_OK, the returned extras become the new
        // arguments and the list reloads.
        val extras = data?.extras ?: return
        if (resultCode== Activity.RESULT_OK){
            readArguments(extras)
            refresh()
        }
    }

    override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindRowFields(holder: T, position: Int, isCheckedState: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val tvListCode = holder.getView(R.id.cust_comp) as TextView
        val tvListDate = holder.getView(R.id.date) as TextView
        val tvListNo = holder.getView(R.id.no) as TextView
        val tvListMoney = holder.getView(R.id.money) as TextView
        val tvListType = holder.getView(R.id.order_type) as TextView
        // The remark and check-state views are cleared, and the "money" view shows the remark text
        // instead.
        val tvListRemark = holder.getView(R.id.audit_stat) as TextView
        val tvListCheckState = holder.getView(R.id.orderstat) as TextView
        val tvListCustNo = holder.getView(R.id.custNO) as TextView
        tvListCustNo.text = StringUtils.concat("制单人", ':', item["Oper_Name"])
        tvListType.text = "分量验货单"
        tvListDate.text = item["BillDate"]
        tvListCode.text = item["BillSN"]
        tvListNo.text = StringUtils.concat(item["Former_BillSN"], '(', item["Former_BID"], ')')
        tvListRemark.text = ""
        tvListMoney.text = StringUtils.concat("附加说明", ':', item["Remark"])
        tvListCheckState.text = ""
    }

    /**
     * Returns result code 123 with the selected AutoIDs under "pick", and closes the host
     * activity.
     */
    override fun onActionClick() {
        val intent = Intent().apply {
            putExtra("pick", selectedIds.toIntArray())
        }
        activity?.setResult(123, intent)
        activity?.finish()
    }

    companion object {
        /**
         * Keys that readArguments reads from the extras; KEY_MODE sets offline2.
         */
        const val KEY_MODE = "select"
        const val KEY_ORG_DOC_NO = "org_doc_no"
        const val KEY_ORG_DOC_ID = "org_doc_id"
        const val KEY_OPERA_ID = "opera_id"
    }
}
