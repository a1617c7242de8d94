package com.fensatra.t1fxzyb.activity

import image.Selectable

object SelectableCheck : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        // False for null, since null is never a Selectable.
        return obj is Selectable
    }
}
