package views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A badge: text on a rounded patch of the colour given by [setColor].
 */
class NumberText(context: Context, set: AttributeSet?) : AppCompatTextView(context, set) {
    private val badge = GradientDrawable()

    fun setColor(color: Int) {
        badge.setColor(color)
        badge.cornerRadius = height / 2f
        background = badge
        // White stays readable on the badge colour.
        setTextColor(Color.WHITE)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        badge.cornerRadius = h / 2f
    }
}
