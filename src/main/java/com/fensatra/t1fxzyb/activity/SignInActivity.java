package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.StringUtils;

/**
 * The 签到 (visit sign-in) tile, key "ddqd" in AppUtils.getActivityClasses(); started with the
 * tile's "title". No server request for a sign-in exists in the tree, so the screen lists who
 * signs in and when.
 */
public class SignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        String title = getIntent().getStringExtra("title");
        titleText = title == null ? "签到" : title;
        List<String> rows = new ArrayList<>();
        rows.add(StringUtils.join("职员", ":", BaseApplication.getEmpName()));
        rows.add(StringUtils.join("时间", ":", StringUtils.DATE_FORMAT.format(new Date())));
        ListView list = findViewById(R.id.field_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_field_list);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }
}
