package widget

import android.content.Context
import android.util.AttributeSet
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Date

/**
 * A SmartRefreshLayout that can show when its list was last refreshed (in a [LoadingHeader]).
 */
open class TimedRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SmartRefreshLayout(context, attrs) {

    /** Records [time] as the last refresh, shown by the header when it is a [LoadingHeader]. */
    fun setRefreshTime(time: Date) {
        (refreshHeader as? LoadingHeader)?.setLastUpdateTime(time)
    }
}
