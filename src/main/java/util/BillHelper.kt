package util

import android.app.Activity

/** Helper attached to a bill presenter: the screen, the bill and the presenter it serves. */
class BillHelper(val activity: Activity, val billData: Any, val presenter: Any)
