/*
 * Bill search form that builds its field list, opens an order list on search after a permission
 * check, and fills the search query from a scan or an activity result. The search button loads the
 * "ordergoods" config, checks the entry that matches the shifted billState, and pushes
 * OrderListFragment4 with a copy of the arguments. getShowItems drops rows by index and by title,
 * depending on typeId and BuildFlags. The scanner dialog is one instance reused across clicks. Its
 * result handler writes the trimmed text into the search query and dismisses the dialog.
 */
package app.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFragment : BaseBillFragment() {
    
    private val scanner = ScanDialogFragment()
    
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            clearSearchFocus()
            // 只检查"业务草稿"和"经营历程"权限
            val configLoader = ConfigLoader(this, "ordergoods")
            // The check and the navigation run only inside the callback, after the config has
            // loaded.
            configLoader.loadWithCallback { authConf ->
                var billState = requireArguments().getInt("billState", 0)
                // Argument values are one higher than the indexes below: 1 becomes 0 and 2 becomes
                // 1. A missing value becomes -1 and falls to the else branch, which allows the
                // search.
                billState -= 1
                
                // 根据 billState 检查对应权限
                // billState 0 = 业务草稿，1 = 经营历程
                val hasPermission = when (billState) {
                    0 -> authConf["业务草稿"] as Boolean
                    1 -> authConf["经营历程"] as Boolean
                    else -> true
                }
                
                if (!hasPermission) {
                    DialogUtils.showToast(context, R.string.author_forbidden)
                    return@loadWithCallback
                }
                
                // Copying the arguments keeps every other key for the list screen, while billState
                // is overwritten with the shifted value.
                val bundle = Bundle(requireArguments())
                bundle.putInt("billState", billState)
                bundle.putString("ordertypename", arguments?.getString("name"))
                bundle.putString("title", (arguments?.getString("name")).toString() + "列表")
                val fragment = OrderListFragment4()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
        } else {
            super.onClick(v)
        }
    }
    
    override fun getShowItems(): List<BillShownItem> {
        val list = mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText plus ShowType.NORMAL_TEXT),
            
            BillShownItem("staffid", "经手人", "staff",
                    ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.STAFF),
            
            BillShownItem("partnerid", "往来单位", "partner",
                    ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.PARTNER),
            
            BillShownItem("stockid", "仓库", "stock",
                    ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.STOCK),
            
            BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
            
            BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
            
            BillShownItem("notes", "备注", "notes", ViewType.InputText plus ShowType.NORMAL_TEXT),
    
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText plus ShowType.NORMAL_TEXT)
        )
        if (billParams.typeId == 7) {
            // Index 3 is the "partnerid" entry in the list as built, so for typeId 7 the
            // counterparty row is dropped.
            list.removeAt(3)
        }

        if (!BuildFlags.isLocal)
            // The audit status row is kept only in local builds.
            list.removeAll { it.title == "审核状态" }

        return list
    }
    
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // Nothing happens when there is no data intent or it has no extras; a missing "result"
            // yields an empty query.
            data.extras?.run {
                if (resultCode == Activity.RESULT_OK) {
                    val extras = getString("result", "")
                    setSearchQuery(extras)
                }
            }
        }
    }
    
    override fun onActionViewClick() {
        super.onActionViewClick()
        // The handler is set again on every click, so the scanned text always goes into this
        // fragment's search field.
        scanner.setResultHandler {
            val code = it.text
            setSearchQuery(code.trim())
            scanner.dismiss()
            false
        }
        // Showing a dialog fragment that is already added would throw, so it is shown only when it
        // is not attached yet.
        if (!scanner.isAdded) {
            scanner.show(childFragmentManager, "scanner")
        }
    }
}
