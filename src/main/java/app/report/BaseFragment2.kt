package app.report

/**
 * Base of the app's content fragments (home grid, index, order lists, search screens): the loader
 * ([dataCapture]), result-code launching ([startActivityForCode]) and host callbacks of
 * [BaseScanFragment].
 */
open class BaseFragment2 : BaseScanFragment()
