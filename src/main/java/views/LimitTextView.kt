package views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/**
 * A table cell made in code (BaseListAdapter.addLimitTextView); the caller limits it to three
 * lines ending in an ellipsis.
 */
class LimitTextView(context: Context) : AppCompatTextView(context)
