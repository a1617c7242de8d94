/*
 * Finds the goodsImg ImageView inside a given view, or returns null when the view has no such
 * child.
 */
package com.fensatra.t1fxzyb.activity

import android.view.View
import android.widget.ImageView
import com.fensatra.pro.R

internal object GoodsImageFinder : (View) -> ImageView? {
    override fun invoke(view: View): ImageView? {
        return view.findViewById<ImageView>(R.id.goodsImg)
    }
}
