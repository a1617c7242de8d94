package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fensatra.pro.R;

import app.report.CtrlPreferenceFragment;
import app.report.SettingsFragment;

/**
 * A settings page of the settings tab: extra scan true shows the camera-scan settings
 * (SettingsFragment, R.xml.preferences), else the inspection settings (CtrlPreferenceFragment); extra title is
 * the page title.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = getIntent().getStringExtra("title");
        showMoreButton = false;
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getBooleanExtra("scan", false)
                    ? new SettingsFragment() : new CtrlPreferenceFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_with_fragment);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
