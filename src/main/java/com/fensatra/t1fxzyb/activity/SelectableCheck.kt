/*
 * Tests whether a value is a Glide Request, which is imported here under the alias Selectable.
 */
package com.fensatra.t1fxzyb.activity

import com.bumptech.glide.request.Request as Selectable

object SelectableCheck : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        return obj is Selectable
    }
}
