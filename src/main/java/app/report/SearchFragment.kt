/*
 * Provides a base search fragment whose observable properties forward each new value to a matching
 * title bar setter on the host BaseActivity, along with empty hooks for subclasses and helpers for
 * file URIs and the focused text field. When the fragment is not attached to a BaseActivity, the
 * as? cast yields null and the setter call is skipped, though the property still keeps the new
 * value.
 */
package app.report

import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import java.io.File
import kotlin.properties.Delegates

open class SearchFragment : BaseFragment2() {

    public var fragmentTitle by Delegates.observable("") { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setTitleText(new)
        }
    }

    public var showActionView by Delegates.observable(false) { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setMoreButtonVisible(new)
        }
    }

    public var showVane by Delegates.observable(false) { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setTitleClickable(new)
        }
    }
    public var actionResId by Delegates.observable(R.drawable.ic_add_white_36dp) { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setMoreIcon(new)
        }
    }
    public var showSecAction by Delegates.observable(false) { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setFilterVisible(new)
        }
    }
    public var secActionResId by Delegates.observable(R.drawable.ic_baseline_filter_alt_24) { result, old, new ->
        (activity as? BaseActivity)?.apply {
            setFilterIcon(new)
        }
    }

    open fun onSearchOpened() {

    }

    open fun onSearchReset() {

    }

    /**
     * From API 24 a FileProvider content URI is built, and a null file throws at the !! operator;
     * older versions return a file URI directly.
     */
    open fun getFileUri(file: File?): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                requireContext(),
                "com.fensatra.pro.provider",
                file!!
            )
        } else {
            return Uri.fromFile(file)
        }
    }

    protected fun clearSearchFocus() {
        view?.findFocus()?.clearFocus()
    }

    open fun setSearchQuery(query: String) {
        // Only a focused EditText gets the text; if focus is elsewhere or the view is gone, the
        // query is dropped.
        val searchView = view?.findFocus()
        if (searchView is EditText) {
            searchView.setText(query)
        }
    }

    public open fun onActionViewClick() {
        
    }

}
