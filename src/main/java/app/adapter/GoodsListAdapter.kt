/*
 * Adapts a list of goods records, each a string-keyed map, into rows of an Android list with an
 * optional thumbnail column, status colouring and price, stock and available-quantity lines gated
 * by user preferences and a loaded permission map. The constructor reads those flags, getView
 * binds recycled rows through a ViewHolder stored in each row's tag, and addItem or clearItems
 * change the backing list and notify the view. togglePicMode animates the thumbnail column of the
 * visible rows and then rebinds, so listView must be assigned before it runs. loadGoods clears
 * Glide's disk cache on the IO scheduler and then its memory cache and the visible rows' image
 * requests.
 */
package app.adapter

import com.bumptech.glide.request.Request
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.CommonData
import app.util.ConfigLoader
import app.util.Misc
import app.util.PrefsHelper
import com.bumptech.glide.Glide
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.ImageDetail
import flow.Consumers
import flow.FlowWarp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import flow.SchedulerType
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import views.XListView

class GoodsListAdapter : BaseAdapter {

    private val context: BaseActivity
    private val inflater: LayoutInflater
    /**
     * Backing rows in display order; callers may read it directly, but adding through addItem or
     * clearItems is what triggers a redraw.
     */
    val items = mutableListOf<Map<String, String>>()
    /**
     * Field-name keys. Index 0 is the id used by getItemId, the thumbnail URL and dedupe, so it
     * must be non-empty; index 8 is read only when available quantity is shown, which then needs
     * at least nine entries.
     */
    var keywords: Array<String> = arrayOf()

    private var picMode: Boolean = false
    private var showStock: Boolean = false
    private var showAvail: Boolean = false
    private var showLatestPrice: Boolean = false
    private var showCostPrice: Boolean = false
    /**
     * When true, addItem skips any map whose id value equals one already held.
     */
    var dedupeEnabled: Boolean = false
    /**
     * The shorter screen side, so the thumbnail width of 25% stays the same in both orientations;
     * for a 1080 by 1920 screen it is 270 px.
     */
    private val itemWidth: Int
    /**
     * Must be set before togglePicMode runs, because its listeners use non-null assertions on it.
     */
    var listView: XListView? = null

    constructor(context: BaseActivity) {
        this.context = context
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val metrics = context.resources.displayMetrics
        itemWidth = minOf(metrics.widthPixels, metrics.heightPixels)
        // Only the latest-price and cost flags come from this permission map; until the callback
        // runs both stay false.
        ConfigLoader(context, "ordergoods").loadWithCallback { permissions -> applyConfig(permissions) }
        showStock = PrefsHelper.getUserValue(context, "showstock", true)
        showAvail = PrefsHelper.getUserValue(context, "isshowvail", false)
        picMode = PrefsHelper.getUserValue(context, "goodspicmode", true)
    }

    private fun applyConfig(map: ConfigLoader.PermissionMap) {
        // The as Boolean casts throw if either key is absent or holds another type, so the
        // permission map must contain both.
        showLatestPrice = map["商品最近售价"] as Boolean
        showCostPrice = map["查看成本权限"] as Boolean
    }

    override fun getCount(): Int = items.size

    /**
     * Positions past the end give null rather than throwing, and getView then returns the row
     * unbound.
     */
    override fun getItem(position: Int): Map<String, String>? =
        if (position < items.size) items[position] else null

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // The id is the numeric value under keywords[0] as converted by Misc.toInt.
        return Misc.toInt(item?.get(keywords[0])).toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val convertView: View
        val holder: ViewHolder

        // A new row looks up its child views once, sets its image width, and stores the holder in
        // the tag; recycled rows reuse that tag.
        if (view == null) {
            convertView = inflater.inflate(R.layout.goods_item, parent, false)
            holder = ViewHolder()
            holder.proName = convertView.findViewById<TextView>(R.id.product_name)
            holder.no = convertView.findViewById<TextView>(R.id.no)
            holder.price = convertView.findViewById<TextView>(R.id.price)
            holder.storenum = convertView.findViewById<TextView>(R.id.storenum)
            holder.img = convertView.findViewById<ImageView>(R.id.imageView)
            holder.vane = convertView.findViewById<ImageView>(R.id.vane)
            holder.remain = convertView.findViewById<TextView>(R.id.remain)
            holder.spec = convertView.findViewById<TextView>(R.id.spec)
            holder.model = convertView.findViewById<TextView>(R.id.model)
            holder.qrcode = convertView.findViewById<TextView>(R.id.qrcode)
            holder.origin = convertView.findViewById<TextView>(R.id.origin)
            holder.costPrice = convertView.findViewById<TextView>(R.id.costPrice)

            val lp = holder.img.layoutParams as LinearLayout.LayoutParams
            lp.width = (itemWidth * 0.25).toInt()
            holder.img.layoutParams = lp
            convertView.tag = holder
        } else {
            convertView = view
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position) ?: return convertView
        val kw = keywords

        if (picMode) {
            // Visibility and width are restored here because a recycled row may have been hidden
            // or resized by togglePicMode's animation.
            if (holder.img.visibility == View.GONE) {
                holder.img.visibility = View.VISIBLE
            }
            val lp = holder.img.layoutParams as LinearLayout.LayoutParams
            if (lp.width != (itemWidth * 0.25).toInt()) {
                lp.width = (itemWidth * 0.25).toInt()
                holder.img.layoutParams = lp
            }
            val imgSeq = item["图片序号集合"]
            // The thumbnail uses the id and only the first sequence number; with no sequence list
            // it falls back to a drawable resource id, so imageUrl is typed Any.
            val imageUrl: Any = if (!imgSeq.isNullOrEmpty()) {
                val first = item["图片序号集合"]?.split(',')?.first()
                CommonData.buildUrl("Imge.api",
                    CommonData.stringAppend(item[kw[0]], ',', first))
            } else {
                R.drawable.noimg
            }

            Glide.with(holder.img)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.noimg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.img)

            // The click builds one URL per sequence number with getItemId(position) and a trailing
            // ",1" suffix; dropLastWhile removes empty pieces left by a trailing comma, so "3,5,"
            // gives two URLs. A row without images opens the detail screen with an empty array.
            holder.img.setOnClickListener {
                val intent = Intent()
                intent.setClass(context, ImageDetail::class.java)
                val imgSeqDetail = item["图片序号集合"]
                val urls = if (!imgSeqDetail.isNullOrEmpty()) {
                    val parts = item["图片序号集合"]!!.split(Regex(","))
                    val filtered = parts.dropLastWhile { it.isEmpty() }.toTypedArray()
                    filtered.map { CommonData.buildUrl("Imge.api", CommonData.stringAppend(getItemId(position), ',', it, ",1")) }.toTypedArray()
                } else {
                    arrayOf<String>()
                }
                intent.putExtra("urlPaths", urls)
                context.startActivity(intent)
            }
        } else {
            holder.img.visibility = View.GONE
        }

        // The cost field is hidden on every bind regardless of showCostPrice.
        holder.costPrice.visibility = View.GONE

        val status = item["状态"]
        var productName: String? = item["商品名称"]
        // A non-empty status other than "正常" is appended in parentheses, and the name gets a
        // colour chosen by that status value.
        if (!status.isNullOrEmpty() && "正常" != status) {
            productName = CommonData.stringAppend(productName, "(", status, ")")
            holder.proName.setTextColor(
                when (status) {
                    "停购" -> 0xFF00FF00.toInt()
                    "停销" -> 0xFF0000FF.toInt()
                    else -> 0xFFFF0000.toInt()
                }
            )
        } else {
            // Copying the barcode field's colours resets the name colour that a recycled row may
            // still carry from a row with a status.
            holder.proName.setTextColor(holder.no.textColors)
        }
        holder.proName.text = productName

        val unitStr = CommonData.stringAppend("单位", ':', item["单位名称"])
        val unitSpan = SpannableStringBuilder(unitStr)
        // The span starts two characters past "位", just after the colon; for "单位:X" the index is
        // 1, so the span covers 3 to 4, the unit name alone.
        val unitStart = unitStr.indexOf("位:") + 2
        unitSpan.setSpan(ForegroundColorSpan(-0xe15e03), unitStart, unitStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.qrcode.text = unitSpan
        holder.origin.text = CommonData.stringAppend("编码", ':', item["编码"])

        // Only the number after the colon is coloured, formatted to CommonData.PRICEDECIMAL
        // places.
        if (showLatestPrice) {
            val priceStr = CommonData.stringAppend("最近售价", ':',
                Misc.formatWithScale(item["最近售价"], CommonData.PRICEDECIMAL))
            val priceSpan = SpannableStringBuilder(priceStr)
            val ci = priceStr.indexOf(":") + 1
            priceSpan.setSpan(ForegroundColorSpan(-0xaefb), ci, priceStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.price.text = priceSpan
        } else {
            val priceStr = CommonData.stringAppend("最近售价", "***")
            val priceSpan = SpannableStringBuilder(priceStr)
            val ci = priceStr.indexOf(":") + 1
            priceSpan.setSpan(ForegroundColorSpan(-0xaefb), ci, priceStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.price.text = priceSpan
        }

        holder.model.text = CommonData.stringAppend("规格", ':', item["规格"])
        holder.no.text = CommonData.stringAppend("条码", ':', item["商品条码"])
        holder.spec.text = CommonData.stringAppend("型号", ':', item["型号"])

        // The coloured span runs from just after the colon, so it covers the line break and the
        // formatted stock number.
        if (showStock) {
            val stockStr = CommonData.stringAppend("现存量:\n",
                Misc.formatWithScale(item["现存量"], CommonData.NUMBERDECIMAL))
            val stockSpan = SpannableStringBuilder(stockStr)
            val ci = stockStr.indexOf(":") + 1
            stockSpan.setSpan(ForegroundColorSpan(-0xe15e03), ci, stockStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.storenum.text = stockSpan
        } else {
            holder.storenum.visibility = View.GONE
        }

        // Available quantity is read from keywords[8] rather than a fixed key, formatted like the
        // stock figure.
        if (showAvail) {
            val availStr = CommonData.stringAppend("可用量:\n",
                Misc.formatWithScale(item[kw[8]], CommonData.NUMBERDECIMAL))
            val availSpan = SpannableStringBuilder(availStr)
            val ci = availStr.indexOf(":") + 1
            availSpan.setSpan(ForegroundColorSpan(-0xe15e03), ci, availStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.remain.text = availSpan
        } else {
            holder.remain.visibility = View.GONE
        }

        return convertView
    }

    /**
     * Each added item triggers its own notifyDataSetChanged, so adding many items one by one
     * redraws once per item.
     */
    fun addItem(item: Map<String, String>) {
        if (dedupeEnabled) {
            val kw = keywords
            val dedupeKey = kw[0]
            var found = false
            val list = items
            if (list.isNotEmpty()) {
                // A linear scan over all rows; because == treats two nulls as equal, once one held
                // map lacks the id key, any later map that also lacks it is skipped.
                for (m in list) {
                    if (m[dedupeKey] == item[dedupeKey]) {
                        found = true
                        break
                    }
                }
            }
            if (!found) {
                items.add(item)
                notifyDataSetChanged()
            }
        } else {
            items.add(item)
            notifyDataSetChanged()
        }
    }

    /**
     * The new mode is saved before the animation starts, so it persists even if the animation is
     * cancelled.
     */
    fun togglePicMode() {
        picMode = !picMode
        val prefs = PrefsHelper.getUserPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("goodspicmode", picMode)
        editor.apply()

        // The animation runs between zero and the quarter-width in the direction of the new mode,
        // over 400 ms.
        val animator = if (picMode) {
            ValueAnimator.ofInt(0, (itemWidth * 0.25).toInt())
        } else {
            ValueAnimator.ofInt((itemWidth * 0.25).toInt(), 0)
        }
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 400

        // Resize the image column of every visible row while animating
        animator.addUpdateListener { anim ->
            val value = anim.animatedValue as Int
            val lv = listView!!
            // Despite its name this holds the visible row count minus one; a negative value means
            // nothing is laid out.
            val firstVisible = lv.lastVisiblePosition - lv.firstVisiblePosition
            if (firstVisible >= 0) {
                for (i in 0..firstVisible) {
                    val itemView = listView!!.getChildAt(i)
                    val tag = itemView?.tag
                    if (tag != null) {
                        // A child whose tag is not a ViewHolder ends this whole frame's update,
                        // leaving later rows unchanged until the next frame.
                        val holder = tag as? ViewHolder ?: return@addUpdateListener
                        holder.img.visibility = View.VISIBLE
                        val lp = holder.img.layoutParams as LinearLayout.LayoutParams
                        lp.width = value
                        holder.img.layoutParams = lp
                    }
                }
            }
        }

        // A hardware layer is used only while the animation runs; on end or cancel it is removed
        // and the list rebinds, so getView applies the final visibility and width.
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            override fun onAnimationEnd(animation: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(animation: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    /**
     * Empties the rows and redraws the list.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The disk clear runs on the IO scheduler because Glide rejects clearDiskCache on the main
     * thread; the result is passed to clearImageViews, and the subscription is bound to the
     * activity's lifecycle.
     */
    fun loadGoods() {
        val flow = FlowWarp.just(0)
            .map { clearMemoryCache(it) }
            .flowOn(SchedulerType.IO)

        flow.subscribe(context.lifecycle, { clearImageViews(it) }, Consumers.emptyConsume())
    }

    // Clears the Glide requests bound to the images of the visible rows
    private fun clearImageViews(unit: Unit) {
        // Glide requires clearMemory on the main thread, which is why it sits here rather than in
        // clearMemoryCache.
        Glide.get(context).clearMemory()
        Glide.with(context).resumeRequests()
        val lv = listView
        if (lv != null) {
            (lv.firstVisiblePosition..lv.lastVisiblePosition).asSequence()
                .mapNotNull { lv.getChildAt(it - lv.firstVisiblePosition) }
                .map { it.tag }
                .filterIsInstance<ViewHolder>()
                .mapNotNull { it.img.getTag(R.id.glide_custom_view_target_tag) }
                .filterIsInstance<Request>()
                .toList()
                .forEach { it.clear() }
        }
        // Rebinding after the requests are cleared makes each visible row start a new image load.
        notifyDataSetChanged()
    }

    /**
     * Despite its name this clears Glide's disk cache, and the input value is ignored.
     */
    private fun clearMemoryCache(value: Int) {
        Glide.get(context).clearDiskCache()
    }

    /**
     * Child views of one row, cached in the row's tag so a recycled row skips findViewById; vane
     * is looked up but never bound.
     */
    private class ViewHolder {
        lateinit var qrcode: TextView
        lateinit var vane: ImageView
        lateinit var img: ImageView
        lateinit var spec: TextView
        lateinit var model: TextView
        lateinit var costPrice: TextView
        lateinit var origin: TextView
        lateinit var proName: TextView
        lateinit var no: TextView
        lateinit var remain: TextView
        lateinit var storenum: TextView
        lateinit var price: TextView
    }
}
