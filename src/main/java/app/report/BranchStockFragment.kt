/*
 * Builds a filter form for branch stock and, on search, opens a goods statistic screen.
 * getShowItems defines the rows. onItemClick opens a multi-choice branch picker for the branch row
 * and leaves other rows to the base class. onClick checks that a branch was chosen, then passes a
 * copy of this fragment's arguments, with a new title, to GoodsStatisticFragment.
 */
package app.report

import android.content.Intent
import android.view.View
import android.os.Bundle
import app.bill.FormBinder
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BranchStockFragment: BaseBillFragment() {
    override fun getShowItems(): MutableList<BillShownItem> {
        val link =ClickType.ORGANIZED
       val text= ShowType.NORMAL_TEXT
        return mutableListOf(
                BillShownItem("branchid", "机构名称", "branch", ViewType.Text+text+link),
                BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text+text+ClickType.GOODS),
                BillShownItem("spcode", "商品编码","spcode", ViewType.InputText+text),
                BillShownItem("sjcod", "速记码","sjcod", ViewType.InputText+text),
                BillShownItem("barcode", "条码","barcode", ViewType.InputText+text),
            )
    }

    override fun onItemClick(view: View, item: BillShownItem) {
        // Recorded before branching, so the tapped row is kept whichever handler runs.
        currentItem=item
        if (item.key=="branchid"){
            val branchIntent= Intent(context, BranchGroupChoice::class.java).apply {
                putExtra("callno", 142)
                putExtra("multiChoice",true)
                putExtra("title","机构选择列表")
            }
            startActivityForCode(branchIntent,0)
        }else {
            super.onItemClick(view, item)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.search -> {
                //1.判断是否有合格的筛选
                val branchid=parcelableBundle.getString("branchid")
                // Search is refused with a message when no branch is set, and nothing is opened.
                if (branchid.isEmpty()){
                    DialogUtils.showMessage(activity, "机构名称不能为空!")
                    return
                }

                // A copy, so adding the title does not change this fragment's own arguments.
                val args = Bundle(requireArguments())
                args.putString("title", "机构库存分布")
                val fragment = GoodsStatisticFragment()
                fragment.arguments = args
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else-> super.onClick(v)
        }
    }

}
