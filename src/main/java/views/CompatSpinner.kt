package views

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

class CompatSpinner(context: Context, set: AttributeSet?) : AppCompatSpinner(context, set) {
    private var lastSelected = -1

    /**
     * Notifies the selection listener again when the same position is selected twice in a row.
     */
    override fun setSelection(position: Int) {
        super.setSelection(position)
        // Re-sends the callback only when the last position repeats; lastSelected starts at -1, so
        // the first call never counts as a repeat.
        if (lastSelected == position && position >= 0) {
            onItemSelectedListener?.onItemSelected(
                this,
                selectedView,
                position,
                getItemIdAtPosition(position)
            )
        }
        lastSelected = position
    }
}
