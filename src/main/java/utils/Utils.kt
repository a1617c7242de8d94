@file:JvmName("Utils")

package utils

import android.content.Context
import app.util.PrefsHelper

// The app.util helpers under the package some bill screens import them from.

typealias Misc = app.util.Misc
typealias AppGlobals = app.util.AppGlobals

/** A list of rows passed through a Bundle (app.util.ParcelableList). */
typealias ListParcel = app.util.ParcelableList<Map<String, String>>

/** The current user's own preference. */
fun <T> getPrivateSpValue(context: Context, key: String, default: T): T = PrefsHelper.getPrivateSpValue(context, key, default)

/** The current user's preference for one bill type. */
fun <T> getPersonalBillSpValue(context: Context, orderTypeId: Int, key: String, default: T): T =
    PrefsHelper.getPersonalBillSpValue(context, orderTypeId, key, default)

/** How a report number is shown. */
enum class FormatType { QUANTITY, PRICE, AMOUNT }
