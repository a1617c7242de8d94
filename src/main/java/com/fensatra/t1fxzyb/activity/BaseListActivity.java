package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fensatra.pro.R;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.order.TreeNode;
import app.report.ScanDialogFragment;
import loader.DataLoader;
import views.XListView;

/**
 * A searchable list screen: a search row (with an optional drawer menu button and scan button),
 * a pull-to-refresh / load-more list and a drawer holding a tree menu (categories).
 * <p>
 * Subclasses set the flags (pullRefreshEnabled, pullLoadEnabled, drawerEnabled,
 * searchPartVisible …) after super.onCreate; they take effect in onPostCreate, which then builds
 * the menu (drawerEnabled) and calls loadData. Pulling down calls updateRefreshTime, pulling up
 * onRefreshData, the search action validateSearchText, a tap on a row onContentItemSelected and a
 * tap on a menu entry resetSearch.
 */
public abstract class BaseListActivity extends BaseActivity implements View.OnClickListener {

    protected XListView contentList;
    /** The same list as contentList (the name the Kotlin screens use). */
    protected XListView listView;
    protected AutoCompleteTextView searchText;
    protected boolean pullLoadEnabled = false;
    protected boolean pullRefreshEnabled = false;
    protected boolean drawerEnabled = false;
    protected boolean searchPartVisible = true;
    protected DrawerLayout drawerLayout;
    protected ListView menuList;
    /** The adapter of the drawer's tree menu (its rows are treeData flattened). */
    protected BaseListAdapter<TreeNode<Map<String, String>>> menuAdapter;
    protected final TreeNode.TreeRoot<Map<String, String>> treeData = new TreeNode.TreeRoot<>(new HashMap<>());
    /** The screen's loader under the names the list screens use; all are the presenter. */
    protected DataLoader reportService;
    protected DataLoader dataLoader;
    protected DataLoader capture;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportService = dataLoader = capture = presenter;
        drawerLayout = findViewById(R.id.drawerlayout);
        menuList = findViewById(R.id.menulist);
        contentList = findViewById(R.id.containlist);
        listView = contentList;
        searchText = findViewById(R.id.search_text);
        contentList.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                updateRefreshTime();
            }

            @Override
            public void onLoadMore() {
                onRefreshData();
            }
        });
        contentList.setOnItemClickListener((parent, view, position, id) ->
                onContentItemSelected(position - contentList.getHeaderViewsCount()));
        searchText.setOnEditorActionListener(this::onSearchAction);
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
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.scanAction).setOnClickListener(this);
        initView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        contentList.setPullRefreshEnable(pullRefreshEnabled);
        contentList.setPullLoadEnable(pullLoadEnabled);
        findViewById(R.id.searchPartLayout).setVisibility(searchPartVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.menu).setVisibility(drawerEnabled ? View.VISIBLE : View.GONE);
        drawerLayout.setDrawerLockMode(drawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (drawerEnabled) {
            ensureDefaultMenu();
        }
        loadData();
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
            clearFocusAndHideKeyboard();
            validateSearchText();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menu) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        } else if (id == R.id.scanAction) {
            ScanDialogFragment dialog = new ScanDialogFragment();
            dialog.setResultHandler(result -> {
                dialog.dismiss();
                setScannedText(result.getText().trim());
                return false;
            });
            dialog.show(getSupportFragmentManager(), "scanner");
        }
    }

    public void setSearchHint(String hint) {
        searchText.setHint(hint);
    }

    /** Builds the rows of the list; called once from onPostCreate. */
    protected void loadData() {
    }

    /** Pull-up: load the next page. */
    protected void onRefreshData() {
    }

    /** Pull-down: the subclass reloads the first page; the list shows the refresh time. */
    protected void updateRefreshTime() {
        contentList.setRefreshTime(new Date());
    }

    /** The search action of the keyboard: the subclass searches for searchText. */
    protected void validateSearchText() {
    }

    protected void onSearchTextChanged() {
    }

    /** Called at the end of onCreate, once the views are bound. */
    protected void initView() {
    }

    /** A row of the list was tapped (position among the adapter's rows). */
    protected void onContentItemSelected(int position) {
    }

    /** The entry at position of the drawer menu was chosen: the drawer closes. */
    protected void resetSearch(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /** A menu node is opened for the first time: the subclass loads its children. */
    protected void onMenuSelected(TreeNode<Map<String, String>> node) {
    }

    /**
     * Shows the drawer's tree menu: one root entry "全部" whose children the subclass loads in
     * onMenuSelected; a tap on an entry calls resetSearch with its position.
     */
    protected void ensureDefaultMenu() {
        if (menuAdapter == null) {
            menuAdapter = new BaseListAdapter<TreeNode<Map<String, String>>>(this) {
                @Override
                public int getLayoutResId() {
                    return R.layout.tree_view_item;
                }

                @Override
                public void bindHolder(BaseListAdapter<TreeNode<Map<String, String>>>.ViewHolder holder, int position) {
                    TreeNode<Map<String, String>> node = getItem(position);
                    if (node == null)
                        return;
                    TextView name = holder.findView(R.id.itemName);
                    holder.findView(R.id.checked).setVisibility(View.GONE);
                    String[] columns = getColumns();
                    String text = node.getUserObject().get("商品名称");
                    if (text == null && columns != null && columns.length > 0)
                        text = node.getUserObject().get(columns[0]);
                    name.setText(text);
                    name.setOnClickListener(v -> onMenuEntryClick(node, position));
                }
            };
            Map<String, String> all = new HashMap<>();
            all.put("商品名称", "全部");
            TreeNode<Map<String, String>> top = new TreeNode<>(all);
            treeData.setChildren(Collections.singletonList(top));
            menuAdapter.setItems(treeData.getNodes());
            treeData.setModel(menuAdapter::notifyDataSetChanged);
            menuList.setAdapter(menuAdapter);
            top.setExpanded(true);
        }
        List<TreeNode<Map<String, String>>> children = treeData.getChildren();
        if (children != null && !children.isEmpty() && children.get(0).getChildren() == null) {
            onMenuSelected(children.get(0));
        }
    }

    private void onMenuEntryClick(TreeNode<Map<String, String>> node, int position) {
        if (node.getChildren() == null) {
            onMenuSelected(node);
        }
        node.setExpanded(!node.isExpanded());
        resetSearch(position);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
        super.onDataLoaded(data, fields, isEmpty);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    public void onError(String message, Exception cause) {
        super.onError(message, cause);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }
}
