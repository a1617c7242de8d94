package views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.AbsListView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Scroller
import android.widget.TextView
import app.decor.XListFooter
import app.decor.XListHeader
import com.fensatra.pro.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A ListView with pull-to-refresh and pull-up-to-load-more: the list's first row is an
 * [XListHeader] that stretches while the user drags down at the top, and its last row an
 * [XListFooter] that lifts while the user drags up at the bottom. Releasing past the header's own
 * height calls [XListViewListener.onRefresh]; releasing the footer past [PULL_LOAD_MORE_DELTA], or
 * tapping it, calls [XListViewListener.onLoadMore]. The caller ends either with [stopRefresh] /
 * [stopLoadMore].
 */
class XListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs), AbsListView.OnScrollListener {

    interface XListViewListener {
        fun onRefresh()

        fun onLoadMore()
    }

    /** The same listener under the second name callers use. */
    interface OnXListViewListener : XListViewListener

    private val scroller = Scroller(context, DecelerateInterpolator())
    private var lastY = -1f
    private var scrollListener: OnScrollListener? = null
    private var listViewListener: XListViewListener? = null

    private val header = XListHeader(context)
    private val headerContent: View? = header.findViewById(R.id.xlistview_header_content)
    private val headerTime: TextView? = header.findViewById(R.id.xlistview_header_time)
    private var headerHeight = 0
    private var enablePullRefresh = true
    private var pullRefreshing = false

    private val footer = XListFooter(context)
    private var enablePullLoad = false
    private var pullLoading = false
    private var footerAdded = false

    private var totalItemCount = 0
    private var scrollBack = SCROLL_BACK_HEADER

    init {
        super.setOnScrollListener(this)
        addHeaderView(header)
        // The refresh threshold is the height the header's content takes when fully shown.
        header.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                headerHeight = (headerContent ?: header.getChildAt(0)).height
                if (headerHeight > 0) header.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        footer.hide()
    }

    override fun setAdapter(adapter: ListAdapter?) {
        // The footer is added once, as the last footer, before the adapter is wrapped.
        if (!footerAdded) {
            footerAdded = true
            addFooterView(footer)
        }
        super.setAdapter(adapter)
    }

    fun setPullRefreshEnable(enable: Boolean) {
        enablePullRefresh = enable
        headerContent?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    fun setPullLoadEnable(enable: Boolean) {
        enablePullLoad = enable
        if (enable) {
            pullLoading = false
            footer.show()
            footer.setState(STATE_NORMAL)
        } else {
            footer.hide()
        }
    }

    fun setXListViewListener(listener: XListViewListener?) {
        listViewListener = listener
    }

    /** The text the footer shows while idle; shown at once unless a load is running. */
    fun setFootText(text: String) {
        footer.setFoottext(text)
        if (!pullLoading) footer.setState(STATE_NORMAL)
    }

    fun setRefreshTime(time: Date) {
        headerTime?.text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time)
    }

    fun stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false
            resetHeaderHeight()
        }
    }

    fun stopLoadMore() {
        if (pullLoading) {
            pullLoading = false
            footer.setState(STATE_NORMAL)
        }
    }

    /**
     * A tap on the footer starts loading more when that is enabled; the tap still reaches the
     * item click listener, which sees the footer view as the clicked view.
     */
    override fun performItemClick(view: View?, position: Int, id: Long): Boolean {
        if (view === footer && enablePullLoad && !pullLoading) startLoadMore()
        return super.performItemClick(view, position, id)
    }

    override fun setOnScrollListener(l: OnScrollListener?) {
        scrollListener = l
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        scrollListener?.onScrollStateChanged(view, scrollState)
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        this.totalItemCount = totalItemCount
        scrollListener?.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (lastY == -1f) lastY = ev.rawY
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> lastY = ev.rawY
            MotionEvent.ACTION_MOVE -> {
                val deltaY = ev.rawY - lastY
                lastY = ev.rawY
                if (firstVisiblePosition == 0 && (header.visiableHeight > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RATIO)
                } else if (lastVisiblePosition == totalItemCount - 1 && (footer.bottomMargin > 0 || deltaY < 0)) {
                    updateFooterHeight(-deltaY / OFFSET_RATIO)
                }
            }
            else -> {
                lastY = -1f
                if (firstVisiblePosition == 0) {
                    if (enablePullRefresh && !pullRefreshing && header.visiableHeight > headerHeight) {
                        pullRefreshing = true
                        header.setState(STATE_REFRESHING)
                        listViewListener?.onRefresh()
                    }
                    resetHeaderHeight()
                } else if (lastVisiblePosition == totalItemCount - 1) {
                    if (enablePullLoad && !pullLoading && footer.bottomMargin > PULL_LOAD_MORE_DELTA) {
                        startLoadMore()
                    }
                    resetFooterHeight()
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLL_BACK_HEADER) header.setVisiableHeight(scroller.currY)
            else footer.setBottomMargin(scroller.currY)
            postInvalidate()
        }
        super.computeScroll()
    }

    private fun updateHeaderHeight(delta: Float) {
        header.setVisiableHeight(delta.toInt() + header.visiableHeight)
        if (enablePullRefresh && !pullRefreshing) {
            header.setState(if (header.visiableHeight > headerHeight) STATE_READY else STATE_NORMAL)
        }
        setSelection(0)
    }

    /** Shrinks the header back: to nothing, or to its own height while a refresh runs. */
    private fun resetHeaderHeight() {
        val height = header.visiableHeight
        if (height == 0) return
        if (pullRefreshing && height <= headerHeight) return
        val finalHeight = if (pullRefreshing) headerHeight else 0
        scrollBack = SCROLL_BACK_HEADER
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION)
        invalidate()
    }

    private fun updateFooterHeight(delta: Float) {
        val height = footer.bottomMargin + delta.toInt()
        if (enablePullLoad && !pullLoading) {
            footer.setState(if (height > PULL_LOAD_MORE_DELTA) STATE_READY else STATE_NORMAL)
        }
        footer.setBottomMargin(height)
    }

    private fun resetFooterHeight() {
        val bottomMargin = footer.bottomMargin
        if (bottomMargin > 0) {
            scrollBack = SCROLL_BACK_FOOTER
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION)
            invalidate()
        }
    }

    private fun startLoadMore() {
        pullLoading = true
        footer.setState(STATE_LOADING)
        listViewListener?.onLoadMore()
    }

    private companion object {
        // XListHeader: 0 normal, 1 ready, 2 refreshing; XListFooter: 1 ready, 2 loading, else normal
        const val STATE_NORMAL = 0
        const val STATE_READY = 1
        const val STATE_REFRESHING = 2
        const val STATE_LOADING = 2
        const val SCROLL_BACK_HEADER = 0
        const val SCROLL_BACK_FOOTER = 1
        const val SCROLL_DURATION = 400
        const val PULL_LOAD_MORE_DELTA = 50
        // A drag moves the header or footer by the finger's travel divided by this.
        const val OFFSET_RATIO = 1.8f
    }
}
