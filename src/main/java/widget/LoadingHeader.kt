package widget

import android.content.Context
import android.util.AttributeSet
import com.scwang.smart.refresh.header.ClassicsHeader

/**
 * The pull-to-refresh header of the app's lists: SmartRefresh's classic header (arrow, "下拉刷新"
 * text and last-update time), built in code from a Context.
 */
open class LoadingHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ClassicsHeader(context, attrs)
