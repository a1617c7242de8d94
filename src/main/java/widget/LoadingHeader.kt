package widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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

    /** "上次更新 …", shown once a refresh time is set. */
    private val time = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 12f
        visibility = GONE
    }

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(text)
        column.addView(time)
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows when the list was last refreshed. */
    fun setLastUpdateTime(date: Date) {
        time.text = "上次更新 " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date)
        time.visibility = VISIBLE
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
