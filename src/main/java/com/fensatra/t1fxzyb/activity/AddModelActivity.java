/*
 * Builds one flat list of category headers and module tiles, shows it in a four-column grid and
 * returns the checked tiles grouped by category. onCreate turns the incoming tiles into
 * "type:modelKey" strings and builds the list with buildItems, which walks the five candidate
 * collections in order and checks the tiles whose key was passed in. The items field is filled
 * once in onCreate. It is shared with the adapter and read back by onActionViewClick, so the
 * result follows the adapter's current check state.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.adapter.ShowItemAdapter2;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import entry.ShowItemKeys;

/**
 * Picks the modules (tiles) of the home page, grouped by category (new bill, business query, other
 * info, warnings, audit). The extra "picked" (ParcelableList of ShowItemKeys) holds the tiles now
 * shown, which start checked. The check button returns "picked" as a ParcelableMap of category ->
 * chosen keys, in list order, which the home page rebuilds its grid from.
 */
public class AddModelActivity extends BaseActivity {

    /**
     * Headers and tiles in display order, each tile placed after its header.
     */
    private final List<ShowItemKeys> items = new ArrayList<>();

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_add_model);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "添加常用模块";
        showMoreButton = true;
        moreIconRes = R.drawable.ic_baseline_check_32_white;
        // Keys take the form "type:modelKey"; for example, tile key X of category 1 becomes "1:X".
        // This must match the string buildItems tests against.
        Set<String> picked = new HashSet<>();
        ParcelableList<ShowItemKeys> current = getIntent().getParcelableExtra("picked");
        // A missing extra or a null list leaves every tile unchecked.
        if (current != null && current.getItems() != null) {
            for (ShowItemKeys keys : current.getItems()) {
                // Headers are skipped because only tiles can be picked.
                if (!keys.isTitle())
                    picked.add(keys.getType() + ":" + keys.getModelKey());
            }
        }
        buildItems(picked);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        ShowItemAdapter2 adapter = new ShowItemAdapter2();
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
    }

    /** The keys each category offers. */
    private List<Collection<String>> candidates() {
        // LinkedHashSet keeps the resource order and drops repeats, so a branch array that repeats
        // a base key adds no second tile.
        Set<String> bills = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.all_orders)));
        Set<String> queries = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.orders_serach)));
        // Other info: the report and information modules (the tools tab's list).
        Set<String> reports = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.report_items)));
        // A plain list, so audit keys that repeat in the base and branch arrays appear twice.
        List<String> audits = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.audit_list)));
        // Branch keys are appended after the base ones, and only to bills, audits and reports.
        if (BaseApplication.isBranchSupport()) {
            bills.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_all_orders)));
            audits.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
            reports.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_report_order)));
        }
        // The list index is the category number t used by buildItems: 0 bills, 1 queries, 2
        // reports, 3 warnings, 4 audits.
        return Arrays.asList(bills, queries, reports,
                Arrays.asList(getResources().getStringArray(R.array.warn_item)), audits);
    }

    private void buildItems(Set<String> picked) {
        // Only the base audit array is passed to audit tiles, even when branch audit keys were
        // added to the candidates.
        List<String> warnList = Arrays.asList(getResources().getStringArray(R.array.warn_item));
        List<String> auditList = Arrays.asList(getResources().getStringArray(R.array.audit_list));
        List<Collection<String>> candidates = candidates();
        for (int t = 0; t < candidates.size(); t++) {
            Collection<String> keys = candidates.get(t);
            // The header name is taken from CATEGORIES at the same index t.
            ShowItemKeys header = new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[t]);
            header.setChildSize(keys.size());
            items.add(header);
            for (String key : keys) {
                ShowItemKeys item;
                // Categories 0 to 2 build tiles from type and key alone. Warnings (t = 3) and
                // audits (t = 4) also receive their resource list.
                if (t < 3)
                    item = new ShowItemKeys(t, key);
                else
                    item = new ShowItemKeys(t == 3 ? warnList : auditList, t, key);
                item.setParent(header);
                items.add(item);
                if (picked.contains(t + ":" + key))
                    item.setChoice(true);
            }
        }
    }

    /** The check button: returns the chosen keys per category. */
    @Override
    protected void onActionViewClick() {
        // Insertion-ordered map and sets keep categories and keys in list order, and a category
        // with nothing checked gets no entry. For example, checked "A" in 0 and "B", "C" in 4 give
        // {0: [A], 4: [B, C]}.
        Map<Integer, Collection<String>> chosen = new LinkedHashMap<>();
        for (ShowItemKeys item : items) {
            if (item.isTitle() || !item.isChoice())
                continue;
            Collection<String> keys = chosen.get(item.getType());
            if (keys == null) {
                keys = new LinkedHashSet<>();
                chosen.put(item.getType(), keys);
            }
            keys.add(item.getModelKey());
        }
        Intent data = new Intent();
        data.putExtra("picked", new ParcelableMap<>(chosen));
        setResult(RESULT_OK, data);
        finish();
    }
}
