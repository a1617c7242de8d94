package com.fensatra.t1fxzyb.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.LoaderFactory;
import app.bill.BillItem;
import app.util.DialogUtils;
import app.util.StringUtils;
import callback.BatchCallback;
import flow.FlowWarp;
import kotlinx.coroutines.flow.Flow;
import loader.DataCallback;

/**
 * Loads the goods lines of a scan for ActivityVerification (`new DataLoader(this, orderTypeId)` in
 * the decompiled code, a loader other than loader.DataLoader): runs the query in params (call code
 * first), wraps each row as a BillItem and hands the lines to BatchCallback.onBatchLoaded. With
 * selectBatches true each line first goes through BatchCallback.selectBatch. The ratio is the
 * unit ratio (换算率) given to rows that carry none.
 */
public class InspectionItemLoader {
    private final BaseActivity owner;
    private final int orderTypeId;
    private double ratio = 1.0;

    public InspectionItemLoader(BaseActivity owner, int orderTypeId) {
        this.owner = owner;
        this.orderTypeId = orderTypeId;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void loadItems(List<Object> params, boolean selectBatches, BatchCallback callback) {
        LoaderFactory.create(owner, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> rows, String[] columns, boolean isEnd) {
                owner.hideLoading();
                List<BillItem> items = new ArrayList<>();
                if (!isEnd) {
                    for (Map<String, String> row : rows) {
                        BillItem item = new BillItem(new HashMap<String, Object>(row));
                        if (StringUtils.isEmpty(row.get("换算率")))
                            item.put("换算率", ratio);
                        item.put("ordertypeid", orderTypeId);
                        items.add(item);
                    }
                }
                if (!selectBatches || items.isEmpty()) {
                    callback.onBatchLoaded(items);
                    return;
                }
                List<Flow<BillItem>> picks = new ArrayList<>();
                for (BillItem item : items)
                    picks.add(callback.selectBatch(item));
                FlowWarp.concat(picks).toList().subscribe(owner.getLifecycle(),
                        callback::onBatchLoaded, e -> DialogUtils.showThrowable(owner, e));
            }

            @Override
            public void onError(String message, Exception e) {
                owner.hideLoading();
                DialogUtils.showMessage(owner, message);
            }
        }, params);
    }
}
