package views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A log view: every append scrolls to the last line so the newest entry shows, and
 * [scrollToLine] puts a given line at the top. Callers give it a ScrollingMovementMethod so the
 * user can scroll back.
 */
class ScrollTextView(context: Context, set: AttributeSet?) : AppCompatTextView(context, set) {

    override fun append(text: CharSequence?, start: Int, end: Int) {
        super.append(text, start, end)
        // The layout of the new text is ready only after the next layout pass.
        post { scrollToLine(lineCount - 1) }
    }

    /**
     * Scrolls so that [line] (0-based) is the top line, as far as the text reaches: a line near
     * the end scrolls only until the last line sits at the bottom.
     */
    fun scrollToLine(line: Int) {
        val layout = layout ?: return
        val target = line.coerceIn(0, maxOf(0, layout.lineCount - 1))
        val maxScroll = maxOf(0, layout.height + totalPaddingTop + totalPaddingBottom - height)
        scrollTo(0, minOf(layout.getLineTop(target), maxScroll))
    }
}
