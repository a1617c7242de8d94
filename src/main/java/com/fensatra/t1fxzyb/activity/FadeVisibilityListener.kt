/*
 * Animator listener that sets the image to VISIBLE when the fade target alpha is exactly 1 and
 * GONE otherwise, on both end and cancel, so a faded-out image stops taking space.
 */
package com.fensatra.t1fxzyb.activity

import android.animation.Animator
import android.view.View
import android.widget.ImageView

class FadeVisibilityListener(private val view: ImageView, private val alpha: Float) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
    }
    override fun onAnimationEnd(animator: Animator) {
        view.visibility = if (alpha == 1f) View.VISIBLE else View.GONE
    }
    override fun onAnimationCancel(animator: Animator) {
        view.visibility = if (alpha == 1f) View.VISIBLE else View.GONE
    }
    override fun onAnimationRepeat(animator: Animator) {
    }
}
