package app.bill

import android.os.Bundle

/**
 * A bill as the presenters, screens and Java callers create it from its bundle of fields: the same
 * bill as [BillOrder].
 */
open class Bill(bundle: Bundle) : BillOrder(bundle)

/**
 * The bill under the name the presenter contract (BillPresenter5.billView) and the field providers
 * give it.
 */
typealias ActivityBinding = BillOrder

/**
 * The holder of a bill field's hooks (addAfter, addIntercept …), as the presenters name it: the
 * bill's form binder.
 */
typealias ValueDelegate = FormBinder

typealias DataDelegate = FormBinder
