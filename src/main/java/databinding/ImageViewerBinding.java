/*
 * Binds the image viewer from R.layout.image_viewer: a ViewPager2 of pages and a page-number label
 * over a FrameLayout root. inflate builds the tree and passes its root to bind. bind looks up both
 * ids in order and throws a NullPointerException naming the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.image_viewer}, written by hand in the form of a generated one.
 */
public final class ImageViewerBinding {
    /**
     * bind casts its argument to FrameLayout, so the layout's top element must be one.
     */
    private final FrameLayout rootView;

    public final ViewPager2 pager;
    public final TextView pageNumber;

    private ImageViewerBinding(FrameLayout rootView, ViewPager2 pager, TextView pageNumber) {
        this.rootView = rootView;
        this.pager = pager;
        this.pageNumber = pageNumber;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates unattached and adds the root by hand. parent must be non-null when attachToParent
     * is true.
     */
    public static ImageViewerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.image_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ImageViewerBinding bind(View rootView) {
        int id = 0;
        // If pager is absent the block is left before pageNumber is looked up, so only pager is
        // named.
        missingId: {
            id = R.id.pager;
            View pager = rootView.findViewById(id);
            if (pager == null) {
                break missingId;
            }
            id = R.id.pageNumber;
            View pageNumber = rootView.findViewById(id);
            if (pageNumber == null) {
                break missingId;
            }
            return new ImageViewerBinding((FrameLayout) rootView,
                    (ViewPager2) pager,
                    (TextView) pageNumber);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
