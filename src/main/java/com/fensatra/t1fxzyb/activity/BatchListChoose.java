/*
 * Shows paged stock batches of one goods item in one store, lets the user tick batches and set
 * their quantities, and returns the choice to the caller with result code 9. The launch intent
 * supplies the goods, store, menu and order type ids plus an optional goods map. Order type 1002
 * also offers a button that appends new batches. loadBatches builds the positional query from
 * these fields, onDataLoaded appends rows and advances the page, and picking a drawer menu entry
 * reloads from page 1 with a new ssId. Each row keeps its state in its own map under "choice" and
 * "数量", which returnSelectedBatches reads when the check action is tapped.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.order.AppExtensionsKt;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.util.StringUtils;
import loader.DataCallback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品批次选择类
 */
public class BatchListChoose extends BaseListActivity {

    /**
     * Created in loadData. applyPermissions, addNewBatch, resetSearch and returnSelectedBatches
     * all use it, so they must run after loadData.
     */
    private BaseListAdapter<Map<String, String>> adapter;
    private Map<String, String> itemData = new HashMap<>();//当前列表行数据：商品
    /**
     * pageIndex starts at 1. resetSearch sets it back to 1, and only onDataLoaded advances it.
     */
    private int goodsId, storeId, pageIndex = 1;//当前商品id、仓库id、页码
    private final int pageSize = 20;//页面数据量
    private int ssId = 0, orderTypeId = 1;//菜单选中编号，订单类型ID
    /**
     * isNewBatchMode is true only for order type 1002. bindHolder reads allowEditQuantity, so rows
     * bound before the permissions arrive keep the earlier value until they are bound again.
     */
    private boolean isNewBatchMode = false,//是否新增批次
            allowEditQuantity = false;//是否允许修改数量

    private void applyPermissions(ConfigLoader.PermissionMap map) {
        // Costs are shown only when both permissions are granted. Otherwise bindHolder prints
        // "***" for the cost.
        adapter.setSelectionEnabled(map.get("查看金额权限") && map.get("查看成本权限"));
        allowEditQuantity = map.get("允许修改数量");
    }

    /**
     * 查询商品批次
     */
    private void loadBatches() {
        // Parameters are positional and must keep this order. itemData stays empty (unit 0) when
        // the "item" extra is not a ParcelableMap.
        var parameters = new ArrayList<>();
        parameters.add(90);
        parameters.add(goodsId);
        parameters.add(storeId);
        parameters.add(BaseApplication.getServerDate());
        parameters.add(BaseApplication.getUserID());
        parameters.add(pageSize);
        parameters.add(pageIndex);
        parameters.add(AppUtils.toInt(itemData.get("单位ID")));
        parameters.add(ssId);
        parameters.add(orderTypeId);

        reportService.requestBatches(this, parameters);
    }

    /**
     * 打开商品描述
     */
    private void openGoodsDescription(View v) {
        // Opens the description of the current goods by id. The title gets this click listener
        // only when a goods map was passed.
        var intent = new Intent(this, GoodsDescription.class);
        intent.putExtra("goodsid", goodsId);
        startActivity(intent);
    }

    /**
     * 添加批次对象
     *
     * @param item 添加的item
     */
    private void addNewBatch(Map item) {
        if (item == null) return;
        // Marks the row as newly created and appends it at the end of the list. A null result adds
        // nothing.
        item.put("new", "1");
        adapter.add(item);
    }

    /**
     * 显示新增批次的对话框
     */
    private void showAddBatchDialog(View v) {
        var unit = itemData.get("保质期单位");
        // Defaults the shelf-life unit to days, so the dialog's prefilled text (shelf life plus
        // unit) has a unit.
        if (StringUtils.isEmpty(unit)) unit = "天";
        DialogUtils.showInputDialog(this, "", "", "", "",
                itemData.get("保质期") + unit, itemData, this::addNewBatch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //变量定义
        searchPartVisible = false;//是否显示搜索视图
        showFilterButton = false;//显示过滤按钮
        pullLoadEnabled = true;//是否开启上拉加载
        pullRefreshEnabled = false;//是否开启下拉刷新
        showMoreButton = true;
        drawerEnabled = true;//是否开启菜单
        moreIconRes = R.drawable.ic_baseline_check_32_white;

        // Missing extras fall back to id 0 and order type 1.
        goodsId = getIntent().getIntExtra("goodsid", 0);
        storeId = getIntent().getIntExtra("storeid", 0);
        ssId = getIntent().getIntExtra("ss_ID", 0);
        orderTypeId = getIntent().getIntExtra("ordertypeid", 1);
        isNewBatchMode = orderTypeId == 1002;//是否新增批次
        // Any other Parcelable type, or no item extra, leaves itemData empty and keeps the generic
        // title.
        Parcelable item = getIntent().getParcelableExtra("item");

        if (item instanceof ParcelableMap) {
            //设置标题
            itemData = ((ParcelableMap) item).toMap();
            titleText = itemData.get("名称") + "批次选择";
            findViewById(R.id.title).setOnClickListener(this::openGoodsDescription);
        } else {
            titleText = "批次选择";
        }

        // Runs after all extras are read, because the query uses goodsId, storeId, ssId,
        // orderTypeId and the unit from itemData.
        loadBatches();
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // The selection is set as the result before finish, so the caller receives it.
        returnSelectedBatches();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Backing out returns result code 9 with no selection. Order type 1002 is the exception
        // and gets an empty list. The extras are also kept in StringUtils.lastExtras, which
        // returnSelectedBatches clears.
        var intent = new Intent();
        //如果是新增批次选择则返回空
        if (getIntent().getIntExtra("ordertypeid", 1) == 1002)
            intent.putExtra("selectedList", new ParcelableList(new ArrayList()));
        //批次选择返回ID
        intent.putExtra("id", 9);
        setResult(9, intent);
        //存储返回值
        StringUtils.lastExtras = intent.getExtras();
        super.onBackPressed();
    }

    @Override
    protected void onMenuSelected(TreeNode<Map<String, String>> node) {
        super.onMenuSelected(node);
        menuAdapter.setItemPadding(113);

        // Loads the children of the selected node: each returned row becomes a TreeNode child, and
        // the returned column names become the menu headers. On failure, a dialog shows the error
        // id.
        reportService.queryBatches(new DataCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> data, String[] columns, boolean hasNext) {
                //显示列标题
                menuAdapter.setColumns(columns);
                //填充内容
                var treeNodes = new ArrayList<TreeNode<Map<String, String>>>();

                for (var map : data) {
                    treeNodes.add(new TreeNode<>(map));
                }
                node.setChildren(treeNodes);
            }

            @Override
            public void onError(String errorId, Exception exception) {
                DialogUtils.showError(BatchListChoose.this, errorId);
            }
        }, 113, pageSize, 0, storeId, goodsId, "", 1);
    }

    @Override
    public void onSearchResultsStored(String[] tab) {
        super.onSearchResultsStored(tab);
        // Passes the column names of the stored search results on to the row adapter.
        adapter.setColumns(tab);
    }

    /**
     * Queries with the current pageIndex, which onDataLoaded has already advanced, so this fetches
     * the next page rather than page 1.
     */
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        //刷新库存
        loadBatches();
    }

    @Override
    protected void resetSearch(int position) {
        super.resetSearch(position);
        var item = menuAdapter.getItem(position);
        if (item == null) return;
        // Starts over for the chosen menu entry: the list is emptied, paging goes back to 1, and
        // the entry's "编号" becomes the new ssId. A position with no item changes nothing.
        adapter.clear();
        pageIndex = 1;
        ssId = AppUtils.toInt(item.getUserObject().get("编号"));
        loadBatches();
    }

    @Override
    public void loadData() {
        adapter = new BaseListAdapter<>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.batchinfoitem;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                var data = getItem(position);
                if (data == null) return;

                // Views are recycled, so each bind sets every field and listener again from the
                // row map.
                var batch = (TextView) holder.findView(R.id.batchinfoid);
                var batchIn = (TextView) holder.findView(R.id.outtime);
                var batchExpire = (TextView) holder.findView(R.id.shelflifetime);
                var expireDay = (TextView) holder.findView(R.id.shelflife);
                var batchChecked = (CheckBox) holder.findView(R.id.checkBox);
                var available = (TextView) holder.findView(R.id.available);
                var batchQty = (TextView) holder.findView(R.id.stock_number);
                var trayLayout = holder.findView(R.id.layout);
                var trayName = (TextView) holder.findView(R.id.tray_name);
                var batchCost = (TextView) holder.findView(R.id.cost_price);
                var batchNumber = (EditText) holder.findView(R.id.number);
                var batchAdd = holder.findView(R.id.add);
                var batchMinus = holder.findView(R.id.minus);

                batch.setText(StringUtils.joinArray("批号", ':', data.get("批号")));
                batchIn.setText(StringUtils.joinArray("出厂日期", ':', data.get("出厂日期")));
                batchExpire.setText(StringUtils.joinArray("保质期截止日期", ':', data.get("保质期截止日期")));
                expireDay.setText(StringUtils.joinArray("有效天数", ':', data.get("有效天数")));
                trayName.setText(StringUtils.joinArray("货位名称", ':', data.get("货位名称")));
                batchCost.setText(StringUtils.joinArray("成本价", ':',
                        isSelectionEnabled() ? AppUtils.formatWithScale(data.get("成本价"), StringUtils.COST_SCALE) : "***"));

                // The available-quantity row is hidden, but its text is still filled: the real
                // value when isShowCost allows it, otherwise "***".
                available.setVisibility(View.GONE);
                // Whether the quantity field and the plus and minus buttons can be used follows
                // the ordergoods permission.
                batchNumber.setEnabled(allowEditQuantity);
                batchAdd.setEnabled(allowEditQuantity);
                batchMinus.setEnabled(allowEditQuantity);

                if (isShowCost()) {
                    available.setText(StringUtils.joinArray("可用数量:", AppUtils.formatWithScale(
                            data.get("可用数量"), StringUtils.QUANTITY_SCALE)));
                } else {
                    available.setText(StringUtils.joinArray("可用数量", ':', "***"));
                }

                if (isShowStock()) {
                    batchQty.setText(StringUtils.joinArray("实际数量", ':', AppUtils.formatWithScale(
                            data.get("实际数量"), StringUtils.QUANTITY_SCALE)));
                } else {
                    batchQty.setText(StringUtils.joinArray("实际数量", ':', "***"));
                }

                //编辑框结束焦点的时候对数量进行处理
                View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
                    // Leaving the field commits it. The text is parsed, rounded to QUANTITY_SCALE
                    // and stored in "数量", and the row counts as chosen only when the number is
                    // above zero. Example: "2.5" stores a formatted 2.5 and ticks the box, while
                    // "0" unticks it. Gaining focus may open the keyboard and select all the text.
                    var val = ((TextView) v).getText().toString();
                    var number = AppUtils.toBigDecimal(val).doubleValue();
                    var n = AppUtils.formatWithScale(number, StringUtils.QUANTITY_SCALE);
                    if (!hasFocus) {
                        data.put("choice", Boolean.toString(number > 0));
                        data.put("数量", AppUtils.formatWithScale(n, StringUtils.QUANTITY_SCALE));
                        batchChecked.setChecked(number > 0);
                        batchNumber.setText(data.get("数量"));
                    } else if (Selection.getSelectionEnd(val) != val.length()
                            && Selection.getSelectionStart(val) != 0) {
                        AppExtensionsKt.showInputAndSelectAll(batchNumber);
                    }
                };
                batchNumber.setOnFocusChangeListener(focusChangeListener);

                //切换选择状态，取消选择时清空数量
                View.OnClickListener onClickListener = v -> {
                    // Tapping the checkbox or the tray area flips "choice". Unticking empties the
                    // field and reruns the focus-loss step, so "数量" is worked out again from the
                    // emptied text.
                    var choice = AppUtils.toBoolean(data.get("choice"));
                    data.put("choice", Boolean.toString(!choice));
                    batchChecked.setChecked(!choice);
                    if (choice) {
                        batchNumber.setText("");
                        focusChangeListener.onFocusChange(batchNumber, false);
                    }
                };
                //添加按钮单击事件
                batchAdd.setOnClickListener(v -> {
                    // Commits any typed value first, so the increment starts from it. Example: "2"
                    // becomes 3, the row is ticked, and the simulated focus gain selects the text
                    // again.
                    focusChangeListener.onFocusChange(batchNumber, false);
                    var number = AppUtils.toBigDecimal(data.get("数量")).doubleValue() + 1;
                    data.put("数量", AppUtils.formatWithScale(number, StringUtils.QUANTITY_SCALE));
                    batchChecked.setChecked(number > 0);
                    data.put("choice", Boolean.toString(number > 0));
                    batchNumber.setText(data.get("数量"));
                    focusChangeListener.onFocusChange(batchNumber, true);
                });
                //减少按钮单击事件
                batchMinus.setOnClickListener(v -> {
                    focusChangeListener.onFocusChange(batchNumber, false);
                    // Example: 1 minus 1 is 0, so "数量" is emptied and the row is unticked. 3
                    // becomes 2 and stays ticked.
                    var number = AppUtils.toBigDecimal(data.get("数量")).doubleValue() - 1;
                    if (number > 0)
                        data.put("数量", AppUtils.formatWithScale(number, StringUtils.QUANTITY_SCALE));
                    else
                        data.put("数量", "");
                    batchChecked.setChecked(number > 0);
                    data.put("choice", Boolean.toString(number > 0));
                    batchNumber.setText(data.get("数量"));
                    focusChangeListener.onFocusChange(batchNumber, true);
                });

                batchChecked.setOnClickListener(onClickListener);
                trayLayout.setOnClickListener(onClickListener);
                // Restores the stored quantity on every bind, so a recycled view does not show
                // another row's number.
                batchNumber.setText(AppUtils.formatWithScale(data.get("数量"), StringUtils.QUANTITY_SCALE));
            }
        };
        contentList.setAdapter(adapter);

        //新增批次模式下显示新增按钮
        if (isNewBatchMode) {
            //新增批次的Add view
            var totalCount = (TextView) findViewById(R.id.totalcount);
            totalCount.setText("新增批次");
            totalCount.setTextColor(Color.WHITE);
            totalCount.setGravity(Gravity.CENTER);
            totalCount.setHeight((int) (45 * getResources().getDisplayMetrics().density));
            totalCount.setBackgroundResource(R.drawable.loginbtn);
            totalCount.setVisibility(View.VISIBLE);
            totalCount.setOnClickListener(this::showAddBatchDialog);
        }

        // Permissions are loaded only after the adapter exists, because applyPermissions writes to
        // it.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::applyPermissions);
    }

    /**
     * 获取选择的批次并返回
     */
    private void returnSelectedBatches() {
        //向列表填充选中数据
        var list = new ArrayList();
        // Each ticked row is merged over a copy of the goods map, so batch values win on shared
        // keys. "ListID" is dropped and "库存数量" takes the batch's "实际数量". Example: goods {名称, 单位ID}
        // plus batch {批号, 实际数量=5} gives one map with 库存数量=5.
        for (var item : adapter.getItems()) {
            if (AppUtils.toBoolean(item.get("choice"))) {
                var data = new HashMap<>(itemData);
                data.putAll(item);
                data.remove("ListID");
                data.put("库存数量", data.get("实际数量"));
                //保存选择批次行
                list.add(data);
            }
        }
        //未选择批次时当前商品信息添加进返回列表
        if (list.isEmpty() && getIntent().getIntExtra("ordertypeid", 1) == 1002) {
            // Order type 1002 with nothing ticked returns the goods map itself, so the caller
            // still gets the item.
            list.add(itemData);
        }
        //选中批次并返回
        var intent = new Intent();
        // For other order types with nothing ticked, the result carries only "id" and no
        // "selectedList".
        if (list.size() > 0)
            intent.putExtra("selectedList", new ParcelableList(list));
        intent.putExtra("id", 9);
        // Clears any extras a back press may have stored, since this result replaces them.
        StringUtils.lastExtras = null;
        setResult(9, intent);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data,
                             String[] columns, boolean hasNext) {
        super.onDataLoaded(data, columns, hasNext);
        // Rows are appended and the page advanced only when hasNext is false. Each appended row
        // gets "ischoose" set to "false".
        if (!hasNext) {
            pageIndex++;
            for (var map : data) {
                map.put("ischoose", "false");//新增属性'ischoose'
                adapter.add(map);//显示信息
            }
        }
    }
}
