/*
 * Shows ImageViewerFragment inside an otherwise empty layout with no toolbar, handing it the
 * launching intent's extras unchanged as its arguments.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.ImageViewerFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fensatra.pro.R;

public class ImageDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Fragment f = new ImageViewerFragment();
        f.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.parentLayout, f).commit();

    }

    @Override
    protected void setupToolbar() {
        //ignore
    }

    @Override
    protected void setupLayout() {
        this.setContentView(R.layout.emptylayout);
    }
}
