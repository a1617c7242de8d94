/*
 * Shows a content view in a PopupWindow beside an anchor and turns taps on its TextViews into date
 * ranges. setContentView or setContentLayout must run first: the first call creates the window,
 * later calls swap the content, and each call measures the content into popupWidth and
 * popupHeight. showAt then binds the stored click listener to TextViews with a non-zero id and no
 * listener, and places the popup below the anchor or against the bottom of the screen. A listener
 * from createClickListener keeps the last start and end date strings, reports a range to its
 * callback and dismisses the popup.
 */
package app.decor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.fensatra.pro.R;

import kotlin.Unit;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function3;

import app.util.DialogUtils;
import app.util.StringUtils;

public class DatePopup {

    /**
     * Null until the first setContentView; showAt uses it without a null check, so content must be
     * set before showing.
     */
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Filled by measureContent and used only for placement; if either is zero, showAt measures
     * again.
     */
    private int popupWidth;
    private int popupHeight;
    /**
     * Reaches views only when showAt binds it, so set it before showing.
     */
    private View.OnClickListener clickListener;
    private String title;

    private DatePopup() {

    }

    // Attaches the click listener to every TextView in the tree that has none yet
    private void bindClickListeners(@NonNull View view) {
        // ViewGroups are only walked and never get the listener themselves; a leaf that already
        // has a listener keeps it, so binding again on every showAt changes nothing for views
        // bound earlier.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bindClickListeners(((ViewGroup) view).getChildAt(i));
            }
        } else {
            if (view.getId() != 0 && view instanceof TextView && !view.hasOnClickListeners()) {
                view.setOnClickListener(clickListener);
            }
        }
    }

    public static DatePopup create() {
        return new DatePopup();
    }

    private void measureContent() {
        // An AdapterView gets half the screen width and half the screen height instead of a
        // measured size.
        if (contentView instanceof AdapterView) {
            popupWidth = contentView.getContext().getResources().getDisplayMetrics().widthPixels / 2;
            popupHeight = contentView.getContext().getResources().getDisplayMetrics().heightPixels / 2;
        } else {
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popupHeight = contentView.getMeasuredHeight();
            // Width is capped at the screen width, then scaled; for example, a measured 1200 on a
            // 1080 screen gives min 1080 * 0.88888 = 959.99, truncated to 959.
            popupWidth = (int) (Math.min(contentView.getMeasuredWidth(), contentView.getResources().getDisplayMetrics().widthPixels) * 0.88888);
        }
    }

    /**
     * Each call returns a new listener with its own saved range, so separately created listeners
     * share no dates.
     */
    public View.OnClickListener createClickListener(final Function3<String, String, Integer, Unit> callback) {
        return new View.OnClickListener() {
            // Seeds the initial range; each click reads the current date again.
            final Date date = new Date();
            // Last reported range as formatted strings; it seeds the custom dialog and is sent
            // again for ids not matched below.
            String startDate;
            String endDate;

            {
                startDate = StringUtils.dateFormat.format(date);
                endDate = StringUtils.dateFormat.format(date);
            }

            @Override
            public void onClick(View v) {
                final Date date = new Date();
                final int id = v.getId();
                if (id == R.id.today) {
                    startDate = StringUtils.dateFormat.format(date);
                    endDate = StringUtils.dateFormat.format(date);
                    callback.invoke(startDate, endDate, id);
                } else if (id == R.id.week) {
                    // Start of the current week (Monday), never in the future
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    System.out.println(cal.getTimeInMillis());
                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                    System.out.println(cal.getTimeInMillis());
                    // If the resolved Monday lies after now, the day of month is moved back 7. A
                    // lenient Calendar rolls a result below 1 into the previous month, and the
                    // time of day is kept.
                    if (cal.getTime().after(new Date())) {
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 7);
                        System.out.println(cal.getTimeInMillis());
                    }
                    startDate = StringUtils.dateFormat.format(cal.getTime());
                    endDate = StringUtils.dateFormat.format(date);
                    callback.invoke(startDate, endDate, id);
                } else if (id == R.id.month) {
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    // The start is the first of the current month at the current time; the end is
                    // today.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = StringUtils.dateFormat.format(cal.getTime());
                    endDate = StringUtils.dateFormat.format(date);
                    callback.invoke(startDate, endDate, id);
                } else if (id == R.id.custom) {
                    // The callback runs only when the dialog returns a range, through
                    // onCustomRangePicked.
                    DialogUtils.showCustomRange(v.getContext(), startDate, endDate, (start, end) -> onCustomRangePicked(callback, id, start, end));
                } else {
                    callback.invoke(startDate, endDate, id);
                }
                // Runs after every branch, so for the custom id the popup closes while the dialog
                // is still open.
                DatePopup.this.dismiss();
            }

            // Saves the picked range so the next custom dialog opens with it, then forwards it;
            // null is returned where the Unit-typed lambda needs a value.
            private Unit onCustomRangePicked(Function3<String, String, Integer, Unit> callback, int id, String start, String end) {
                startDate = start;
                endDate = end;
                callback.invoke(start, end, id);
                return null;
            }
        };
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The content must contain a view with id R.id.name, since the lookup result is used without a
     * null check.
     */
    public void showWithTitle(@NonNull View anchor) {
        TextView name = contentView.findViewById(R.id.name);
        // A null title sets the name view to GONE; a non-null title makes it visible again.
        if (title != null) {
            name.setText(title);
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }
        showAt(anchor);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentLayout(Context context, @LayoutRes int layoutResId) {
        if (layoutResId <= 0) throw new IllegalArgumentException("LayoutResourcesID must > 0");
        // A null root means the layout's own root layout_* attributes are not applied.
        setContentView(LayoutInflater.from(context).inflate(layoutResId, null, false));
    }

    public void setContentView(@NonNull View view) {
        this.contentView = view;
        if (popupWindow == null) {
            // Focusable and outside-touchable with a transparent background, so a touch outside
            // the popup dismisses it.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        } else {
            // Later calls reuse the same window and only replace its content.
            popupWindow.setContentView(contentView);
            popupWindow.update();
        }
        // Size is measured on every content change, so placement matches the new content.
        measureContent();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void dismiss() {
        // Does nothing if no window exists yet or it is not showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void showAt(@NonNull View anchor) {
        // Listeners are bound even when the popup is already showing; the placement below is
        // skipped in that case.
        bindClickListeners(contentView);
        final Context context = anchor.getContext();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        if (!popupWindow.isShowing()) {
            if (popupWidth * popupHeight == 0) measureContent();
            // Show above the bottom edge when there is no room below the anchor
            if (location[1] + anchor.getMeasuredHeight() + popupHeight > context.getResources().getDisplayMetrics().heightPixels) {
                // y is the screen height minus the popup height, so the popup's bottom meets the
                // screen's bottom; x is the anchor's x in its window.
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], context.getResources().getDisplayMetrics().heightPixels - popupHeight);
            } else {
                // Near the left edge (x below 15% of the width, e.g. 162 px on a 1080 screen) the
                // popup is shifted right by half its width; otherwise it is centred on the anchor,
                // e.g. anchor 200 wide and popup 600 gives (200 - 600) / 2 = -200.
                popupWindow.showAsDropDown(anchor, location[0] < context.getResources().getDisplayMetrics().widthPixels * 0.15 ? popupWidth / 2 : (anchor.getMeasuredWidth() - popupWidth) / 2, 0);
            }
        }
    }

}
