/*
 * Pull-down header whose inflated layout starts at zero height and is resized by
 * setVisiableHeight. Bottom gravity keeps the content pinned to the bottom edge as the height
 * grows. setState switches among normal, ready and loading. An arrow with rotate animations shows
 * in the first two states and a progress bar in loading. currentState stops repeated requests from
 * replaying animations, while lastState records every request.
 */
package app.decor;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensatra.pro.R;

public class XListHeader extends LinearLayout {
    private LinearLayout headerView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;
    private Animation rotateUp;
    private Animation rotateDown;
    /**
     * Last requested state, even one equal to currentState that setState skipped.
     */
    private int lastState;
    private int currentState = 0;
    /**
     * Duration in milliseconds for both arrow rotations.
     */
    private final int animationDurationConst = 180;

    public XListHeader(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 0);
        headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        addView(headerView, lp);
        setGravity(Gravity.BOTTOM);
        arrowView = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
        // Pivot type 1 is Animation.RELATIVE_TO_SELF with 0.5 pivots, so the arrow turns about its
        // centre; fillAfter keeps it flipped at -180 until rotateDown brings it back to 0.
        rotateUp = new RotateAnimation(0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
        rotateUp.setDuration((long) animationDurationConst);
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
        rotateDown.setDuration((long) animationDurationConst);
        rotateDown.setFillAfter(true);
    }

    public int getLaststate() {
        return lastState;
    }

    /**
     * Returns the laid-out height, which reflects setVisiableHeight only after the next layout
     * pass.
     */
    public int getVisiableHeight() {
        return headerView.getHeight();
    }

    // 0: normal, 1: ready, 2: loading
    public void setState(int state) {
        // Recorded before the early return, so getLaststate also reports repeated requests.
        lastState = state;
        if (state == currentState) return;
        if (state == 2) {
            arrowView.clearAnimation();
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        switch (state) {
            case 0:
                // Ready to normal plays rotateDown to undo the flip; loading to normal clears the
                // animation because the arrow was hidden.
                if (currentState == 1) {
                    arrowView.startAnimation(rotateDown);
                }
                if (currentState == 2) {
                    arrowView.clearAnimation();
                }
                hintView.setText(R.string.xlistview_header_hint_normal);
                break;
            case 1:
                if (currentState != 1) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(rotateUp);
                    hintView.setText(R.string.xlistview_header_hint_ready);
                }
                break;
            case 2:
                hintView.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                break;
        }
        currentState = state;
    }

    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0, which fully collapses the header.
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView
                .getLayoutParams();
        // Changes the inflated child's height, not this LinearLayout's own parameters.
        lp.height = height;
        headerView.setLayoutParams(lp);
    }
}
