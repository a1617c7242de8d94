package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import loader.DataLoader;
import views.XListView;

/**
 * The searchable list screen with a drawer tree menu under the name its subclasses extend: it is
 * MenuSearchActivity (renames.md 1: its subclasses override exactly MenuSearchActivity's hooks),
 * plus the members they reach under other names: the list as listView, the screen's loader as
 * reportService and dataLoader, an initView hook run before the first load and a hook on search
 * text changes.
 */
public abstract class BaseListActivity extends MenuSearchActivity {

    /** The same list as contentList. */
    protected XListView listView;
    /** The screen's loader (the presenter) under the names the list screens use. */
    protected DataLoader reportService;
    protected DataLoader dataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = contentList;
        reportService = dataLoader = presenter;
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextChanged();
            }
        });
    }

    /** The search text changed (typed, scanned or set). */
    protected void onSearchTextChanged() {
    }

    /** initView runs first, then MenuSearchActivity applies the flags and calls loadData. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        initView();
        super.onPostCreate(savedInstanceState);
    }

    /** Sets up the list and the search field before the first load. */
    protected void initView() {
    }

    /** Starts loading the list (called from onPostCreate); screens that load in onCreate keep it empty. */
    @Override
    protected void loadData() {
    }
}
