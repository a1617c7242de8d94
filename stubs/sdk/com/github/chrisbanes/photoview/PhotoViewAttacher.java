// Stand-in for the PhotoView SDK (com.github.chrisbanes.photoview, not served by a registry):
// only the members the app calls. No zoom; a tap on the image reaches the photo-tap listener.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoViewAttacher {
    private final ImageView imageView;
    private OnPhotoTapListener photoTapListener;

    @SuppressLint("ClickableViewAccessibility")
    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && photoTapListener != null) {
                float w = Math.max(1, v.getWidth());
                float h = Math.max(1, v.getHeight());
                photoTapListener.onPhotoTap(this.imageView, event.getX() / w, event.getY() / h);
                v.performClick();
            }
            return true;
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }
}
