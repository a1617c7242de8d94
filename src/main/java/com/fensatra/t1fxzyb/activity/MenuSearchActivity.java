/*
 * Base screen that shows a pull-to-refresh result list with a search box, an optional side drawer
 * holding an expandable tree menu, and a scan dialog whose result fills the search text. onCreate
 * looks up the views and wires the listeners and the menu adapter. onPostCreate then reads the
 * subclass flags (drawerEnabled, searchPartVisible, pullLoadEnabled, pullRefreshEnabled) and calls
 * loadData, so subclasses must set those flags before onPostCreate runs. The loading callbacks set
 * the list footer text and stop the list's refresh and load-more indicators. Subclasses supply
 * loadData and may override onMenuSelected, onContentItemSelected and onRefreshData.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import app.order.TreeNode;

import app.report.ScanDialogFragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fensatra.pro.R;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import scan.ScanResult;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.DialogUtils;

import app.util.StringUtils;

import app.decor.XListFooter;

import app.decor.XListHeader;

import views.XListView;

import databinding.ActivityBinding;

public abstract class MenuSearchActivity extends BaseActivity implements View.OnClickListener {

    protected XListView contentList;
    protected AutoCompleteTextView searchText;
    protected BaseListAdapter<TreeNode<Map<String, String>>> menuAdapter;
    protected TreeNode.TreeRoot<Map<String, String>> treeData;
    /**
     * The two pull flags are read only once, in onPostCreate, so later changes are not applied to
     * the list.
     */
    protected boolean pullLoadEnabled = true;
    protected boolean searchPartVisible = true;
    protected boolean pullRefreshEnabled = true;
    /**
     * When false, the drawer is locked closed, the menu button gets no click listener, and the
     * back handlers skip the drawer check.
     */
    protected boolean drawerEnabled = false;
    protected ActivityBinding binding;
    private ListView menuList;
    private DrawerLayout drawerLayout;
    private ScanDialogFragment scanDialog;
    private ImageButton menuButton;

    /**
     * The trimmed scan text goes to setScannedText, then the scanner restarts so the next code can
     * be read.
     */
    private boolean onScanResult(ScanResult result) {
        setScannedText(result.getText().trim());
        scanDialog.restartScan();
        return false;
    }

    /**
     * A footer tap reloads through onRefreshData, and a header tap only stamps the refresh time. A
     * row tap is shifted by the header count so subclasses get a zero-based data index: with one
     * header, tapping position 3 gives index 2.
     */
    private void onContentItemClick(AdapterView<?> parent, View tappedView, int position, long id) {
        if (tappedView instanceof XListFooter) {
            this.onRefreshData();
        } else if (tappedView instanceof XListHeader) {
            updateRefreshTime();
        } else {
            this.onContentItemSelected(position - contentList.getHeaderViewsCount());
        }
    }

    /**
     * Only the IME search action validates the text, and returning false leaves the editor's
     * default handling in place.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            validateSearchText();
        }
        return false;
    }

    private void onMenuItemClick(AdapterView<?> parent, View tappedView, int position, long id) {
        this.resetSearch(position);
    }

    /**
     * Called only from onPostCreate when drawerEnabled is set; opening the drawer makes sure the
     * tree has at least a default root entry.
     */
    private void setupDrawer() {
        this.menuList.setOnItemClickListener(this::onMenuItemClick);
        this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ensureDefaultMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The drawer is checked only when enabled; otherwise back behaves as usual.
        if (this.drawerEnabled && this.drawerLayout.isDrawerOpen(this.menuList)) {
            this.drawerLayout.closeDrawer(this.menuList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The menu button toggles the drawer, but it only has this listener when the drawer is
        // enabled.
        if (id == R.id.menu) {
            if (this.drawerLayout.isDrawerOpen(this.menuList)) {
                this.drawerLayout.closeDrawer(this.menuList);
            } else {
                this.drawerLayout.openDrawer(this.menuList);
            }
        } else if (id == R.id.search_text) {
            // Tapping the box clears its hint and restarts the input connection so the keyboard
            // picks up the field again.
            this.searchText.setHint("");
            InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imeManager)
                imeManager.restartInput(this.searchText);
        } else if(id == R.id.scanAction) {
            // showScanDialog creates the dialog lazily; it is shown only when not already added,
            // so the fragment is never added twice.
            this.showScanDialog();
            if(!this.scanDialog.isAdded()) {
                this.scanDialog.show(getSupportFragmentManager(), "scanner");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root starts with an empty map and must exist before the adapter takes its node list
        // below.
        this.treeData = new TreeNode.TreeRoot<>(Collections.emptyMap());
        this.searchText = findViewById(R.id.search_text);
        this.menuList = findViewById(R.id.menulist);
        this.contentList = findViewById(R.id.containlist);
        this.drawerLayout = findViewById(R.id.drawerlayout);
        findViewById(R.id.scanAction).setOnClickListener(this);
        this.menuButton = findViewById(R.id.menu);

        this.contentList.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                onRefreshData();
            }

            @Override
            public void onLoadMore() {
                updateRefreshTime();
            }
        });
        this.contentList.setOnItemClickListener(this::onContentItemClick);
        this.menuAdapter = new BaseListAdapter<TreeNode<Map<String, String>>>(MenuSearchActivity.this) {

            // Indent per tree level, computed once from the first bound arrow as twice its left
            // padding: padding 12 gives 24 per level, so depth 3 gets a left margin of 48, while
            // depth 0 or 1 gets 0.
            int indentWidth = 0;

            // Rotates to 0 when expanded and to 90 when collapsed, over 200 ms.
            private void rotateArrow(TreeNode<Map<String, String>> node, View arrow) {
                arrow.animate()
                        .rotation(node.isExpanded() ? 0 : 90).setInterpolator(new AccelerateInterpolator())
                        .setDuration(200)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The expanded flag flips only when the animation ends. A node
                                // with null children is a leaf and is reported through
                                // onMenuSelected.
                                node.setExpanded(!node.isExpanded());
                                if (null == node.getChildren())
                                    onMenuSelected(node);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // onAnimationEnd also runs after a cancel and does the update.
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            }

            @Override
            public int getLayoutResId() {
                return R.layout.menu_item;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                TreeNode<Map<String, String>> item = this.getItem(position);
                if (item == null) return;
                TextView lbl = (TextView) holder.getView(R.id.itemName);

                ImageView arrow = (ImageView) holder.getView(R.id.icon);
                LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();

                arrow.setImageDrawable(getDrawableCompat(R.drawable.ic_baseline_chevron_right_36));
                // Recycled rows may carry another node's rotation, so it is snapped to 90 for
                // expanded or 0 for collapsed. Clearing the listener stops a listener left by
                // rotateArrow from toggling a node again.
                float expected = item.isExpanded() ? 90 : 0;
                if (arrow.getRotation() != expected) {
                    arrow.animate().rotation(expected).setDuration(1).setListener(null).start();
                }
                if (this.indentWidth <= 0) {
                    this.indentWidth = arrow.getPaddingLeft() * 2;
                }
                arrowParams.leftMargin = this.indentWidth * Math.max(item.getDepth() - 1, 0);
                arrow.setLayoutParams(arrowParams);

                // The label prefers the "名称" entry; otherwise getItemPadding picks the column: 60
                // uses columns[4], 64 uses columns[2], and any other value uses columns[1], so
                // getColumns must hold enough entries.
                if(item.getUserObject().get("名称") != null) {
                    lbl.setText(item.getUserObject().get("名称"));
                } else if(this.getItemPadding() == 60) {
                    lbl.setText(item.getUserObject().get(this.getColumns()[4]));
                } else if(this.getItemPadding() == 64) {
                    lbl.setText(item.getUserObject().get(this.getColumns()[2]));
                } else {
                    lbl.setText(item.getUserObject().get(this.getColumns()[1]));
                }

                // The listener is set again on every bind so it refers to the node now shown in
                // this row.
                arrow.setOnClickListener((v) -> rotateArrow(item, v));
            }
        };

        this.searchText.setOnClickListener(this);
        this.searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchText.setOnEditorActionListener(this::onSearchAction);
        this.searchText.setOnClickListener(this);
        this.treeData.setMultiSelect(true);
        // The adapter shows the root's node list, and the model callback on the next line redraws
        // it whenever the tree changes.
        this.menuAdapter.setItems(this.treeData.getNodes());
        this.treeData.setModel(this.menuAdapter::notifyDataSetChanged);
        this.menuList.setAdapter(this.menuAdapter);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back key-up with the drawer open closes it and consumes the event; in every other case
        // the event goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.drawerEnabled && this.drawerLayout.isDrawerOpen(this.menuList)) {
                this.drawerLayout.closeDrawer(this.menuList);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Scrolls one row up unless the first row is already at the top, and hides the
            // keyboard.
            if (null != this.contentList && this.contentList.getFirstVisiblePosition() > 0)
                this.contentList.smoothScrollToPosition(this.contentList.getFirstVisiblePosition() - 1);
            InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imeManager) {
                imeManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Scrolls one row down and hides the keyboard, like the up key.
            if (null != this.contentList && this.contentList.getLastVisiblePosition() < this.contentList.getCount())
                this.contentList.smoothScrollToPosition(this.contentList.getLastVisiblePosition() + 1);
            InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imeManager) {
                imeManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
            }

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.drawerEnabled) {
            this.menuButton.setVisibility(View.VISIBLE);
            this.menuButton.setOnClickListener(this);
            this.setupDrawer();
        } else {
            // Locking it closed stops swipes from opening a drawer that has no handlers set up.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imeManager) {
            imeManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
        }
        if (!this.searchPartVisible)
            this.findViewById(R.id.searchPartLayout).setVisibility(View.GONE);
        this.contentList.setPullLoadEnable(pullLoadEnabled);
        this.contentList.setPullRefreshEnable(pullRefreshEnabled);
        // Data is loaded last, after the drawer and the pull flags have been applied.
        this.loadData();
    }

    /**
     * Called for the default entry from ensureDefaultMenu and for leaf nodes when their arrow
     * animation ends.
     */
    protected void onMenuSelected(TreeNode<Map<String, String>> menu) {

    }

    protected void onContentItemSelected(int position) {

    }

    /**
     * Called on pull-to-refresh and when the footer is tapped.
     */
    protected void onRefreshData() {

    }

    /**
     * The count leaves out headers and footers. An empty list shows the message in a dialog and
     * sets a "nothing found" footer; otherwise the footer says there is no more. Both paths stop
     * loading.
     */
    @Override
    public void showMessage(String message) {
        // 检查 ListView 内容是否为空
        if (this.contentList.getCount() - this.contentList.getHeaderViewsCount() - this.contentList.getFooterViewsCount() <= 0) {
            // 内容为空，显示对话框
            DialogUtils.showDialog(this, message);
            this.contentList.setFootText("未能查询到需求数据");
        } else {
            this.contentList.setFootText("下面已经没有了");
        }
        this.stopListLoading();
    }

    @Override
    public void showErrorMessage(String message) {
        // The retry footer is set only when the list is empty; tapping the footer then calls
        // onRefreshData.
        super.showErrorMessage(message);
        this.stopListLoading();
        // 检查 ListView 内容是否为空
        if (this.contentList.getCount() - this.contentList.getHeaderViewsCount() - this.contentList.getFooterViewsCount() <= 0) {
            this.contentList.setFootText("点击重试");
        }
    }

    /**
     * Called once, at the end of onPostCreate.
     */
    protected abstract void loadData();

    @Override
    protected void setupLayout() {
        // The binding's root becomes the content view, so the findViewById lookups in onCreate
        // search this layout.
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Loading stops after the parent has stored the results.
     */
    @Override
    public void onSearchResultsStored(String[] columns) {
        super.onSearchResultsStored(columns);
        this.stopListLoading();
    }

    /**
     * Creates the dialog on first use and sets its result handler. If the dialog is already
     * attached, only scanning restarts.
     */
    protected void showScanDialog() {
        if(null == this.scanDialog) {
            this.scanDialog = new ScanDialogFragment();
            this.scanDialog.setResultHandler(this::onScanResult);
        }
        if(this.scanDialog.isAdded()) {
            this.scanDialog.restartScan();
        }
    }

    /**
     * Runs when StringUtils.isEmpty reports the root's children empty or when the first child is
     * null. It installs one expanded "全部" node and reports it through onMenuSelected; a filled
     * tree is left untouched.
     */
    protected void ensureDefaultMenu() {
        if (StringUtils.isEmpty(this.treeData.getChildren()) || this.treeData.getChildren().get(0) == null) {
            TreeNode<Map<String, String>> defaultTreeNode = new TreeNode<>(MapsKt.mapOf(new Pair<>("名称", "全部")));
            this.treeData.setChildren(Collections.singletonList(defaultTreeNode));
            defaultTreeNode.setExpanded(true);
            this.onMenuSelected(this.treeData.getChildren().get(0));
        }
    }

    /**
     * Closes the drawer, clears focus and text from the search box, and moves focus to the list.
     * The keyboard is then hidden through the search box's window token.
     */
    protected void resetSearch(int position) {
        this.drawerLayout.closeDrawer(this.menuList);
        if (null != this.searchText.findFocus())
            this.searchText.findFocus().clearFocus();
        this.searchText.setText("");
        this.contentList.setFocusable(true);
        this.contentList.setFocusableInTouchMode(true);
        this.contentList.requestFocus();

        // 关闭输入法
        InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imeManager) {
            imeManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
        }
    }

    /**
     * The list is given the current time as its refresh time.
     */
    protected void updateRefreshTime() {
        this.contentList.setRefreshTime(new Date());
    }

    /**
     * Both indicators are stopped, so any callback can end whichever loading mode is running.
     */
    public void stopListLoading() {
        this.contentList.stopRefresh();
        this.contentList.stopLoadMore();
    }

    /**
     * Stops at the first character with code 0x27 and shows a dialog that names it. Text with no
     * such character passes without any dialog, and no search starts here.
     */
    protected void validateSearchText() {
        for (char keyChar : this.searchText.getText().toString().toCharArray()) {
            if (keyChar == 0x27) {
                DialogUtils.showDialog(this, "非法的录入字符\"" + keyChar + "\"");
                return;
            }
        }
    }

    public void setSearchHint(final String hint) {
        this.searchText.setHint(hint);
    }

    /**
     * The first page leaves the footer unchanged. On later pages, fewer than 20 rows means the end
     * was reached: 12 rows sets the "no more" footer, while 20 or more invites loading more.
     * Loading stops either way.
     */
    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isFirstPage) {
        super.onDataLoaded(data, columns, isFirstPage);
        if (!isFirstPage)
            if (data.size() < 20)
                this.contentList.setFootText("下面已经没有了");
            else
                this.contentList.setFootText("点击或上拉加载更多");
        this.stopListLoading();
    }
}
