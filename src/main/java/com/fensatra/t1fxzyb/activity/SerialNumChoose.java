package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.BaseListAdapter;
import app.util.DialogUtils;

/**
 * The serial numbers of a bill line: extra serialNum holds them, comma separated. With canAdd a
 * number typed (or scanned) into the search field is added, a tap on a number removes it, and the
 * check button returns them (extra serialNum, comma separated) with RESULT_OK. Without canAdd
 * (forbidden) the list is only shown. The callers read result 110 with extra "result".
 */
public class SerialNumChoose extends BaseListActivity {

    private BaseListAdapter<String> adapter;
    private final List<String> serials = new ArrayList<>();
    private boolean canAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        canAdd = intent.getBooleanExtra("canAdd", false) && !intent.getBooleanExtra("forbidden", false);
        String serialNum = intent.getStringExtra("serialNum");
        if (!TextUtils.isEmpty(serialNum)) {
            for (String serial : serialNum.split(",")) {
                if (!serial.trim().isEmpty())
                    serials.add(serial.trim());
            }
        }
        titleText = "序列号";
        showMoreButton = canAdd;
        moreIconRes = R.drawable.ic_baseline_check_32_white;
        searchPartVisible = canAdd;
        pullRefreshEnabled = false;
        pullLoadEnabled = false;
        if (canAdd)
            setSearchHint("输入或扫描序列号");
    }

    @Override
    protected void loadData() {
        adapter = new BaseListAdapter<String>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(BaseListAdapter<String>.ViewHolder holder, int position) {
                String serial = getItem(position);
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                number.setText(String.valueOf(position + 1));
                name.setText(serial);
            }
        };
        adapter.setItems(serials);
        contentList.setAdapter(adapter);
    }

    @Override
    protected void validateSearchText() {
        super.validateSearchText();
        addSerial(searchText.getText().toString().trim());
    }

    @Override
    protected void setScannedText(String text) {
        addSerial(text.trim());
    }

    private void addSerial(String serial) {
        if (!canAdd || serial.isEmpty())
            return;
        if (serials.contains(serial)) {
            DialogUtils.showToast(this, "序列号已存在");
        } else {
            serials.add(serial);
            adapter.notifyDataSetChanged();
        }
        searchText.setText("");
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        if (canAdd && position >= 0 && position < serials.size()) {
            serials.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        Intent intent = new Intent();
        intent.putExtra("serialNum", TextUtils.join(",", serials));
        intent.putExtra("result", TextUtils.join(",", serials));
        setResult(110, intent);
        finish();
    }
}
