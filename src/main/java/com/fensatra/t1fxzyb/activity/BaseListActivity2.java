package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.fensatra.pro.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.DialogUtils;
import loader.DataLoader;
import views.XListView;

/**
 * A simple report list: a toolbar (title, filter button, help button) over a pull-to-refresh /
 * load-more list. The subclasses bind their adapter to the list and load the pages themselves.
 * <p>
 * The flags are set by the subclasses after super.onCreate and take effect in onPostCreate. The
 * screens name the same hooks and fields in several ways, so each name is kept:
 * <ul>
 * <li>binding the adapter (once, in onPostCreate): bindAdapter, bindList, setupList,
 * setupListView, initListView, onActionButtonClick;</li>
 * <li>pull-down (first page again): onReset; pull-up (next page): onRefresh, onReload, reload,
 * onLoadMore, onButtonClick; autoLoad turns pull-up on (the screen loads its first page itself);</li>
 * <li>the column names of a result: onSearchResultsStored, onHeadersReady, onHeadersLoaded,
 * onColumnsChanged, onPermissionsResult;</li>
 * <li>a message instead of rows (empty result, error): onEmpty;</li>
 * <li>the filter button: onFilterClick, then showFilterDialog;</li>
 * <li>title: titleText, else title, pageTitle, reportTitle, subtitle; help text shown by the
 * toolbar's more button: helpText, tipText, description.</li>
 * </ul>
 */
public abstract class BaseListActivity2 extends BaseActivity {

    protected XListView listView;
    /** The same list as listView, under the names some screens use. */
    protected XListView contentList;
    protected XListView recyclerView;
    /** The screen's loader (the presenter) under the names the report lists use. */
    protected DataLoader reportService;
    protected DataLoader listLoader;

    protected String filterText = "";
    /** The bill type of the list (intent extra "ordertypeid"). */
    protected int orderTypeId;
    protected int queryType;
    protected int type;
    protected int listType;
    protected int statusFilter;
    protected int filterType;

    protected String title, pageTitle, reportTitle, subtitle;
    protected String helpText, tipText, description;

    protected boolean pullRefreshEnabled = true;
    protected boolean refreshEnabled = true;
    protected boolean pullLoadEnabled = true;
    protected boolean pagingEnabled = false;
    protected boolean loadMoreEnabled = false;
    protected boolean showExtraButtons = false;
    protected boolean autoLoad = false;
    protected boolean hasFilter = false;
    protected boolean enableSearch = false;
    protected boolean showFilter = true;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_base_list2);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportService = listLoader = presenter;
        orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        listView = contentList = recyclerView = findViewById(R.id.listView);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                onReset();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (TextUtils.isEmpty(titleText)) {
            titleText = firstText(title, pageTitle, reportTitle, subtitle);
        }
        showFilterButton = (showFilterButton || hasFilter || enableSearch) && showFilter;
        super.onPostCreate(savedInstanceState);
        listView.setPullRefreshEnable(pullRefreshEnabled && refreshEnabled);
        listView.setPullLoadEnable(pullLoadEnabled || pagingEnabled || loadMoreEnabled || showExtraButtons || autoLoad);
        bindAdapter();
        bindList();
        setupList();
        setupListView();
        initListView();
        onActionButtonClick();
    }

    private static String firstText(String... texts) {
        for (String text : texts) {
            if (!TextUtils.isEmpty(text))
                return text;
        }
        return "";
    }

    private void loadNextPage() {
        onRefresh();
        onReload();
        reload();
        onLoadMore();
        onButtonClick();
    }

    protected void bindAdapter() {
    }

    protected void bindList() {
    }

    protected void setupList() {
    }

    protected void setupListView() {
    }

    protected void initListView() {
    }

    protected void onActionButtonClick() {
    }

    /** Pull-down: the first page again. */
    protected void onReset() {
    }

    /** Pull-up: the next page. */
    protected void onRefresh() {
    }

    protected void onReload() {
    }

    protected void reload() {
    }

    protected void onLoadMore() {
    }

    protected void onButtonClick() {
    }

    protected void showFilterDialog() {
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        showFilterDialog();
    }

    /** The more button shows the screen's help text, when it has one. */
    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        String help = firstText(helpText, tipText, description);
        if (!help.isEmpty()) {
            DialogUtils.showMessage(this, help);
        }
    }

    @Override
    protected void onSearchResultsStored(String[] fields) {
        super.onSearchResultsStored(fields);
        onHeadersReady(fields);
        onHeadersLoaded(fields);
        onColumnsChanged(fields);
        onPermissionsResult(fields);
    }

    public void onHeadersReady(String[] headers) {
    }

    public void onHeadersLoaded(String[] headers) {
    }

    public void onColumnsChanged(String[] columns) {
    }

    public void onPermissionsResult(String[] columns) {
    }

    /** A message came instead of rows (no rows found, or an error). */
    public void onEmpty(String message) {
    }

    @Override
    public void showMessage(String message) {
        hideLoading();
        stopListLoading();
        onEmpty(message);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
        super.onDataLoaded(data, fields, isEmpty);
        stopListLoading();
        listView.setRefreshTime(new Date());
    }

    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        stopListLoading();
    }

    private void stopListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
