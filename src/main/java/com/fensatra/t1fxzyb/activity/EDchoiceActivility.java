/*
 * Lets the user pick one record from a paged server list whose query is chosen by the "callno"
 * extra, then hands the picked row back to the caller. onCreate sets the base screen's switches,
 * and loadData builds the row adapter and asks for page one. fetchPage packs callNo plus paging,
 * filter and user values in an order that differs per call number. Picking a menu node loads its
 * children through a second loader and records their column keys, which resetSearch then uses to
 * read the filter id before refetching.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.api.LoaderFactory;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import loader.DataCallback;
import loader.DataLoader;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EDchoiceActivility extends BaseListActivity {

    private DataLoader loader;
    private BaseListAdapter<Map<String, String>> adapter;

    /**
     * Search text sent with each request; empty until a search is submitted, and cleared again
     * when a menu node is chosen.
     */
    private String keyword = "";
    private int callNo = 0;
    private int orderTypeId;
    /**
     * listOffset and pageFlag are sent in the default request layout; every assignment to them in
     * this class resets them to these start values.
     */
    private int listOffset = 0;
    /**
     * Id of the menu node the list is filtered by, 0 until one is chosen; resetSearch sets it from
     * the node's column at index 2, or index 0 for call 64.
     */
    private int selectedId = 0;
    private int pageFlag = 1;
    /**
     * pageNo is 1-based in fetchPage, while the child loads in onMenuSelected send 0 in the same
     * slot.
     */
    private int pageSize = 20;
    private int pageNo = 1;

    /**
     * Column names from the last child-node load. resetSearch indexes them, so onMenuSelected must
     * have filled them first, with at least three entries unless callNo is 64.
     */
    private String[] columnKeys;

    /**
     * The list always starts with callNo, and the order after it depends on callNo, so a new call
     * number needs its own case or must fit the default layout.
     */
    private void fetchPage() {
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        switch (callNo) {
            // Call 98 filters by the order type read in onCreate and sends no keyword, matching
            // its hidden search bar.
            case 98: {
                params.add(pageSize);
                params.add(pageNo);
                params.add(orderTypeId);
                params.add(BaseApplication.getUserID());
                break;
            }
            case 113: { //货位
                // Stock and goods ids come from the intent with default 0, isStop defaults to 1,
                // and a constant 1 precedes the user id.
                params.add(pageSize);
                params.add(pageNo);
                params.add(getIntent().getIntExtra("stockid",0));
                params.add(getIntent().getIntExtra("goodsid",0));
                params.add(keyword);
                params.add(getIntent().getIntExtra("isStop",1));
                params.add(1);
                params.add(BaseApplication.getUserID());
                break;
            }
            // Call 196 filters by selectedId and sends 0 in the slot where onMenuSelected sends 1.
            case 196: {
                params.add(pageSize);
                params.add(pageNo);
                params.add(selectedId);
                params.add(keyword);
                params.add(0);
                params.add(BaseApplication.getUserID());
                break;
            }
            default: {
                // Default layout: keyword, selectedId and listOffset (swapped for call 64),
                // pageFlag, user id, page size and page number, then per-call extras.
                params.add(keyword);

                // Example: with selectedId 7 and listOffset 0, call 64 sends [64, keyword, 7, 0,
                // ...] and any other call sends [n, keyword, 0, 7, ...].
                if (callNo == 64) {
                    params.add(selectedId);
                    params.add(listOffset);
                } else {
                    params.add(listOffset);
                    params.add(selectedId);
                }

                params.add(pageFlag);
                params.add(BaseApplication.getUserID());
                params.add(pageSize);
                params.add(pageNo);

                // Call 63 adds the haspermiss flag as 1 or 0 before includestop, call 65 adds
                // ss_ID after it, and call 62 appends three more ints.
                if (callNo == 63)
                    params.add(getIntent().getBooleanExtra("haspermiss", false) ? 1 : 0);

                params.add(getIntent().getIntExtra("includestop", 1));

                if (callNo == 65)
                    params.add(getIntent().getIntExtra("ss_ID", 0));

                if (callNo == 62) {
                    params.add(getIntent().getIntExtra("ordertypeid", 0));
                    params.add(getIntent().getIntExtra("inorout", 1));
                    params.add(getIntent().getIntExtra("userAuth", 1));
                }

                break;
            }
        }
        dataLoader.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        titleText = bundle.getString("title", "");
        // callno is read with no default, so a missing extra gives 0 and the default request
        // layout.
        callNo = bundle.getInt("callno");

        // Call 98 hides both search and drawer, and call 113 keeps search but has no drawer.
        if (callNo == 98) {
            searchPartVisible = false;
            drawerEnabled = false;
            orderTypeId = bundle.getInt("ordertypeid", 1);
        } else {
            searchPartVisible = true;
            drawerEnabled = callNo != 113;
        }

        showFilterButton = false;
        titleClickable = false;
        showMoreButton = false;
        pullLoadEnabled = true;
        pullRefreshEnabled = false;
        // This loader serves only the child loads in onMenuSelected; the main list goes through
        // dataLoader in fetchPage.
        loader = LoaderFactory.createLoader(this, 1);
        setSearchHint("输入名称查询");
    }

    @Override
    public void showMessage(String msg) {
        super.showMessage(msg);

        // pageFlag goes back to 1. With no rows shown the message opens a dialog; otherwise only
        // the list footer text changes.
        pageFlag = 1;

        if (adapter.getCount() <= 0) {
            DialogUtils.showDialog(this, msg);
        } else {
            contentList.setFootText("下面已经没有了");
        }
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        super.onSearchResultsStored(columns);

        // Keeps the adapter's column names in step with the latest result, because bindHolder and
        // onContentItemSelected index into them.
        adapter.setColumns(columns);
    }

    /**
     * Loads the chosen node's children with the second loader and attaches them as TreeNodes. The
     * success callback also stores the column names in columnKeys and the menu adapter, which
     * resetSearch later reads.
     */
    @Override
    protected void onMenuSelected(final TreeNode<Map<String, String>> node) {
        super.onMenuSelected(node);

        DataCallback callback = new DataCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> items, String[] columns, boolean hasMore) {
                columnKeys = columns;
                menuAdapter.setColumns(columns);

                List<TreeNode<Map<String, String>>> nodes = new ArrayList<>();

                for (Map<String, String> item : items)
                    nodes.add(new TreeNode<>(item));

                node.setChildren(nodes);
            }

            @Override
            public void onFailure(String msg, Exception exception) {
                if (exception != null) exception.printStackTrace();
                DialogUtils.showDialog(EDchoiceActivility.this, msg);
            }
        };

        List<Object> params = new ArrayList<>();
        params.add(callNo);

        switch (callNo) {
            // Child requests send 0 as the page number; for call 98 the keyword goes last.
            case 98: {
                params.add(pageSize);
                params.add(0);
                params.add(orderTypeId);
                params.add(BaseApplication.getUserID());
                params.add(keyword);
                break;
            }
            case 196: {
                params.add(pageSize);
                params.add(0);
                // Call 196 reads the node's id from the lowercase s_id key, unlike the default
                // branch.
                params.add(AppUtils.toInt(node.getUserObject().get("s_id")));
                params.add(keyword);
                params.add(1);
                params.add(BaseApplication.getUserID());
                break;
            }
            default: {
                // The default child request sends an empty keyword and the constant 2 in the
                // listOffset slot, with the node's id beside it in the same swapped order as
                // fetchPage.
                params.add("");

                // Calls 62 and 63 read their own id columns, and every other call reads s_ID.
                String key =
                        callNo == 62 ?
                                "仓库ID" :
                                callNo == 63 ?
                                        "职员ID" :
                                        "s_ID";

                if (callNo == 64) {
                    params.add(AppUtils.toInt(node.getUserObject().get(key)));
                    params.add(2);
                } else {
                    params.add(2);
                    params.add(AppUtils.toInt(node.getUserObject().get(key)));
                }

                // 0 fills the pageFlag slot; call 63 gets a fixed 0 in place of the haspermiss
                // flag, and no 62 or 65 extras are sent.
                params.add(0);
                params.add(BaseApplication.getUserID());
                params.add(pageSize);
                params.add(0);

                if (callNo == 63)
                    params.add(0);

                params.add(getIntent().getIntExtra("includestop", 1));

                break;
            }
        }

        loader.load(callback, params);
    }

    /**
     * Returns the tapped row: each adapter column becomes a string extra under its own name, and
     * callNo is the result code so the caller can tell which picker answered. A null row is
     * ignored.
     */
    @Override
    protected void onContentItemSelected(int selectedItem) {
        super.onContentItemSelected(selectedItem);

        Map<String, String> item = adapter.getItem(selectedItem);

        if (item == null) return;

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        for (String key : adapter.getColumns())
            bundle.putString(key, item.get(key));

        intent.putExtras(bundle);
        setResult(callNo, intent);
        finish();
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();

        fetchPage();
    }

    /**
     * Switches the list to the menu node at selectedItem: clears keyword, paging and rows, takes
     * the node's id, then fetches page 1.
     */
    @Override
    protected void resetSearch(int selectedItem) {
        super.resetSearch(selectedItem);

        TreeNode<Map<String, String>> node = menuAdapter.getItem(selectedItem);

        if (node == null) return;

        keyword = "";
        pageNo = 1;
        listOffset = 0;
        pageFlag = 1;
        adapter.clear();

        // The id sits in column 2 for every call except 64, where it is column 0.
        if (callNo != 64)
            selectedId = AppUtils.toInt(node.getUserObject().get(columnKeys[2]));
        else
            selectedId = AppUtils.toInt(node.getUserObject().get(columnKeys[0])); // 第一个

        fetchPage();
    }

    @Override
    protected void validateSearchText() {
        super.validateSearchText();

        // A new search empties the list and restarts at page 1 but keeps selectedId, so the search
        // stays inside the chosen node.
        adapter.clear();
        pageNo = 1;
        keyword = searchText.getText().toString();
        fetchPage();
    }

    @Override
    public void loadData() {

        // setItemPadding is given callNo itself; call 98 has no drawer and skips it.
        if (callNo != 98)
            menuAdapter.setItemPadding(callNo);

        contentList.setPadding(0, 0, 0, 0);

        // Each row shows two or three label:value lines, and which columns are used depends on
        // callNo.
        adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {

                Map<String, String> item = getItem(position);

                if (item == null) return;

                TextView nameView = holder.findView(R.id.name);
                TextView numberView = holder.findView(R.id.number);
                TextView notesView = holder.findView(R.id.notes);

                switch (callNo) {
                    // Call 64 indexes columns 1, 2 and 4, so its result needs at least five
                    // columns; call 98 uses columns 1 and 2.
                    case 64: {
                        notesView.setVisibility(View.VISIBLE);
                        numberView.setText(StringUtils.join(getColumns()[1], ":", item.get(getColumns()[1])));
                        notesView.setText(StringUtils.join(getColumns()[2], ":", item.get(getColumns()[2])));
                        nameView.setText(StringUtils.join(getColumns()[4], ":", item.get(getColumns()[4])));
                        break;
                    }
                    case 98: {
                        numberView.setText(StringUtils.join(getColumns()[1], ":", item.get(getColumns()[1])));
                        nameView.setText(StringUtils.join(getColumns()[2], ":", item.get(getColumns()[2])));
                        break;
                    }
                    // Calls 75, 113 and 196 look up fixed column names instead of positions.
                    case 75: {
                        numberView.setText(StringUtils.join("账户编码", ':', item.get("账户编码")));
                        nameView.setText(StringUtils.join("账户名称", ':', item.get("账户名称")));
                        break;
                    }
                    case 113: {
                        numberView.setText(StringUtils.join("货位编码", ':', item.get("货位编码")));
                        nameView.setText(StringUtils.join("货位名称", ':', item.get("货位名称")));
                        break;
                    }
                    case 196: {
                        numberView.setText(StringUtils.join("编码", ':', item.get("编码")));
                        nameView.setText(StringUtils.join("名称", ':', item.get("名称")));
                        break;
                    }
                    default: {
                        // The default shows columns 0 and 1 under fixed labels.
                        numberView.setText(StringUtils.join("编码", ':', item.get(getColumns()[0])));
                        nameView.setText(StringUtils.join("名称", ':', item.get(getColumns()[1])));
                        break;
                    }
                }


            }
        };

        contentList.setAdapter(adapter);
        // The first page is asked for once the adapter exists: an offline answer can come back at once.
        fetchPage();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> items, String[] columns, boolean hasMore) {
        super.onDataLoaded(items, columns, hasMore);

        // pageNo advances only when items are appended, so the next fetchPage requests the
        // following page.
        if (!hasMore) {
            pageNo++;
            adapter.addAll(items);
        }

        // listOffset and pageFlag return to their start values after every load, whether or not
        // rows were added.
        listOffset = 0;
        pageFlag = 1;
    }

}
