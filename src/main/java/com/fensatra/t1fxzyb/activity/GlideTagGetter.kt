/*
 * Reads the tag stored under Glide's custom view target id, or returns null when none is set.
 */
package com.fensatra.t1fxzyb.activity

import android.widget.ImageView
import com.fensatra.pro.R

internal object GlideTagGetter : (ImageView) -> Any? {
    override fun invoke(view: ImageView): Any? {
        return view.getTag(R.id.glide_custom_view_target_tag)
    }
}
