/*
 * SmartRefreshLayout calls onStateChanged as the footer is pulled, released and loading, and the
 * footer sets its single line of text to match. setNoMoreData raises a flag that fixes the text at
 * the no-more-data message. That flag stays up until it is cleared by another call.
 */
package widget

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The load-more footer of the app's paged lists: one line of text that follows the pull state
 * ("上拉加载更多", "释放立即加载", "正在加载…", "没有更多数据了").
 */
class LoadingFooter(context: Context) : SimpleComponent(context, null, 0), RefreshFooter {
    private val text = TextView(context).apply {
        gravity = Gravity.CENTER
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setText("上拉加载更多")
    }
    /**
     * While set, onStateChanged leaves the text alone, so later pull states cannot overwrite the
     * no-more-data message.
     */
    private var noMoreData = false

    init {
        addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (noMoreData) return
        text.text = when (newState) {
            RefreshState.ReleaseToLoad -> "释放立即加载"
            RefreshState.Loading, RefreshState.LoadReleased -> "正在加载…"
            else -> "上拉加载更多"
        }
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        this.noMoreData = noMoreData
        text.text = if (noMoreData) "没有更多数据了" else "上拉加载更多"
        // Tells the layout that this footer shows the no-more-data state itself.
        return true
    }
}
