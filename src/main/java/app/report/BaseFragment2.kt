package app.report

import android.content.Intent

/**
 * Base of the app's content fragments (home grid, index, order lists, search screens): the loader
 * ([dataCapture]), result-code launching ([startActivityForCode]) and host callbacks of
 * [BaseScanFragment]; a result of [startActivityForCode] reaches [onActivityResult].
 */
open class BaseFragment2 : BaseScanFragment() {

    @Suppress("DEPRECATION")
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        onActivityResult(requestCode, resultCode, data)
}
