/*
 * Shows the goods lines of one order in a single list, and picks which detail subclass shows them
 * from the order type. When the view is created, the arguments supply the type, bill state and
 * order ID, the list and adapter are built, and the permission config is requested. Only when
 * permissions arrive are amount visibility and selection set and, if the list is still empty, the
 * lines fetched. Each response row becomes a BillItem, with order type 14 moving outbound rows to
 * the front, and rows are shown only once. Subclasses supply the adapter and may react to item
 * selection.
 */
package app.report;

import app.adapter.BaseListAdapter;
import app.api.FormRequestBody;
import app.api.LoaderFactory;
import app.bill.Bill;
import app.bill.BillItem;
import app.detail.AdjustDetailFragment;
import app.detail.BillDetailFragment;
import app.detail.GiftBatchFragment;
import app.detail.GoodsDetailFragment;
import app.detail.GoodsDetailFragment2;
import app.detail.OtherDetailFragment;
import app.detail.StockDetailFragment;
import app.detail.WriteOffDetailFragment;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.SqlDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import views.XListView;

public abstract class BaseOrderListFragment extends BaseFragment2 {
    protected BaseListAdapter<BillItem> adapter;
    /**
     * Stays false until applyPermissions runs; after that it also decides whether the adapter
     * allows selection.
     */
    protected boolean canViewAmount;
    protected boolean canViewCost;
    /**
     * 订单类型ID
     */
    protected int orderTypeId;
    /**
     * 订单参数
     */
    protected Bill orderArgs;
    /**
     * 单据状态
     */
    private int billState = 2;
    /**
     * 单据ID
     */
    private int orderId = 0;

    /**
     * 权限列表已就绪，应用界面逻辑
     * @param permissions 权限列表
     */
    private void applyPermissions(ConfigLoader.PermissionMap permissions) {
        canViewAmount = permissions.get("查看金额权限");
        canViewCost = permissions.get("查看成本权限");
        // 如果能查看金额，再判断是否能查看成本
        if (canViewAmount && Arrays.asList(5, 0, 3).contains(orderTypeId)) {
            // For order types 5, 0 and 3 the amount shows only if cost may also be viewed: with
            // amount allowed but cost denied, type 3 ends with canViewAmount false.
            canViewAmount = canViewCost;
        } else if (orderTypeId == 119) {
            // Type 119 is never in that list, so it always lands here and uses the retail price
            // permission, whatever the amount permission said.
            canViewAmount = permissions.get("商品零售价");
        }
        // Selection follows amount visibility, so a user who cannot see amounts cannot select
        // items either.
        adapter.setSelectionEnabled(canViewAmount);
        adapter.notifyDataSetChanged();
        // 列表为空时加载数据
        boolean init = adapter.isEmpty();
        // Goods are requested only after permissions arrive and only while the adapter is empty,
        // so a repeated permission callback does not reload a filled list.
        if (init) requestGoods();
    }

    /**
     * 是否可选择商品
     * @return 默认 false，不可选中
     */
    public boolean isSelectable() { return false; }

    /** Whether prices and amounts may be shown (the amount permission applied in applyPermissions). */
    public boolean canShowPrice() { return canViewAmount; }

    /** Whether items can be selected, which is also whether their prices and amounts show. */
    public boolean isSelectionEnabled() { return adapter != null && adapter.isSelectionEnabled(); }

    /** Whether stock quantities are shown: the user's "showstock" setting. */
    public boolean isShowStock() { return PrefsHelper.getUserPreferences(requireContext()).getBoolean("showstock", true); }

    /**
     * Stock visibility depends only on the user setting, which reads true when never saved, not on
     * a permission.
     */
    public boolean canViewStock() { return isShowStock(); }

    public abstract BaseListAdapter<BillItem> createAdapter();

    /**
     * 商品项被选择
     * @param index 被点击的位置
     */
    public void onItemSelected(int index) {}

    /**
     * 商品列表项点击
     * @param listView XListView
     * @param parent AdapterView
     * @param view View
     * @param position 位置
     * @param id ItemID
     */
    private void onGoodsItemClick(XListView listView, AdapterView parent, View view, int position, long id) {
        // List positions count header rows, so they are shifted by the header count: with one
        // header, a click at position 1 selects item 0.
        onItemSelected(position - listView.getHeaderViewsCount());
    }

    /**
     * 处理加载响应，将数据处理成显示列表
     * @param res 网络响应的列表
     * @return BillItem列表
     */
    private List buildGoodsList(SqlDataResponse res) {
        // Columns come from the response keywords and are set before any rows reach the adapter.
        adapter.setColumns(res.getKeywords());
        List<Map<String, String>> goodsList = res.toMapList();
        List goodsItemList = new ArrayList();
        int stockOutIncr = 0; // 出库自增
        int stockInIncr = 0; // 遍历位置
        // Type 14 rows are split in place: stockOutIncr is the next front slot for an outbound
        // row, stockInIncr the current row. For [in A, out B, in C, out D], B swaps with A, then D
        // swaps with A, giving [B, D, C, A].
        if (orderTypeId == 14) {
            // 转换货位字段（出库、入库），出库项移到列表前部
            for (Map<String, String> map : goodsList) {
                if (StringUtils.nullToEmpty(map.get("显示类型")).contains("出库")) {
                    map.put("outTray", "已启用货位管理".equals(map.get("货位管理名称2")) ? "1" : null);
                    // Swapping the current row with an earlier one leaves the rows still ahead in
                    // the loop where they were, so each row is visited once.
                    Collections.swap(goodsList, stockOutIncr, stockInIncr);
                    stockOutIncr++;
                } else {
                    map.put("inTray", "已启用货位管理".equals(map.get("货位管理名称")) ? "1" : null);
                }
                stockInIncr++;
            }
        }
        // 将Map转换为BillItem，用于展示
        for (Map<String, String> map : goodsList) {
            // Conversion runs after the reordering, so items keep the outbound-first order.
            goodsItemList.add(this.toGoodsItem(map));
        }
        return goodsItemList;
    }

    /**
     * 商品列表已就绪，显示到界面上
     * @param goodsList 商品列表
     */
    private void showGoodsList(List goodsList) {
        // Rows go only into an empty adapter, so a response arriving while items show is dropped;
        // an empty response shows a toast and leaves any items in place.
        if (!goodsList.isEmpty() && adapter.getItems().isEmpty()) {
            adapter.addAll(goodsList);
            adapter.notifyDataSetChanged();
        } else if (goodsList.isEmpty()) {
            DialogUtils.showToast(getActivity(), "没有找到匹配的数据");
        }
    }

    /**
     * 加载商品列表失败时，显示失败原因
     * @param throwable 错误消息
     */
    private void showLoadError(Throwable throwable) {
        DialogUtils.showError(getContext(), throwable);
    }

    /**
     * 查询单据商品数据
     */
    private void requestGoods() {
        // The path joins the user ID and book name; the body carries order type, bill state, order
        // ID and user. The subscription is tied to the fragment lifecycle, and buildGoodsList
        // turns the response into items before showGoodsList or showLoadError receives the result.
        dataCapture.request(
                BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                58,
                new FormRequestBody(orderTypeId, billState, orderId, BaseApplication.getUserID())
        ).map(this::buildGoodsList).subscribe(getLifecycle(), this::showGoodsList, this::showLoadError);
    }

    /**
     * 创建订单明细
     * @param arguments Bundle 参数，ordertypeid 用来区分由哪个类来处理请求
     * @return BaseOrderListFragment 子类
     */
    public static BaseOrderListFragment newInstance(Bundle arguments) {
        BaseOrderListFragment fragment;
        // A missing ordertypeid reads as 0, which matches no case and falls to
        // GoodsDetailFragment2.
        switch (arguments.getInt("ordertypeid")) {
            case 2:
                fragment = new BillDetailFragment();
                break;
            case 154:
            case 155:
            case 100:
            case 101:
                fragment = new WriteOffDetailFragment();
                break;
            case 7:
                fragment = new GiftBatchFragment();
                break;
            case 119:
                fragment = new StockDetailFragment();
                break;
            case 159:
                fragment = new OtherDetailFragment();
                break;
            case 1002:
                fragment = new AdjustDetailFragment();
                break;
            case 102:
            case 103:
            case 104:
            case 105:
                fragment = new GoodsDetailFragment();
                break;
            case 112:
            case 113:
            case 114:
                fragment = new GoodsDetailFragment();
                break;
            case 128:
            case 129:
                fragment = new GoodsDetailFragment();
                break;
            default:
                fragment = new GoodsDetailFragment2(); // 默认明细界面
                break;
        }
        // The same bundle becomes the fragment's arguments, which onViewCreated reads for type,
        // state and ID.
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupListView(View view) {
        final XListView listView = view.findViewById(R.id.listView);
        // Pull refresh and load more are off; the lines are fetched once, from applyPermissions.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        // The adapter is created here, before loadPermissions, because applyPermissions uses it.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            this.onGoodsItemClick(listView, parent, itemView, position, id);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.single_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments nothing below runs: no loader, no adapter and no permission request.
        if (arguments != null) {
            // 生成加载器，离线或在线
            if (getArguments().getBoolean("offline", false)) {
                dataCapture = LoaderFactory.create(this, 2);
            } else {
                dataCapture = LoaderFactory.create(this, 3);
            }
            orderTypeId = arguments.getInt("ordertypeid");
            billState = arguments.getInt("billState", 2);
            // AppUtils.toInt takes the raw bundle value, so the ID may be stored under any type.
            orderId = AppUtils.toInt(arguments.get("单据ID"));
            orderArgs = new Bill(arguments); // 提取单据参数
            // The list must exist before loadPermissions, whose callback touches the adapter.
            setupListView(view);
            loadPermissions();
        }
    }

    /**
     * 获取权限列表
     */
    public void loadPermissions() {
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::applyPermissions);
    }

    /**
     * 将商品数据项转换回实例，以便展示
     * @param map API返回结果
     * @return BillItem
     */
    public BillItem toGoodsItem(Map<String, String> map) {
        // 映射为 adapter 使用的通用字段名
        map.put("名称", map.get("商品名称"));
        map.put("单位名称", map.get("单位"));
        map.put("notes", map.get("商品备注"));
        map.put("金额", map.get("发生金额"));
        // SN_Syb wins when both keys exist; when neither exists the serial field is left unset.
        if (map.containsKey("SN_Syb")) {
            map.put("序列号管理ID", map.get("SN_Syb"));
        } else if (map.containsKey("序列号管理方式")) {
            map.put("序列号管理ID", map.get("序列号管理方式"));
        }
        // Order type 14 already set inTray and outTray in buildGoodsList, so they are not
        // overwritten here.
        if (orderTypeId != 14) {
            map.put("inTray", map.get("货位管理"));
            map.put("outTray", map.get("货位管理_2"));
        }
        map.put("货位名称1", map.get("货位名称_2"));
        map.put("货位ID1", map.get("货位ID_2"));
        // The given map is changed in place and then wrapped in the item.
        return new BillItem((Map) map);
    }

    /**
     * Needs onViewCreated to have run with arguments, since the adapter is created there.
     */
    public List<BillItem> getItems() {
        return adapter.getItems();
    }
}
