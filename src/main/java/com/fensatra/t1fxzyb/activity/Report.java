/*
 * Shows a side menu of report entries and swaps the matching report fragment into R.id.frame.
 * onCreate builds the menu from the report_names array, pairing each title with a fixed tag and
 * icon name, then loads a permission map in the background. When the map arrives, applyPermissions
 * opens the first permitted entry and turns on item clicks. showFragment hides all attached
 * fragments, reuses the one found by title or creates one by tag, and records a numeric category.
 * The toolbar's more action later uses that category to act on the current fragment, or for the
 * ledger opens a filter dialog whose search callback passes the intent extras on.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.report.BillFilterFragment4;
import app.report.ChildFragmentDialog;
import app.report.LedgerFragment;
import app.report.LineGraphFragment;
import app.report.ReportListFragment;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fensatra.pro.R;

import common.Pair2;
import kotlin.Unit;

import entry.BillShownItem;
import entry.ShowType;
import entry.ViewType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function0;

public class Report extends BaseActivity {

    /**
     * Set by setCategoryFromTag: 1 for bbqs, 2 for bblr, 4 for bbkc, 13 for bbzz; it stays 0 until
     * a fragment is shown, and onActionViewClick does nothing for 0.
     */
    private int category = 0;
    private BaseListAdapter<Pair2<String, String, String>> adapter;
    /**
     * The fragment last chosen by showFragment; onActionViewClick and applyFilter cast it
     * according to category, so the two must stay in step.
     */
    private Fragment currentFragment;
    /**
     * Null until the ConfigLoader callback delivers it to applyPermissions; showFragment and
     * onItemClick read it.
     */
    private ConfigLoader.PermissionMap permissions;

    private void setCategoryFromTag(String tag) {
        // An unknown tag leaves category at its previous value.
        switch (tag) {
            case "bbqs":
                category = 1;
                break;
            case "bblr":
                category = 2;
                break;
            case "bbkc":
                category = 4;
                break;
            case "bbzz":
                category = 13;
                break;
        }
    }

    private void showFragment(String tag, String title) {
        // A denied tag shows a tip and returns before category or any fragment is touched.
        if (!permissions.get(tag)) {
            DialogUtils.showTip(this, "你未被授权执行该动作");
            return;
        }
        setCategoryFromTag(tag);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Every fragment the manager already holds gets tx.hide before the target is picked or
        // created.
        if (!StringUtils.isEmpty(fragments)) {
            for (Fragment f : fragments) {
                tx.hide(f);
            }
        }
        // Fragments are registered under the title text, not the menu tag, so the lookup uses
        // title; a hit is only shown again and keeps its state.
        currentFragment = getSupportFragmentManager().findFragmentByTag(title);
        if (currentFragment == null) {
            switch(tag) {
                case "bbqs":
                case "bblr":
                    // bbqs and bblr share LineGraphFragment and differ only by the mode (1 or 2)
                    // just stored in category.
                    currentFragment = new LineGraphFragment().setMode(category);
                    tx.add(R.id.frame, currentFragment, title);
                    break;
                case "bbkc":
                    currentFragment = new ReportListFragment().setMode(category);
                    tx.add(R.id.frame, currentFragment, title);
                    break;
                case "bbzz":
                    currentFragment = new LedgerFragment();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("leger",true);
                    currentFragment.setArguments(arguments);
                    tx.add(R.id.frame, currentFragment, title);
                    break;
            }
        } else {
            tx.show(currentFragment);
        }
        // The hides and the show or add go into one commit, so after it only the target fragment
        // is visible.
        tx.commit();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Pair2<String, String, String> menuItem = adapter.getItem(position);
        // A null item or a denied tag shows the tip and leaves title, highlight and fragment
        // unchanged.
        if (menuItem != null && permissions.get(menuItem.getFirst())) {
            setTitleText(menuItem.getSecond());
            adapter.setHighlightIndex(position);
            adapter.notifyDataSetChanged();
            // The fragment is tagged with titleText as read after setTitleText, so reopening the
            // same entry finds it by that title.
            showFragment(menuItem.getFirst(), titleText);
        } else {
            DialogUtils.showTip(this, "未被授权执行该动作");
        }
    }

    private void applyPermissions(ListView listView, ConfigLoader.PermissionMap permissions) {
        this.permissions = permissions;
        List<Pair2<String, String, String>> list = adapter.getItems();
        // Opens the first entry whose tag is permitted: with bblr denied and bbkc allowed, index 1
        // is highlighted and ReportListFragment shown; if none is permitted, nothing opens.
        for (int i = 0; i < list.size(); i++) {
            if (!this.permissions.get(list.get(i).getFirst())) {
                continue;
            }
            setTitleText(list.get(i).getSecond());
            adapter.setHighlightIndex(i);
            adapter.notifyDataSetChanged();
            showFragment(list.get(i).getFirst(), titleText);
            break;
        }
        // The click listener is installed only here, so taps on the menu do nothing until the
        // permission map has loaded.
        listView.setOnItemClickListener((parent, view, position, id)
                -> onItemClick(parent, view, position, id));
    }

    /**
     * Body of the Kotlin search callback: the cast holds because showFilterDialog is reached only
     * for category 13, where currentFragment is a LedgerFragment; it forwards the same Bundle,
     * then closes the dialog.
     */
    private Unit applyFilter(Bundle arguments, ChildFragmentDialog dialog) {
        ((LedgerFragment) currentFragment).applyFilter(arguments);
        dialog.dismiss();
        return Unit.INSTANCE;
    }

    private void showFilterDialog() {
        // The intent's extras Bundle serves both as the filter form's arguments and as what
        // applyFilter later hands to the ledger.
        Bundle arguments = getIntent().getExtras();
        FilterFragment fragment = new FilterFragment();
        ChildFragmentDialog dialog = new ChildFragmentDialog(fragment);
        fragment.onSearchCallback = () -> applyFilter(arguments, dialog);
        fragment.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "filter");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = true;
        titleClickable = false;
        moreIconRes = R.drawable.stock_capital_occupy_list;
        ListView listView = findViewById(R.id.listView);
        adapter = new BaseListAdapter<Pair2<String, String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.report_llist_item;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                Pair2<String, String, String> menuItem = getItem(position);
                if(menuItem == null) {
                    return;
                }
                ImageView imageView = (ImageView) holder.findView(R.id.imageView);
                LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
                TextView textView = (TextView) holder.findView(R.id.comp);

                // Highlighted row: light grey background, black text and the icon named third
                // value plus _selected, e.g. daily_in_selected; getIdentifier gives 0 when no such
                // drawable exists, so the res > 0 check keeps the current image.
                if(position == getHighlightIndex()) {
                    layout.setBackgroundColor(0xFFEEEEEE);
                    textView.setTextColor(Color.BLACK);
                    int res = Report.this.getResources().getIdentifier(menuItem.getThird() + "_selected", "drawable", Report.this.getPackageName());
                    if(res > 0) {
                        imageView.setImageResource(res);
                    }
                } else {
                    // Every other row gets a blue background, white text and the icon under its
                    // plain name.
                    layout.setBackgroundColor(0xFF1EA1FD);
                    textView.setTextColor(Color.WHITE);
                    int res = Report.this.getResources().getIdentifier(menuItem.getThird(), "drawable", Report.this.getPackageName());
                    if(res > 0) {
                        imageView.setImageResource(res);
                    }
                }
                textView.setText(menuItem.getSecond());
            }
        };
        List<Pair2<String, String, String>> list = new ArrayList<>();
        String[] title = getResources().getStringArray(R.array.report_names);
        // Tags and icon names are matched to titles by index, so the order of report_names decides
        // each entry's tag and icon; title[0] gets bblr and daily_money.
        String[] titleId = {"bblr","bbkc", "bbqs","bbzz"};
        String[] logos = {"daily_money", "daily_in", "daily_pay", "daily_sales", "daily_purchase"};
        for (int i = 0; i < title.length; i++) {
            list.add(new Pair2<>(titleId[i], title[i], logos[i]));
        }
        // Removing index 2 before index 0 keeps index 0 pointing at its original entry; with four
        // titles this drops bbqs and bblr, leaving bbkc and bbzz.
        if(BuildFlags.isStaging()) {
            list.remove(2);
            list.remove(0);
        }
        adapter.setItems(list);
        listView.setAdapter(adapter);

       if(permissions == null) {
           new ConfigLoader(this, "model").loadWithCallback(permissions -> applyPermissions(listView, permissions));
       }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_report);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // Acts by category: for 1 and 2 the graph fragment switches its animation, for 4 the list
        // fragment opens its own filter, and for 13 the ledger filter dialog opens; 0 does
        // nothing.
        switch (category) {
            case 1:
            case 2:
                ((LineGraphFragment) currentFragment).animateSwitch();
                break;
            case 4:
                ((ReportListFragment) currentFragment).onFilterClick();
                break;
            case 13:
                showFilterDialog();
                break;
        }
    }

    /**
     * Filter form shown inside ChildFragmentDialog for the ledger; showFilterDialog sets
     * onSearchCallback before the dialog is shown.
     */
    public static class FilterFragment extends BillFilterFragment4 {
        Function0<Unit> onSearchCallback;
        @Override
        public void onClick(View v) {
            // The search button runs the activity's callback instead of the base handler, after
            // the focused field commits its value (as the base does). Other views keep the base
            // behaviour.
            if (v.getId() == R.id.search) {
                clearSearchFocus();
                if (onSearchCallback != null) {
                    onSearchCallback.invoke();
                }
            } else {
                super.onClick(v);
            }
        }

        @Override
        public List<BillShownItem> getShowItems() {
            // Restricts the form to two fields: a date using a custom view and a customer-name
            // text input.
            return new ArrayList<>(Arrays.asList(
                    new BillShownItem("日期","日期", "日期", ViewType.Custom.toFlag(), "", "", ""),
                    new BillShownItem("客户名称","客户名称", "客户名称", ViewType.InputText.plus(ShowType.NORMAL_TEXT), "", "", "")
                            )
            );
        }
    }
}
