package widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The pull-to-refresh header of the app's lists, built in code from a Context: one line of text
 * that follows the pull state ("下拉刷新", "释放立即刷新", "正在刷新…", "刷新完成").
 *
 * (SmartRefresh's ClassicsHeader would do, but its base class ClassicsAbstract lives in an
 * artifact the build does not have.)
 */
open class LoadingHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SimpleComponent(context, attrs, 0), RefreshHeader {
    private val text = TextView(context).apply {
        gravity = Gravity.CENTER
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setText("下拉刷新")
    }

    init {
        addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        text.text = when (newState) {
            RefreshState.ReleaseToRefresh -> "释放立即刷新"
            RefreshState.Refreshing, RefreshState.RefreshReleased -> "正在刷新…"
            RefreshState.RefreshFinish -> "刷新完成"
            else -> "下拉刷新"
        }
    }
}
