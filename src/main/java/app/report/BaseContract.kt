package app.report

import android.content.Intent

/**
 * Base of the form and list fragments (BaseListFragment, the settings page): a [SearchFragment]
 * whose activity results arrive at [onResultReceived] and whose pull-to-refresh arrives at
 * [onRefresh].
 */
open class BaseContract : SearchFragment() {

    /**
     * Starts [intent] and waits for its result under [requestCode]; the result is handed to
     * [onResultReceived].
     */
    fun launchActivityForCode(intent: Intent, requestCode: Int) {
        startActivityForCode(intent, requestCode)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onResultReceived(requestCode, resultCode, data)
        super.handleActivityResult(requestCode, resultCode, data)
    }

    /** Receives the result of an activity started by [launchActivityForCode]/[startActivityForCode]. */
    open fun onResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /** Called when the user pulls the list to refresh. */
    open fun onRefresh() {
    }
}
