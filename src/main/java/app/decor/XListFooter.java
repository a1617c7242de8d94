/*
 * List footer that inflates a footer layout and switches between a hint text and a progress
 * indicator. setState picks which one shows, hide and show collapse the content to zero height or
 * return it to wrap content, and the bottom margin can be read and set to push the content up.
 */
package app.decor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.pro.R;

public class XListFooter extends LinearLayout {
    private Context context;
    private View contentView;
    private View progressView;
    private TextView hintView;
    /**
     * Text shown in the normal state; setFoottext only stores it, so it appears on the next
     * setState call with a state other than 1 or 2.
     */
    private String footerText;

    public XListFooter(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        addView(moreView);
        // Width fills the parent and height wraps the inflated footer layout.
        moreView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerText="查看更多";
        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        progressView = moreView
                .findViewById(R.id.xlistview_footer_progressbar);
        hintView = (TextView) moreView
                .findViewById(R.id.xlistview_footer_hint_textview);
    }

    public int getBottomMargin() {
        return ((LinearLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin;
    }

    public void setBottomMargin(int height) {
        // Negative heights are ignored and leave the margin unchanged, unlike the header, which
        // clamps them to zero.
        if (height < 0) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView
                .getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public void setFoottext(String footerText) {
        this.footerText = footerText;
    }
    
    // 1: ready, 2: loading, anything else: normal
    public void setState(int state) {
        // Both indicators are hidden first, so only the view chosen for the new state ends up
        // visible.
        hintView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
        if (state == 1) {
        	hintView.setVisibility(View.VISIBLE);
        	hintView.setText(R.string.xlistview_footer_hint_ready);
        } else if (state == 2) {
        	progressView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(footerText);
        }
    }
    

    public void hide() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView
                .getLayoutParams();
        // Zero height collapses the content while it stays attached; show() brings it back with
        // WRAP_CONTENT.
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public void show() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView
                .getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }
}
