/*
 * Lists a partner's delivery addresses page by page and hands the tapped one back to the caller.
 * onCreate reads the extras, and loadData builds the adapter and asks for the first page. Each
 * onDataLoaded appends rows and moves pageIndex on. Pulling for more requests pageIndex as it
 * stands, while a reset sets it back to 1 and empties the adapter first. adapter exists only once
 * loadData has run, so every later call assumes it.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.util.StringUtils;

/**
 * The delivery addresses of a partner (or member card), 20 a page, from call 107 (page size, page,
 * partner id, card id; rows 地址, 联系人, 手机, 联系电话). Extras: title, partnerid, vipNo. A tap
 * returns the row's columns as string extras with result code 107 (pickers answer under their
 * call number, as EDchoiceActivility does).
 */
public class DeliveryAddChoose extends BaseListActivity {

    /**
     * Sent first in the parameter list and also used as the result code in onContentItemSelected.
     */
    private static final int CALL_ADDRESSES = 107;
    private static final int PAGE_SIZE = 20;

    private BaseListAdapter<Map<String, String>> adapter;
    private int partnerId;
    private int cardId;
    /**
     * This is the 1-based page to ask for next. It only grows in onDataLoaded; for example, after
     * pages 1 and 2 arrive it holds 3.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        titleText = title == null ? "送货人地址列表" : title;
        // A missing extra gives 0 for both ids. That value is still sent to the call as it is.
        partnerId = intent.getIntExtra("partnerid", 0);
        cardId = intent.getIntExtra("vipNo", 0);
        showMoreButton = false;
        searchPartVisible = false;
        pullRefreshEnabled = true;
        pullLoadEnabled = true;
    }

    @Override
    protected void loadData() {
        adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(BaseListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                Map<String, String> row = getItem(position);
                if (row == null)
                    return;
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                TextView notes = holder.findView(R.id.notes);
                // The picker row layout is shared with other lists, so the indicator is hidden
                // here.
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                name.setText(StringUtils.nullToEmpty(row.get("地址")));
                number.setText(StringUtils.nullToEmpty(row.get("联系人")));
                notes.setVisibility(View.VISIBLE);
                String mobile = StringUtils.nullToEmpty(row.get("手机"));
                // The mobile number wins when it is non-empty; otherwise the 联系电话 column is shown,
                // so a row with an empty 手机 still shows a number.
                notes.setText(mobile.isEmpty() ? StringUtils.nullToEmpty(row.get("联系电话")) : mobile);
            }
        };
        contentList.setAdapter(adapter);
        requestPage();
    }

    private void requestPage() {
        // The query's parameters are positional: call number, page size, page, partner id, card
        // id, in that order.
        List<Object> params = new ArrayList<>();
        params.add(CALL_ADDRESSES);
        params.add(PAGE_SIZE);
        params.add(pageIndex);
        params.add(partnerId);
        params.add(cardId);
        presenter.load(this, params);
    }

    /** The next page. */
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        requestPage();
    }

    /** The first page again. */
    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // The page is reset and the list emptied before the request, so page 1 does not stack on
        // the old rows.
        pageIndex = 1;
        adapter.clear();
        requestPage();
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        Map<String, String> row = adapter.getItem(position);
        if (row == null)
            return;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Every column of the row becomes an extra, including those not shown on screen.
        for (Map.Entry<String, String> entry : row.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtras(bundle);
        // The result code is 107, not RESULT_OK, so the caller must match on that number.
        setResult(CALL_ADDRESSES, intent);
        finish();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isEmpty) {
        super.onDataLoaded(data, columns, isEmpty);
        adapter.setColumns(columns);
        // An empty page adds nothing and leaves pageIndex alone, so the next pull asks for the
        // same page again.
        if (!isEmpty) {
            adapter.addAll(data);
            pageIndex++;
        }
    }
}
