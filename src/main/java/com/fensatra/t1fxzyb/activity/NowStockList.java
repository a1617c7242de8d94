/*
 * Shows a paged list of current stock per goods and refetches it whenever the query changes.
 * onCreate reads the search text, warehouse and tray from the intent extras, loads the display
 * preferences and saved filter state, and builds the unit popup. loadData creates the adapter and
 * sends the first request. reloadList builds the request from the shared fields, and onSuccess
 * appends the rows, advances pageIndex and updates the total. The unit buttons, zero-stock toggle,
 * filter dialog, tree selection, scan and search each clear the adapter, set pageIndex back to 1
 * and call reloadList.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.LoaderFactory;
import app.decor.DatePopup;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import loader.DataCallback;
import loader.DataLoader;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NowStockList extends BaseListActivity {

    /**
     * Assigned in loadData; applyCostPermission, the click handlers, dialog callbacks and
     * onSuccess all dereference it.
     */
    private BaseListAdapter<Map<String, String>> goodsAdapter;

    private int pageSize = 20;
    /**
     * One-based page sent with each request; onSuccess raises it only after appending fresh rows,
     * and every new query sets it back to 1.
     */
    private int pageIndex = 1;
    private String trayName;
    private String stockName;
    private int stockId;
    private int trayId;
    /**
     * Path of the selected tree node, set from s_fullid in resetSearch; the empty default means no
     * node has been picked.
     */
    private String fullId = "";

    private boolean showStock;
    private boolean showAvailable;

    private DatePopup filterPopup = DatePopup.create();

    /**
     * Toggled by the zero-stock button and sent as 1 or 0 as the last request argument.
     */
    private boolean showAll = false;

    /**
     * One entry per item of R.array.filters; the dialog, the saved bitmask and the request mask
     * all use the same index order.
     */
    private boolean[] filterChecked;
    /**
     * Unit type 0, 1 or 2, chosen in the popup and passed on to the detail screen.
     */
    private int dateType = 0;
    private String[] filterNames;
    private TextView totalCountText;

    /**
     * A saved value of 0 can only mean nothing was stored yet, because onFilterConfirmed refuses
     * to save when every box is unchecked; in that case all boxes start checked.
     */
    private void loadFilterState() {

        // 读取保存的过滤状态（位掩码形式）
        long value = PrefsHelper.getUserValue(this, getClass().getName(), 0L);

        if (value != 0L) {
            // 根据保存的位掩码恢复每个过滤项的选择状态
            for (int i = 0; i < filterChecked.length; i++) {
                // Bit i gives filter i; for example, a saved 5 (binary 101) with three filters
                // gives true, false, true; abs covers the negative remainder that %2 gives when
                // bit 63 is set and i is 0.
                filterChecked[i] = Math.abs((value >>> i) % 2) == 1;
            }
        } else {
            // 默认：全部选中
            Arrays.fill(filterChecked, true);
        }
    }
    /**
     * The flag stored here is what bindHolder reads through isSelectionEnabled to show or mask the
     * average cost.
     */
    private void applyCostPermission(ConfigLoader.PermissionMap permissionMap) {
        // 设置商品适配器的查看成本权限
        goodsAdapter.setSelectionEnabled(permissionMap.get("查看成本权限"));
    }
    private void onFilterItemChanged(DialogInterface dialogInterface, int index, boolean isChecked) {

        // 监听多选对话框项的选择变化
        // 用于实时更新 filterChecked 中的状态
        filterChecked[index] = isChecked;
    }
    /**
     * The builder is passed in so that the same dialog can be shown again when the user confirms
     * with nothing checked.
     */
    private void onFilterConfirmed(AlertDialog.Builder builder, DialogInterface dialog, int which) {

        boolean anyChecked = false;

        // 判断是否至少选中一个过滤项
        for (boolean checked : filterChecked) {
            anyChecked |= checked;
        }

        // 若全部未选中，则提示用户至少保留一个条件
        if (!anyChecked) {
            DialogUtils.showToast(this, "至少选择过滤一项");
            // Restores the saved ticks into filterChecked before the dialog reopens, because the
            // reopened builder reads this same array.
            loadFilterState();   // 恢复上次保存状态
            builder.show();      // 重新显示过滤对话框
            return;
        }

        // 将过滤项状态转换为位掩码（long）
        long value = 0;
        for (int i = 0; i < filterChecked.length; i++) {
            // Packs the boxes into bits, for example true, false, true gives 1 | 4 = 5.
            value |= ((long) (filterChecked[i] ? 1 : 0)) << i;
        }

        // 保存过滤状态（位掩码形式）
        PrefsHelper.putUserValue(this, getClass().getName(), value);

        // 过滤完成后重新加载列表
        goodsAdapter.clear();
        // Must happen before reloadList, which sends the current pageIndex.
        pageIndex = 1;
        reloadList();
    }
    private void onFilterCancelled(DialogInterface dialog, int which) {

        // 取消时恢复之前保存的过滤项状态（不刷新数据）
        loadFilterState();
    }
    /**
     * The loader receives the arguments as an ordered list, so the leading constant and the
     * position of each value must stay as they are.
     */
    private void reloadList() {
        List<Object> args = new ArrayList<>();

        args.add(91);
        args.add(searchText.getText().toString()); // 搜索文本
        args.add(stockName);                       // 当前仓库名称
        args.add(BaseApplication.getUserID());     // 用户ID
        args.add(pageSize);                        // 分页大小
        args.add(pageIndex);                       // 当前页码

        // 构造过滤条件字符串（每项 0/1）
        StringBuilder mask = new StringBuilder();
        // Writes one digit per filter in index order, for example true, false, true becomes "101".
        for (boolean f : filterChecked) {
            mask.append(f ? 1 : 0);
        }

        args.add(mask.toString());                 // 过滤值
        args.add(fullId);                          // 当前树节点 fullid
        args.add(trayName);                        // 当前货位名称
        args.add(dateType);                        // 单位类型
        args.add(showAll ? 1 : 0);

        // 避免重复提交：如果正在加载则不再请求
        if (!isLoadingShowing()) {
            // This activity is the callback, so results come back through onSuccess below.
            dataLoader.load(this, args);
        }
    }
    @Override
    public void onClick(View v){
        super.onClick(v); // 调用父类点击处理
        int id=v.getId();
        if(id==R.id.today){ // 基本单位
            filterPopup.dismiss(); // 关闭弹窗
            goodsAdapter.clear(); // 清空列表数据
            pageIndex=1; // 回到第一页
            dateType=0; // 设置单位类型为基本单位
            reloadList(); // 重新加载列表
        }else if(id==R.id.week){ // 辅助单位1
            filterPopup.dismiss(); // 关闭弹窗
            goodsAdapter.clear(); // 清空列表数据
            pageIndex=1; // 回到第一页
            dateType=1; // 设置单位类型为辅助单位1
            reloadList(); // 重新加载列表
        }else if(id==R.id.month){ // 辅助单位2
            filterPopup.dismiss(); // 关闭弹窗
            goodsAdapter.clear(); // 清空列表数据
            pageIndex=1; // 回到第一页
            dateType=2; // 设置单位类型为辅助单位2
            reloadList(); // 重新加载列表
        }else if(id==R.id.change){ // 切换零库存过滤
            filterPopup.dismiss(); // 关闭弹窗
            showAll=!showAll; // 切换状态
            // The label lives in the popup's own content view, so it is looked up there rather
            // than in the activity layout.
            TextView tv=(TextView)filterPopup.getContentView().findViewById(R.id.change); // 获取按钮文本控件
            tv.setText(showAll?"显示全部":"过滤零库存"); // 更新按钮文字
            goodsAdapter.clear(); // 清空列表数据
            pageIndex=1; // 回到第一页
            reloadList(); // 重新加载列表
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        titleText=getIntent().getStringExtra("title");
        searchPartVisible=true;
        moreIconRes= R.drawable.ic_baseline_settings_24;
        showMoreButton=true;
        pullRefreshEnabled=true;
        pullLoadEnabled=true;
        titleClickable=true;
        drawerEnabled=true;
        setSearchHint("输入查询关键字");
        Bundle b= getIntent().getExtras(); // 获取传入参数
        if(b!=null){
            searchText.setText(b.getString("goodsname")); // 设置初始商品名称
            stockName=b.getString("stockname"); // 设置仓库名称
            stockId=b.getInt("stockid",0); // 设置仓库ID
            trayName=b.getString("trayName","");
            trayId=b.getInt("trayID",0);
        }
        totalCountText=(TextView)findViewById(R.id.totalcount);
        totalCountText.setVisibility(View.VISIBLE);
        SharedPreferences pref= PrefsHelper.getUserPreferences(this);
        // The stock quantity is shown unless the preference turns it off, while the available
        // quantity is masked unless it is turned on.
        showStock=pref.getBoolean("showstock",true);
        showAvailable=pref.getBoolean("isshowvail",false);
        filterNames=getResources().getStringArray(R.array.filters);
        // Must be sized before loadFilterState, which writes each index.
        filterChecked=new boolean[filterNames.length]; // 初始化过滤项数组
        loadFilterState();
        // Reuses the date popup layout, relabelling its three buttons as unit choices and showing
        // its hidden toggle button.
        View v= getLayoutInflater().inflate(R.layout.popdate,null);
        TextView tv;
        tv=(TextView)v.findViewById(R.id.today); // 基本单位按钮
        tv.setText("基本单位");
        tv=(TextView)v.findViewById(R.id.week); // 辅助单位1按钮
        tv.setText("辅助单位1");
        tv=(TextView)v.findViewById(R.id.month); // 辅助单位2按钮
        tv.setText("辅助单位2");
        tv=(TextView)v.findViewById(R.id.change); // 切换按钮
        tv.setText("过滤零库存");
        tv.setVisibility(View.VISIBLE);
        // Popup button clicks are routed to onClick above.
        filterPopup.setClickListener(this);
        filterPopup.setContentView(v); // 设置弹窗内容视图
    }
    @Override
    public void showMessage(String msg){
        super.showMessage(msg); // 调用父类方法显示消息
        // Resets insert-at-top so that a failed top refresh does not leave later pages merged at
        // the front.
        goodsAdapter.setInsertAtTop(false); // 设置新增数据不插到顶部
    }
    @Override
    protected void setScannedText(String key){
        searchText.setText(key); // 设置扫描到的关键字
        goodsAdapter.clear(); // 清空商品列表
        pageIndex=1; // 重置页码为第一页
        reloadList(); // 重新加载列表
    }
    @Override
    public void showErrorMessage(String msg){
        super.showErrorMessage(msg); // 调用父类的错误提示
        goodsAdapter.setInsertAtTop(false); // 设置不插入到顶部
    }
    @Override
    protected void onTitleClick(){
        super.onTitleClick(); // 调用父类标题点击事件
        filterPopup.showAt(titleView); // 在标题视图位置显示过滤弹窗
    }
    @Override
    public void onSearchResultsStored(String[] fieldNames){
        super.onSearchResultsStored(fieldNames); // 调用父类方法
        goodsAdapter.setColumns(fieldNames); // 设置列表数据列名
    }
    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // 创建多选过滤对话框构建器（使用 AndroidX AlertDialog）
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("过滤选项");
        builder.setMultiChoiceItems(filterNames, filterChecked, this::onFilterItemChanged);
        builder.setPositiveButton(getString(R.string.confirm), (d, w) -> onFilterConfirmed(builder, d, w));
        builder.setNegativeButton(getString(R.string.cancel), (d, w) -> onFilterCancelled(d, w));
        builder.setOnCancelListener(d -> loadFilterState());

        builder.show();
    }
    @Override
    protected void onMenuSelected(TreeNode<Map<String, String>> node){
        super.onMenuSelected(node); // 调用父类的选择逻辑
        DataLoader loader= LoaderFactory.createLoader(this,3); // 创建数据加载器
        DataCallback callback=new DataCallback(){ // 定义数据加载回调
            @Override
            public void onSuccess(List<Map<String, String>> data,String[] header,boolean fromCache){
                menuAdapter.setColumns(header); // 设置适配器列名
                List<TreeNode<Map<String, String>>> nodes=new ArrayList<>(); // 创建节点列表
                for(Map<String, String> m:data){ // 遍历返回数据
                    nodes.add(new TreeNode<>(m)); // 包装成树节点
                }
                node.setChildren(nodes); // 设置当前节点的子节点
            }
            @Override
            public void onFailure(String msg,Exception e){
                DialogUtils.showToast(NowStockList.this,msg); // 显示错误提示
            }
        };
        menuAdapter.setItemPadding(60); // 设置适配器分页大小
        List<Object> args = new ArrayList<>();
        args.add(60);
        args.add("");
        args.add(0);
        args.add(stockId);
        args.add(1);
        args.add(1);
        args.add(2) ;
        args.add(AppUtils.toInt(node.getUserObject().get("商品ID")));

        args.add(1);
        args.add(1);
        args.add(BaseApplication.getUserID());
        args.add(pageSize);

        args.add(0);
        args.add("0,1,2,3");
        args.add(0);

        args.add(0);
        args.add(1);
        args.add(1);
        loader.load(callback,args); // 执行数据加载请求
    }
    @Override
    protected void onContentItemSelected(int position){
        super.onContentItemSelected(position); // 调用父类点击事件
        Map<String, String> data=goodsAdapter.getItem(position); // 获取商品数据
        if (data == null) return;
        Intent intent=new Intent(this,StockListDetal.class); // 创建跳转意图（商品详情页）
        intent.putExtra("goodsid",data.get("商品ID")); // 传递商品ID
        intent.putExtra("dwType",dateType); // 传递单位类型
        intent.putExtra("stockID",stockId); // 传递仓库ID
        intent.putExtra("trayID",trayId);
        startActivity(intent); // 启动商品详情活动
    }
    @Override
    protected void onRefreshData(){
        super.onRefreshData(); // 调用父类逻辑
        reloadList(); // 重新加载商品列表
    }
    @Override
    protected void resetSearch(int key){
        super.resetSearch(key); // 调用父类重置逻辑
        TreeNode<Map<String, String>> node=menuAdapter.getItem(key); // 获取选中的菜单项
        if (node == null) return;
        fullId=node.getUserObject().get("s_fullid"); // 更新 fullId
        pageIndex=1; // 重置页码为第一页
        goodsAdapter.clear(); // 清空商品列表
        reloadList(); // 重新加载商品列表列表
    }
    @Override
    protected void updateRefreshTime(){
        super.updateRefreshTime(); // 调用父类逻辑
        int idx=pageIndex; // 备份当前页码
        goodsAdapter.setInsertAtTop(true); // 设置新增数据插入顶部
        pageIndex=1; // 重置页码为第一页
        reloadList(); // 重新加载列表
        pageIndex=idx; // 恢复原来的页码
    }
    @Override
    protected void validateSearchText(){
        super.validateSearchText(); // 调用父类逻辑
        goodsAdapter.clear(); // 清空商品列表
        pageIndex=1; // 重置页码为第一页
        // Clears the totals label until onSuccess fills it for the new query.
        totalCountText.setText("可用量合计:\r现存量合计:");
        reloadList(); // 重新加载列表
    }
    @Override
    protected void loadData(){
        (goodsAdapter=new BaseListAdapter<Map<String, String>>(this){ // 创建商品列表适配器
            @Override
            public int getLayoutResId(){
                return R.layout.nowstocklistitem; // 绑定布局资源
            }
            @Override
            public void bindHolder(ViewHolder holder,int position){
                Map<String, String> item=getItem(position); // 获取指定位置的数据项
                if (item == null) return;
                TextView goodsname=(TextView)holder.findView(R.id.goodsname);     // 商品名称视图
                TextView goodsno=(TextView)holder.findView(R.id.goodsno);         // 商品编号视图
                TextView model=(TextView)holder.findView(R.id.model);             // 型号视图
                TextView spec=(TextView)holder.findView(R.id.spec);               // 规格视图
                TextView available=(TextView)holder.findView(R.id.available);     // 可用量视图
                TextView stocknum=(TextView)holder.findView(R.id.stocknum);       // 库存量视图
                TextView costPrice=(TextView)holder.findView(R.id.costPrice);     // 成本价视图
                TextView barCode=(TextView)holder.findView(R.id.barCode);         // 条码视图
                String txt=item.get(getColumns()[2]); // 获取商品名称字段
                // Status 1, 2 or 3 appends a suffix to the name; any other value leaves the name
                // unchanged.
                int status=AppUtils.toInt(item.get("商品状态"));
                switch (status){
                    case 3:
                        txt=StringUtils.concat(txt,'(',"停销",')');
                        break;
                    case 2:
                        txt=StringUtils.concat(txt,'(',"停购",')');
                        break;
                    case 1:
                        txt=StringUtils.concat(txt,'(',"停用",')');
                        break;
                }
                goodsname.setText(txt);
                model.setText(StringUtils.concat(getColumns()[3],":",item.get(getColumns()[3]))); // 型号
                spec.setText(StringUtils.concat(getColumns()[4],":",item.get(getColumns()[4]))); // 规格
                goodsno.setText(StringUtils.concat(getColumns()[1],":",item.get(getColumns()[1]))); // 商品编号
                barCode.setText(StringUtils.concat("条码","",':',item.get("商品条码")));
                // Without the cost permission the average cost shows as ***.
                costPrice.setText(StringUtils.concat("成本均价",':',isSelectionEnabled() ? AppUtils.formatWithScale(item.get("成本均价"), StringUtils.COST_SCALE) : "***"));
                // The available line is hidden in every case, although its text is still filled
                // in.
                available.setVisibility(View.GONE);
                if (!NowStockList.this.showAvailable) {
                    available.setText(StringUtils.concat(getColumns()[5], ":***"));
                } else {
                    available.setText(StringUtils.concat(getColumns()[5], ":\n", AppUtils.formatWithScale(item.get(getColumns()[5]), StringUtils.STOCK_SCALE), item.get(getColumns()[7])));
                }
                if (NowStockList.this.showStock) {
                    stocknum.setText(StringUtils.concat(getColumns()[6], ":", AppUtils.formatWithScale(item.get(getColumns()[6]), StringUtils.STOCK_SCALE), item.get(getColumns()[8])));
                } else {
                    stocknum.setText(StringUtils.concat(getColumns()[6], ":***"));
                }
            }
        }).setIdKey("商品ID"); // 设置主键字段名
        contentList.setAdapter(goodsAdapter); // 绑定适配器到列表视图
        // 加载权限配置，得到查看成本权限
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::applyCostPermission);
        reloadList(); // 加载商品列表数据
    }
    @Override
    public void onSuccess(List<Map<String, String>> data, String[] header, boolean fromCache){
        super.onSuccess(data, header, fromCache); // 调用父类数据加载回调
        goodsAdapter.setColumns(header); // 设置列名
        if (!fromCache) {
            if (!goodsAdapter.isInsertAtTop()) { // 数据非顶部插入
                goodsAdapter.addAll(data); // 将数据添加到列表末尾
                // For example, after page 1 is appended pageIndex becomes 2, so the next load asks
                // for page 2.
                pageIndex++; // 页码递增
            } else {
                goodsAdapter.mergeToFront(data); // 将数据合并到列表顶部
            }
            goodsAdapter.notifyDataSetChanged(); // 通知适配器刷新列表
        }
        goodsAdapter.setInsertAtTop(false); // 恢复默认插入方式
        // The total comes from the 现存量合计 field of the first row.
        Map<String, String> item=goodsAdapter.getItem(0); // 获取列表第一项数据
        if(item!=null){
            // 设置合计文本内容
            totalCountText.setText(String.format("现存量合计:%s",showStock?AppUtils.formatWithScale(AppUtils.toBigDecimal(item.get("现存量合计")),StringUtils.STOCK_SCALE):"***"));
        }else{
            totalCountText.setText("现存量合计:0.00"); // 默认显示0
        }
    }
}
