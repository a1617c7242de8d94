/*
 * Wraps a view's context in the Material theme overlay named by its style, then layers the view's
 * own theme attribute on top.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;


public class ThemeWrapperHelper {
    /**
     * Index 0 is android:theme and index 1 is the app theme attribute. readThemeResId prefers
     * index 0 when both are set.
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, androidx.appcompat.R.attr.theme};
    private static final int[] overlayAttrs = new int[]{com.google.android.material.R.attr.materialThemeOverlay};

    // Wraps the context in the overlay theme from the style, unless it already uses that theme.
    public static Context wrapWithStyle(Context baseContext, AttributeSet attrs, int d, int d2) {
        // Zero means no overlay was found in the attributes, the default style attribute or the
        // default style resource.
        int targetThemeResId = readStyleResId(baseContext, attrs, d, d2);
        // Skipping a context already wrapped with the same theme avoids stacking the same overlay
        // twice.
        boolean wrappedWithSameTheme = baseContext instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) baseContext).getThemeResId() == targetThemeResId;
        if (targetThemeResId != 0 && !wrappedWithSameTheme) {
            Context themed = new ContextThemeWrapper(baseContext, targetThemeResId);
            int customThemeResId = readThemeResId(baseContext, attrs);
            if (customThemeResId != 0) {
                // force=true lets the view's own theme override values from the overlay.
                themed.getTheme().applyStyle(customThemeResId, true);
            }
            return themed;
        }
        return baseContext;
    }

    private static int readThemeResId(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int themeAttr = a.getResourceId(0, 0);
        int appTheme = a.getResourceId(1, 0);
        // Each TypedArray is recycled right after it is read, so it goes back to the shared pool.
        a.recycle();
        return themeAttr == 0 ? appTheme : themeAttr;
    }

    private static int readStyleResId(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }
}
