/*
 * Shows one warning-list item as label:value lines, taking the labels from the "type" string-array
 * extra and each value from the extra stored under that label.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fensatra.pro.R;

import app.util.StringUtils;

public class GoodDetail extends BaseActivity {

    private void showDetail() {

        TextView docdate = findViewById(R.id.docdate);
        TextView docno = findViewById(R.id.docno);
        TextView delivery_date = findViewById(R.id.delivery_date);
        TextView doc_amont = findViewById(R.id.doc_amont);
        TextView store_name = findViewById(R.id.store_name);
        TextView pay_account = findViewById(R.id.pay_account);

        Bundle bundle = getIntent().getExtras();
        String[] names = new String[0];

        if (bundle != null) {
            names = bundle.getStringArray("type");
        }
        // At least seven labels are needed; with no extras or a shorter array the fields stay
        // blank.
        if (names == null || names.length < 7) return;

        docdate.setText(StringUtils.join(names[0], ":", bundle.getString(names[0])));
        docno.setText(StringUtils.join(names[1], ":", bundle.getString(names[1])));
        // The delivery line appends the value under label 6 after the one under label 2, so label
        // 6 has no view of its own.
        delivery_date.setText(StringUtils.join(names[2], ":", bundle.getString(names[2]), bundle.getString(names[6])));
        doc_amont.setText(StringUtils.join(names[3], ":", bundle.getString(names[3])));
        store_name.setText(StringUtils.join(names[4], ":", bundle.getString(names[4])));
        pay_account.setText(StringUtils.join(names[5], ":", bundle.getString(names[5])));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = "预警商品信息";
        showMoreButton = false;

        showDetail();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.shelflifedetail);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

}
