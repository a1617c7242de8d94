package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import loader.DataLoader;
import views.XListView;

/**
 * The searchable list screen with a drawer tree menu under the name its subclasses extend: it is
 * MenuSearchActivity (renames.md 1: its subclasses override exactly MenuSearchActivity's hooks),
 * plus the members they reach under other names: the list as listView, the screen's loader as
 * reportService and dataLoader, and initView as the Kotlin screens' name of loadData.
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
    }

    /** Builds the list once the flags are applied (MenuSearchActivity calls it from onPostCreate). */
    @Override
    protected void loadData() {
        initView();
    }

    protected void initView() {
    }
}
