/*
 * Binds category tree nodes into rows with a checkbox, a chevron rotated 90° when expanded, a
 * depth-based indent and the node name. The checkbox writes the node's selected flag, and in
 * simple mode refreshes the goods. Tapping the chevron animates it and flips expansion, asking the
 * activity for children when the node has none loaded. Tapping the name sets activity.categoryId
 * from the node and selects that row.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.animation.Animator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fensatra.pro.R
import app.order.TreeNode
import app.util.NumberUtils

/**
 * 树形菜单展开列表adapter
 */
class TreeNodeAdapter(private val activity: GoodsSelectListActivity) : BaseListAdapter<TreeNode<Map<String, String>>>(activity) {
    /**
     * Taken from the first bound icon's left padding, doubled. It stays 0, and is recomputed on
     * each bind, while that padding is 0.
     */
    private var indentWidth = 0
    override fun getLayoutResId(): Int {
        return R.layout.tree_view_item
    }

    override fun bindHolder(viewHolder: BaseListAdapter<TreeNode<Map<String, String>>>.ViewHolder, i: Int) {
        val tvName = viewHolder.findView<TextView>(R.id.itemName)
        val cbChecked = viewHolder.findView<CheckBox>(R.id.checked)
        val ivIcon = viewHolder.findView<ImageView>(R.id.icon)
        val item = getItem(i)?:return
        cbChecked.visibility = View.VISIBLE
        cbChecked.isChecked = item.isSelected()
        cbChecked.setOnClickListener {
            onCheckChanged(item, activity, it)
        }
        if (indentWidth <= 0) indentWidth = ivIcon.paddingLeft * 2 //根据icon的左内边距设置缩进距离
        val params = ivIcon.layoutParams as LinearLayout.LayoutParams
        ivIcon.setImageDrawable(activity.loadDrawable(R.drawable.ic_baseline_chevron_right_36))
        val rotation: Float = if (item.isExpanded()) 90f else 0f
        if (ivIcon.rotation != rotation) {
            // Duration 1 snaps the chevron into place. Clearing the listener stops a toggleExpand
            // listener left on this view from flipping expansion again.
            ivIcon.animate().rotation(rotation).setDuration(1).setListener(null).start()
        }
        // Depth 1 gets no margin and depth 3 gets two indents; with 8 px padding that is 16 × 2 =
        // 32 px. A depth below 1 is clamped to 0.
        val start = item.getDepth() - 1
        params.leftMargin = indentWidth * (if (start >= 0) start else 0)
        ivIcon.layoutParams = params
        ivIcon.setOnClickListener {
            toggleExpand(item, activity, it)
        }
        tvName.text = item.getUserObject()["名称"] as CharSequence?
        tvName.setOnClickListener {
            onTextClick(activity, item, i, it)
        }
    }

    companion object {
        private fun toggleExpand(
            item: TreeNode<Map<String, String>>,
            activity: GoodsSelectListActivity,
            it: View
        ) {
            // The flipped guard makes the expansion flip happen once per tap, since a cancelled
            // animation also reports its end. Rotation targets the state before the flip: an
            // expanded node turns to 0° and a collapsed one to 90°.
            it.animate().setDuration(200).setInterpolator(AccelerateInterpolator()).setListener(object :
                Animator.AnimatorListener {
                private var flipped = false
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    if (flipped) return
                    flipped = true
                    item.setExpanded(!item.isExpanded())
                    // 当存在非空的子树才展开，否则请求子数据，由请求回刷进行展开
                    if (item.getChildren() == null) {
                        activity.loadChildren(item)
                    }
                }
                override fun onAnimationCancel(animator: Animator) {
                    if (flipped) return
                    flipped = true
                    item.setExpanded(!item.isExpanded())
                    // 当存在非空的子树才展开，否则请求子数据，由请求回刷进行展开
                    if (item.getChildren() == null) {
                        activity.loadChildren(item)
                    }
                }
                override fun onAnimationRepeat(animator: Animator) {}
            }).rotation(if (item.isExpanded()) 0f else 90f).start()
        }

        private fun onCheckChanged(
            item: TreeNode<Map<String, String>>,
            activity: GoodsSelectListActivity,
            it: View
        ) {
            // The CheckBox has already toggled itself when the click arrives, so its new checked
            // state is copied to the node.
            item.setSelected((it as CheckBox).isChecked)
            if (activity.isSimpleMode) {
                activity.refreshGoods()
            }
        }

        private fun onTextClick(
            activity: GoodsSelectListActivity,
            item: TreeNode<Map<String, String>>,
            i: Int,
            it: View
        ) {
            //设置查询商品的类别树节点ID
            activity.categoryId = NumberUtils.toInt(item.getUserObject()["商品ID"])
            activity.selectCategory(i)
        }
    }

}
