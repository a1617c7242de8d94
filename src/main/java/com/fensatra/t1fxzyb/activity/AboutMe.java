/*
 * Shows an about screen with the app name and version and, in local builds only, a line of
 * authorization details. onCreate fills the version text, then either calls loadAuthorize or hides
 * the authorization view. loadAuthorize shows a fixed demo label for demo installs; otherwise it
 * asks ReportService for the user's authorization and writes the expiry time and remaining days
 * through showExpireInfo. A quick double tap on the image opens a dialog with the stored
 * authorization number.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import entry.Authorize;

import java.io.Serializable;
import java.util.Locale;

import app.util.BuildFlags;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

public class AboutMe extends BaseActivity {
    /**
     * Time of the tap that opened the current double-tap window; it starts at zero, so the first
     * tap only records its time.
     */
    private long lastClickTime = 0;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.aboutme);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMoreButtonVisible(false);
        titleText = "关于我们";
        ((TextView) findViewById(R.id.version)).setText(String.format("%s ver:%s", "示例应用", "16.4000.0"));
        if (BuildFlags.isLocal()) {
            loadAuthorize();
        } else {
            findViewById(R.id.authorize).setVisibility(View.GONE);
        }
    }

    private void loadAuthorize() {
        TextView infoView = findViewById(R.id.authorize);
        // The image listener is wired only on this local-build path, so other builds never open
        // the number dialog.
        findViewById(R.id.imageView).setOnClickListener(this::onImageClick);
        if (BaseApplication.isDemo()) {
            infoView.setText("授权信息:演示版本");
            return;
        }
        ReportService.getInfo(BaseApplication.getUID())
                .subscribe(getLifecycle(),
                        authorize -> showExpireInfo(infoView, authorize),
                        Throwable::printStackTrace);
    }

    // A quick second click shows the authorization number
    private void onImageClick(View view) {
        // Taps more than 300 ms apart only restart the window: taps at 1000 and 1200 open the
        // dialog, while taps at 1000 and 1400 make the second tap the new start.
        if (System.currentTimeMillis() - lastClickTime > 300) {
            lastClickTime = System.currentTimeMillis();
            return;
        }
        DialogUtils.showDialog(this, StringUtils.concat(new Serializable[]{"授权号",
                ':', PrefsHelper.getDefaultValue(this,
                        "telnumber", "")}), null);
    }

    private static void showExpireInfo(TextView infoView, Authorize authorize) {
        infoView.setText(String.format(Locale.CHINA,
                "到期时间:%s,剩余天数:%s",
                authorize.getLastTime(), authorize.getDay()));
    }
}
