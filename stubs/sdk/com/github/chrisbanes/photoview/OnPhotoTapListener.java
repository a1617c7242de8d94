// Stand-in for the PhotoView SDK (com.github.chrisbanes.photoview, not served by a registry):
// only the members the app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A tap on the photo: x and y are the tap position as a fraction (0..1) of the view's size. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
