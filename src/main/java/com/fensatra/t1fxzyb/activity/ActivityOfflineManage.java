/*
 * Hosts the offline data fragment in a single-container layout and passes it this activity's
 * intent extras as arguments. The fragment is added only on first creation; when
 * savedInstanceState is present the fragment manager restores the existing one, so the early
 * return avoids adding a second copy.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.OfflineDataFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fensatra.pro.R;

public class ActivityOfflineManage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "离线数据管理";
        showMoreButton = false;
        if (savedInstanceState != null) return;
        Fragment fragment = new OfflineDataFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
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
