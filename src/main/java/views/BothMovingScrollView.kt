package views

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * A HorizontalScrollView whose scrolling is reported to a callback, which moves the linked rows
 * (table header, rows, footer) to the same offset.
 */
class BothMovingScrollView(context: Context, set: AttributeSet?) : HorizontalScrollView(context, set) {

    fun interface OnViewChangeListener {
        fun onScrollChanged(scrollView: BothMovingScrollView, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var viewChangeListener: OnViewChangeListener? = null

    fun setViewChangeCallBack(listener: OnViewChangeListener?) {
        viewChangeListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The callback scrolls the other linked views; their own scroll changes are not reported
        // again, so only the view the user moved drives the others.
        if (syncing) return
        syncing = true
        try {
            viewChangeListener?.onScrollChanged(this, l, t, oldl, oldt)
        } finally {
            syncing = false
        }
    }

    private companion object {
        var syncing = false
    }
}
