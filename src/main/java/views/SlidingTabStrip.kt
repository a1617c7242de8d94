/*
 * setViewPager reads the page count from the pager's adapter and adds one TextView per page, each
 * weighted 1 so the tabs share the width equally. It then registers a page-change callback that
 * writes selectedPosition and selectionOffset. onDraw reads those two fields to draw a thin grey
 * border along the bottom and a thicker underline that slides between tabs. updateTabColors tints
 * the selected title with the theme's accent colour and the rest dark grey. The adapter must be
 * set on the pager before setViewPager is called, or no tabs are built.
 */
package views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

/**
 * A row of tab titles over a ViewPager2: one equal-width tab per page, a tap selects its page, and
 * an underline follows the pager as it scrolls.
 */
class SlidingTabStrip(context: Context, set: AttributeSet?) : LinearLayout(context, set) {

    /** The title of the page at a position. */
    fun interface TitleProvider {
        fun getTitle(position: Int): String
    }

    private val density = resources.displayMetrics.density
    /**
     * Uses the theme's accent when the attribute resolves to a plain colour value, and otherwise a
     * fixed blue.
     */
    private val indicatorColor = themeColor(android.R.attr.colorAccent, Color.rgb(0x3F, 0x51, 0xB5))
    private val indicatorPaint = Paint().apply { color = indicatorColor }
    private val borderPaint = Paint().apply { color = Color.LTGRAY }
    private var selectedPosition = 0
    private var selectionOffset = 0f

    init {
        orientation = HORIZONTAL
        // A ViewGroup skips onDraw by default, so without this neither the border nor the
        // underline would be drawn.
        setWillNotDraw(false)
    }

    fun setViewPager(viewPager: ViewPager2, titles: TitleProvider) {
        removeAllViews()
        // A pager without an adapter counts as zero pages and gets no tabs.
        val count = viewPager.adapter?.itemCount ?: 0
        for (i in 0 until count) {
            val tab = TextView(context).apply {
                text = titles.getTitle(i)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                val pad = (12 * density).toInt()
                setPadding(pad, pad, pad, pad)
                setOnClickListener { viewPager.currentItem = i }
            }
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        selectedPosition = viewPager.currentItem
        selectionOffset = 0f
        updateTabColors()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // position is the page at the left of the split and positionOffset runs from 0 up to
            // 1: halfway from page 1 to page 2 gives 1 and 0.5. Only the underline moves here; the
            // title colours change in onPageSelected.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                selectedPosition = position
                selectionOffset = positionOffset
                invalidate()
            }

            override fun onPageSelected(position: Int) {
                selectedPosition = position
                selectionOffset = 0f
                updateTabColors()
                invalidate()
            }
        })
    }

    private fun updateTabColors() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.setTextColor(if (i == selectedPosition) indicatorColor else Color.DKGRAY)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        canvas.drawRect(0f, h - density, width.toFloat(), h, borderPaint)
        // With no tab at that position, only the border is drawn.
        val tab = getChildAt(selectedPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        // Between two pages the underline slides from one tab towards the next.
        val next = getChildAt(selectedPosition + 1)
        // Example: a tab spanning 0 to 100, the next tab spanning 100 to 200, and offset 0.25 give
        // an underline from 25 to 125.
        if (selectionOffset > 0f && next != null) {
            left += (next.left - tab.left) * selectionOffset
            right += (next.right - tab.right) * selectionOffset
        }
        canvas.drawRect(left, h - 3 * density, right, h, indicatorPaint)
    }

    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) &&
            value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
        ) value.data else fallback
    }
}
