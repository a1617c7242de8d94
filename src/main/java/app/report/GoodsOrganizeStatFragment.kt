/*
 * Filter screen for goods statistics by organization. It lists the filter rows and opens a branch
 * chooser for the organizeid_yh row. On search it forwards a copy of its arguments, with a title
 * added, to a GoodsStatFragment. Other clicks fall through to BillFilterFragment4.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class GoodsOrganizeStatFragment : BillFilterFragment4() {


    override fun onClick(v: View?) {
        if (v?.id==R.id.search){
            // Copying keeps the added title out of this fragment's own arguments.
            val args = Bundle(requireArguments())
            args.putString("title", "商品机构要货统计")
            val fragment = GoodsStatFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        }else{
            super.onClick(v)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // Set for every click before dispatch, so currentItem already points at this row whichever
        // branch handles it.
        currentItem = showItem
        // Only this key opens the chooser here; organizeid_fh has the same ORGANIZED click type
        // but is handled by the superclass.
        if (showItem.key=="organizeid_yh"){
            val intent = Intent(this.context, BranchGroupChoice::class.java).apply {
                putExtra("callno", 142)
                putExtra("queryBranch", 91)
                putExtra("title", "机构选择列表")
            }
            startActivityForCode(intent,0)
        }else{
            super.onItemClick(view, showItem)
        }
    }

    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem(
            "organizeid_yh", "要货机构", "organize_yh",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
        ),
        BillShownItem(
            "organizeid_fh", "发货机构", "organize_fh",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
        ),
        BillShownItem(
            "goodsid", "商品名称", "goodsname",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
        ),
        BillShownItem("spcode", "商品编码", "spcode", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("sjcod", "速记码", "sjcod", ViewType.InputText + ShowType.NORMAL_TEXT),
    )
}
