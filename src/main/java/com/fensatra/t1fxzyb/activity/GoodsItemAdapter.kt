/*
 * Binds one goods row of the goods-pick list: thumbnail, name, code, spec, barcode, stock, cost
 * and last price, plus a quantity editor with minus and plus buttons and a check icon. Selection
 * state lives in the activity: rows read activity.selectedGoods to pick the check icon and call
 * activity.toggleSelect(i) to change it. Typed or stepped quantities are written back into the
 * item under "数量". The companion helpers build the listeners from the current position and goods
 * id, and bindHolder attaches them again on each bind.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.content.Intent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.fensatra.pro.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import model.GoodsItem
import unnamed.DecimalFormatter
import util.AppConfig
import app.util.AppUtils
import app.util.NumberUtils

/**
 * 商品列表适配器
 */
class GoodsItemAdapter(private val activity: GoodsSelectListActivity) : BaseListAdapter<GoodsItem>(activity) {
    /**
     * Computed once per adapter as a quarter of the screen width, so a 1080 px wide screen gives
     * 270 px thumbnails.
     */
    private val imageWidth = (activity.resources.displayMetrics.widthPixels * 0.25).toInt()

    /** Whether the last purchase/sale prices are shown (set from the bill's permissions). */
    private var showPrice = false

    /**
     * Price masking affects every row, so the whole list is rebound.
     */
    fun setShowPrice(show: Boolean) {
        showPrice = show
        notifyDataSetChanged()
    }

    /**
     * The last-price lines read this override, so they show *** until setShowPrice(true) is
     * called.
     */
    override fun isShowCost(): Boolean = showPrice

    override fun getLayoutResId(): Int {
        return R.layout.item_goods_pick_list
    }

    override fun bindHolder(viewHolder: BaseListAdapter<GoodsItem>.ViewHolder, i: Int) {
        val item = getItem(i)?: return
        val tvGoodsName = viewHolder.findView<TextView>(R.id.goodsName)
        val tvSpec = viewHolder.findView<TextView>(R.id.spec)
        val tvBarCode = viewHolder.findView<TextView>(R.id.barCode)
        val tvCostPrice = viewHolder.findView<TextView>(R.id.costPrice)
        val tvPrice = viewHolder.findView<TextView>(R.id.price)
        val etNumber = viewHolder.findView<EditText>(R.id.number)
        val ivImg = viewHolder.findView<ImageView>(R.id.goodsImg)
        val ivChecked = viewHolder.findView<ImageView>(R.id.checked)
        val layoutItem = viewHolder.findView<View>(R.id.mainLayout)
        val btnMinus = viewHolder.findView<ImageButton>(R.id.minus)
        val btnAdd = viewHolder.findView<ImageButton>(R.id.add)
        val layoutInput = viewHolder.findView<View>(R.id.inputLayout)
        val tvGoods_code = viewHolder.findView<TextView>(R.id.goods_code)
        val tvStock_num = viewHolder.findView<TextView>(R.id.stock_num)

        //统一设置商品图片大小和显示/隐藏
        val ivImgParams = ivImg.layoutParams
        ivImgParams.width = imageWidth
        ivImg.layoutParams = ivImgParams

        // 设置商品图片显示动画
        val alpha = if (activity.showGoodsImage) 1.0f else 0f
        // The fade runs only when the view's alpha differs from the target, for example after the
        // image toggle changed. Otherwise visibility is set at once, so a row already at the right
        // alpha does not replay the fade.
        if (ivImg.alpha != alpha) {
            val animator = ivImg.animate()
            if (activity.showGoodsImage) {
                animator.alpha(1f)
            } else {
                animator.alpha(0f)
            }
            animator.setListener(FadeVisibilityListener(ivImg, alpha))
            animator.setDuration(300).setInterpolator(DecelerateInterpolator()).start()
        } else {
            ivImg.visibility = if (alpha == 1f) View.VISIBLE else View.GONE
        }

        //获取商品图片
        if (activity.showGoodsImage) {
            // Only the first number of the comma-separated 图片序号集合 list is used, joined to the
            // goods ID: ID 12 with "3,5" passes "12,3" to buildUrl. An empty list, or a failed
            // load, shows noimg.
            Glide.with(context).load(
                if (item.getString("图片序号集合", "").isNotEmpty()) AppConfig.buildUrl(
                    "Imge.api", item
                        .get("商品ID")
                        .toString() + ',' + item
                        .getString("图片序号集合", "")
                        .split(',')
                        .first()
                ) else R.drawable.noimg
            ).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .error(R.drawable.noimg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivImg)
            //点击图片事件
            ivImg.setOnClickListener {
                openImages(activity, item, it)
            }
        }
        tvGoodsName.text = item.goodsName()
        tvGoods_code.text = ("编码:" + item["商品编码"])
        tvSpec.text = item.spec() + "  " + item.model() + "  " + item.unit()
        // Average cost shows only when both 查看金额权限 and 查看成本权限 are true; otherwise it is masked as
        // ***.
        tvCostPrice.text = "成本均价".plus(":").plus(if (activity.permission["查看金额权限"] as Boolean) (if (activity.permission["查看成本权限"] as Boolean) NumberUtils.format(item["成本均价"], AppConfig.PRICE_SCALE) else "***") else "***")
        tvBarCode.text = ("条码:" + item["条码"])
        tvStock_num.text = "库存量:".plus(if (showStock()) NumberUtils.format(item["库存数量"], AppConfig.QUANTITY_SCALE) else "***")

        // Purchase bills show the latest purchase price and other bills the latest sale price,
        // both masked unless isShowCost() is true.
        if (activity.billData.isPurchase) {
            tvPrice.text = "最近进价:".plus(if (isShowCost()) NumberUtils.format(item["最近进价"], AppConfig.PRICE_SCALE) else "***")
        } else {
            tvPrice.text = "最近售价:".plus(if (isShowCost()) NumberUtils.format(item["最近售价"], AppConfig.PRICE_SCALE) else "***")
        }
        if (activity.billData.orderTypeId == 119) {
            tvPrice.visibility = View.GONE
        }

        //规格超过两行时，长按交由工具方法处理规格文本
        if (tvSpec.lineCount > 2) {
            // Returning false leaves the long click unconsumed.
            tvSpec.setOnLongClickListener {
                AppUtils.handleTextLongClick(context, (it as TextView).text.toString())
                false
            }
        }
        //商品选择处理
        val itemId = item.goodsId()
        // Simple mode returns early, so no quantity, focus or check listeners are attached and a
        // row tap only toggles selection by position.
        if (activity.isSimpleMode) { //不显示数量设置
            layoutInput.visibility = View.GONE
            ivChecked.visibility = View.GONE //不显示选择按钮
            layoutItem.setOnClickListener {
                activity.toggleSelect(i)
            }
            return
        }

        // selectedGoods is keyed by goods id, so the icon reflects this goods rather than the row
        // position.
        val isChecked = activity.selectedGoods.containsKey(itemId)

        ivChecked.setImageDrawable(activity.loadDrawable(if (isChecked) R.drawable.btn_checked else R.drawable.btn_default))

        etNumber.setOnEditorActionListener { textView, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                // Scrolls the next row to the top, clamped to the last row: on row 9 of 10 it
                // stays at 9. Returning false lets the editor's default action still run.
                val nextPosition = (i + 1).coerceAtMost(count - 1)
                activity.listView.smoothScrollToPositionFromTop(nextPosition, 0)
            }
            return@setOnEditorActionListener false
        }

        // 数量输入是否可用
        val isNeedDisable = activity.needDisableQuantity(item) //是否需要屏蔽数量变动
        // Editing needs no lock from needDisableQuantity, an orderTypeId other than 1002, and a
        // true permission flag. For orderTypeId 14 the key gets a suffix: stockDirection 0 reads
        // 允许修改数量out and any other value reads 允许修改数量in.
        etNumber.isEnabled =
            !isNeedDisable && activity.billData.orderTypeId != 1002 && activity.permission["允许修改数量" + (if (activity.billData.orderTypeId == 14) if (activity.stockDirection == 0) "out" else "in" else "")] as Boolean
        btnMinus.isEnabled = etNumber.isEnabled
        btnAdd.isEnabled = etNumber.isEnabled
        if (etNumber.isEnabled) {
            etNumber.setText(item.getStringOrDefault("数量"))
        } else {
            // A locked field shows the summed 数量 of this goods' selected entries whose 商品ID
            // matches. Entries of 2 and 1.5 display as 3.5 at QUANTITY_SCALE, and no entries give
            // 0.
            val selectedQuantity = (activity.selectedGoods[itemId] ?: listOf()).filter { entry ->
                itemId == NumberUtils.toInt(entry["商品ID"])
            }.sumOf { NumberUtils.toBigDecimal(it["数量"]).toDouble() }
            etNumber.setText(DecimalFormatter.format(selectedQuantity, AppConfig.QUANTITY_SCALE))
        }

        // One listener serves both the row and the icon, so tapping either toggles selection the
        // same way.
        val checkListener = onCheckClick(activity, i, ivChecked, itemId)
        etNumber.onFocusChangeListener = onNumberFocusChanged(etNumber, activity, item, itemId, i, ivChecked)
        btnMinus.setOnClickListener {
            decreaseNumber(etNumber, activity, item, itemId, i, ivChecked)
        }
        btnAdd.setOnClickListener {
            increaseNumber(etNumber, activity, item, itemId, i, ivChecked)
        }

        layoutItem.setOnClickListener(checkListener)
        ivChecked.setOnClickListener(checkListener)
    }

    companion object {
        /**
         * Re-reads selectedGoods after toggling, so the icon shows the state the activity actually
         * ended in.
         */
        private fun onCheckClick(
            activity: GoodsSelectListActivity,
            i: Int,
            ivChecked: ImageView,
            goodsId: Int
        ): OnClickListener {
            return OnClickListener {
                activity.toggleSelect(i)
                ivChecked.setImageDrawable(activity.loadDrawable(if (activity.selectedGoods.containsKey(goodsId)) R.drawable.btn_checked else R.drawable.btn_default))
            }
        }

        private fun onNumberFocusChanged(
            etNumber: EditText,
            activity: GoodsSelectListActivity,
            item: GoodsItem,
            itemId: Int,
            i: Int,
            ivChecked: ImageView
        ): OnFocusChangeListener {
            // Only losing focus commits. A value of zero or less, or one for which
            // checkDefaultNumberRange returns true, leaves the item unchanged. Otherwise, as with
            // typing 2.5, the formatted value is stored in 数量 and an unselected goods becomes
            // selected.
            return OnFocusChangeListener { _, hasFocus ->
                // 监听焦点状态改变
                if (!hasFocus) { // 失去焦点的逻辑
                    val inputNumber = NumberUtils.toBigDecimal(etNumber.text.toString()).toDouble()
                    if (inputNumber <= 0 || NumberUtils.checkDefaultNumberRange(inputNumber, activity, true)) return@OnFocusChangeListener
                    item.put("数量", DecimalFormatter.format(inputNumber, AppConfig.QUANTITY_SCALE))
                    if (!activity.selectedGoods.containsKey(itemId)) {
                        activity.toggleSelect(i)
                        ivChecked.setImageDrawable(activity.loadDrawable(R.drawable.btn_checked))
                    }
                }
            }
        }

        /**
         * Each number in 图片序号集合 becomes one URL argument of goods ID, number and 1. For ID 12 and
         * "3,5," the trailing empty entry is dropped, giving "12,3,1" and "12,5,1". An empty list
         * sends an empty array.
         */
        private fun openImages(activity: GoodsSelectListActivity, item: GoodsItem, view: View) {
            val intent = Intent(activity, ImageDetail::class.java)
            val urls: Array<String> =
                if (item.getString("图片序号集合", "").isNotEmpty()) item.getString("图片序号集合", "")
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().map {
                        AppConfig.buildUrl(
                            "Imge.api",
                            item["商品ID"].toString() + ",$it," + 1
                        )
                    }.toTypedArray() else Array(0) { "" }
            intent.putExtra("urlPaths", urls)
            activity.startActivity(intent)
        }

        private fun increaseNumber(
            etNumber: EditText,
            activity: GoodsSelectListActivity,
            item: GoodsItem,
            itemId: Int,
            i: Int,
            ivChecked: ImageView
        ) {
            // The step is applied to the field's current text, so 2 becomes 3.
            val inputNumber =
                NumberUtils.toBigDecimal(etNumber.text.toString()).toDouble() + 1
            // A result of zero or less, or one flagged by checkDefaultNumberRange, leaves the
            // item, selection and field unchanged.
            if (inputNumber <= 0 || NumberUtils.checkDefaultNumberRange(inputNumber, activity, true)) return
            val formatVal = DecimalFormatter.format(inputNumber, AppConfig.QUANTITY_SCALE)
            item.put("数量", formatVal)
            if (!activity.selectedGoods.containsKey(itemId)) {
                activity.toggleSelect(i)
                ivChecked.setImageDrawable(activity.loadDrawable(R.drawable.btn_checked))
            }
            etNumber.setText(formatVal)
        }

        private fun decreaseNumber(
            etNumber: EditText,
            activity: GoodsSelectListActivity,
            item: GoodsItem,
            itemId: Int,
            i: Int,
            ivChecked: ImageView
        ) {
            val inputNumber =
                NumberUtils.toBigDecimal(etNumber.text.toString()).toDouble() - 1
            // Dropping to zero or less, or to a value checkDefaultNumberRange returns true for,
            // clears 数量 and the field and deselects the goods. For example, 1 minus 1 removes the
            // goods from the selection.
            if (inputNumber <= 0 || NumberUtils.checkDefaultNumberRange(inputNumber, activity, true)) {
                item.put("数量", "")
                if (activity.selectedGoods.containsKey(itemId)) activity.toggleSelect(i)
                ivChecked.setImageDrawable(activity.loadDrawable(R.drawable.btn_default))
                etNumber.setText("")
                return
            }
            // Any other result, such as 3 down to 2, is stored and keeps or makes the goods
            // selected.
            val formatVal = DecimalFormatter.format(inputNumber, AppConfig.QUANTITY_SCALE)

            item.put("数量", formatVal)
            if (!activity.selectedGoods.containsKey(itemId)) {
                activity.toggleSelect(i)
                ivChecked.setImageDrawable(
                    activity.loadDrawable(R.drawable.btn_checked)
                )
            }
            etNumber.setText(formatVal)
        }
    }

}
