/*
 * Builds a home grid of shortcut items grouped into five categories (0–4). It restores the saved
 * key lists for each category, or a default order for categories 0 and 1, and removes keys based
 * on build flags and branch support. It then turns the keys into ShowItemKeys, with one header
 * entry per non-empty category, and shows them through the adapter. When the adapter reports
 * alerts and offline mode is off, it loads warning data for category 3 and audit data for category
 * 4, and pull-to-refresh repeats that load. Drag and swipe reorder or remove entries, onDestroy
 * writes the current order back under saveKey, and each clicked item receives the permission map.
 */
package app.report;

import app.adapter.ShowItemAdapter;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.BuildFlags;
import app.util.PrefsHelper;
import app.util.ShowItemPrefs;
import app.util.ParcelableMap;
import app.util.StringUtils;

import app.decor.RectItemDecoration;
import app.decor.SwipeAndDragCallback;

import app.api.LoaderFactory;

import loader.DataCallback;

import widget.LoadingHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment2 {

    protected   ShowItemAdapter   adapter;
    protected   GridLayoutManager layoutManager;
    protected   RecyclerView      recyclerView;
    /**
     * Created in restoreItems, so it is only set once onViewCreated has run; onDestroy reads it.
     */
    protected ShowItemPrefs  store;
    /**
     * Filled from saved state in onCreate and from arguments in onViewCreated, then passed to each
     * item's startActivity on click.
     */
    protected ConfigLoader.PermissionMap permissions;
    /**
     * Filled by buildShowItems, which clears it first, so every rebuild replaces the whole list.
     */
    protected     List<ShowItemKeys>    items = new ArrayList<>(); // 当前显示的项目列表
    /**
     * The same preference key is used to read the lists in restoreItems and to write them in
     * onDestroy, so the layout round-trips between sessions.
     */
    protected     String                saveKey = "savehome";
    protected SmartRefreshLayout refreshLayout;

    /**
     * Restores permissions after recreation; onViewCreated runs later and replaces them if the
     * arguments also carry "permiss", so the arguments take precedence.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            ParcelableMap<String, Boolean> map = savedInstanceState.getParcelable("permiss");
            if(map != null)
                permissions = new ConfigLoader.PermissionMap(map.getMap());
        }
    }

    @Override public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.layout_frag_home, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 将当前列表加入保存
        List<ShowItemKeys> items = adapter.getItems();
        Map<String, List<String>> map = new LinkedHashMap<>();
        // Groups the adapter's current entries by type 0–4 and keeps their on-screen order within
        // each type, so a drag reorder is what gets saved. For example, [header, A(0), B(2), C(0)]
        // becomes {"0":[A,C], "2":[B]}. Types outside 0–4 are not saved.
        for(int t = 0; t < 5; t++) {
            List<String> list = new ArrayList<>();
            for(ShowItemKeys i : items) {
                if(i.getType() == t) list.add(i.getModelKey());
            }
            // Empty categories are left out, so on the next start the category has no entry at all
            // rather than an empty list.
            if(!list.isEmpty())
                map.put(String.valueOf(t), list);
        }
        store.saveShowItems(saveKey, map);
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wraps the map so it can be written to the Bundle and read back as "permiss" in onCreate.
        outState.putParcelable("permiss", new ParcelableMap<>(permissions));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ParcelableMap<String, Boolean> map = null;
        if(getArguments() != null)
            map = getArguments().getParcelable("permiss");
        if(map != null)
            permissions = new ConfigLoader.PermissionMap(map.getMap());
        initViews(view);
        restoreItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data == null) return;
        Bundle bundle = data.getExtras();
        // Only request code 1 is handled; its "picked" extra has the same shape as the stored
        // lists (category number to keys) and replaces the whole grid.
        if (bundle == null || requestCode != 1) return;
        ParcelableMap<Integer, Collection<String>> map = bundle.getParcelable("picked");
        if(map == null) return;

        buildShowItems(map.getMap());
    }

    public List<ShowItemKeys> getItems() { return items; }

    protected void restoreItems() {
        store = new ShowItemPrefs(getActivity());
        // 恢复成上一次的界面显示
        Map<Integer, Collection<String>> items = store.getShowItems(saveKey);
        // With nothing saved, categories 0 and 1 share one LinkedHashSet of the default order. The
        // in-place filtering in buildShowItems therefore changes both entries; repeating the same
        // removals for category 1 has no further effect.
        if(StringUtils.isEmpty(items)) {
            items = new LinkedHashMap<>();
            Collection<String> collection = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array
                    .default_order)));
            items.put(0, collection);
            items.put(1, collection);
        }
        buildShowItems(items);
    }

    /**
     * The removals below change the passed collections in place, so the caller's map (saved or
     * picked) ends up holding the filtered keys.
     */
    private void buildShowItems(final Map<Integer, Collection<String>> pair) {
        items.clear();
        // Indexed by category number 0–4 to label each category's header entry.
        String[] items_list = ShowItemKeys.CATEGORIES;
        List<String> warn_list = Arrays.asList(getResources().getStringArray(R.array.warn_item));
        // A mutable copy so the branch-only audit keys can be appended when branch support is on;
        // category 4 entries are built against this list.
        List<String> audit_list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.audit_list)));
        if(BaseApplication.isBranchSupport())
            audit_list.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));

        for (int t = 0; t < 5; t++) {
            Collection<String> collect = pair.get(t);
            if(StringUtils.isEmpty(collect)) continue;
            // The header is added before filtering, so a category whose keys are all removed below
            // still shows its header.
            items.add(new ShowItemKeys(-1, -1, items_list[t]));

            switch(t) {
                case 0: case 1:
                    if(!BaseApplication.isBranchSupport()) collect.removeAll(Arrays.asList(getResources()
                                                                                   .getStringArray(R.array.jg_all_orders)));
                    if(BuildFlags.isStaging()) {
                        collect.removeAll(Arrays.asList("ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"));
                    }
                    if(!BuildFlags.isLocal()) {
                        collect.removeAll(Arrays.asList("ywxshh", "ckrkd", "ckckd", "xsddqcgzb", "lx"));
                    } else if(BuildFlags.isDebug()) {
                        collect.removeAll(Arrays.asList("ckrkd", "ckckd"));
                    }
                    break;
                case 2:
                    if(BuildFlags.isStaging()) collect.remove("xsdzcx");
                    if(BuildFlags.isBeta()) collect.removeAll(Arrays.asList("ddqd", "pzgl"));
                    if(!BaseApplication.isBranchSupport()) collect.removeAll(Arrays.asList(getResources()
                                                                                   .getStringArray(R.array.jg_report_order)));
                    if(!BuildFlags.isLocal()) collect.remove("xlhztb");
                    break;
                case 3:
                    if(BuildFlags.isStaging()) { // 预览版屏蔽超期预警
                        List<String> warn = Arrays.asList(
                                "超期应收款",
                                "超期应付款",
                                "客户无交易预警",
                                "交货日期报警"
                        );
                        collect.removeAll(warn);
                    }
                    if (!BuildFlags.isLocal()) collect.remove("保质期报警");
                    // 继续执行审核类别的过滤
                case 4:
                    // Reached by category 4 and, through the fall-through, by category 3, so both
                    // drop the branch-only audit keys when branch support is off.
                    if(!BaseApplication.isBranchSupport()) collect.removeAll(Arrays.asList(getResources()
                                                                                   .getStringArray(R.array.jg_audit_list)));
                    if (BuildFlags.isDebug())
                        collect.removeAll(Arrays.asList("仓库出库单", "仓库入库单"));
                    break;
                default: break;
            }
            // Categories 0–2 take only the key, category 3 also gets the warning key list, and
            // category 4 gets the audit key list.
            for(String key : collect) {
                if(t < 3)
                    items.add(new ShowItemKeys(t, key));
                else if(t == 3)
                    items.add(new ShowItemKeys(warn_list, t, key));
                else
                    items.add(new ShowItemKeys(audit_list, t, key));
            }
        }
        // 初始化信息
        adapter.notifyDataSetChanged();
        // The adapter decides from the built items whether alerts apply; pull-to-refresh is
        // allowed only then, and loading is skipped entirely in offline mode.
        adapter.checkAlerted();
        refreshLayout.setEnabled(adapter.isAlerted());
        if (adapter.isAlerted() && !BaseApplication.isOffMode())
            loadSections();
    }

    /**
     * Each loader runs at most once per call, and only if at least one entry of that category is
     * present.
     */
    protected void loadSections() {
        for (ShowItemKeys keys : adapter.getItems()) {
            if (keys.getType() != 3) continue;
            loadWarnList();
            break;
        }
        for (ShowItemKeys keys : adapter.getItems()) {
            if (keys.getType() != 4) continue;
            loadAuditList();
            break;
        }
    }

    private void loadAuditList() {
        // The positional parameters are passed to dataCapture.load in exactly this order.
        List<Object> param = new ArrayList<>();
        param.add(74);
        param.add(-1);
        param.add(4);
        param.add("");
        param.add(BaseApplication.getUserID());
        param.add(1);
        param.add(0);
        param.add(20);

        dataCapture.load(new DataCallback() {
            @Override public void onSuccess(List<Map<String, String>> result, String[] columnIndexMap, boolean isCache) {
                // Every audit key is first reset to a count of "0". Fresh (non-cache) rows then
                // set counts, using column 1 as the key and column 2 as the value, so a cached
                // result shows zeros.
                setAuditItems(getResources().getStringArray(R.array.audit_list));
                if (!isCache) {
                    for (Map<String, String> row : result)
                        adapter.putCount(row.get(columnIndexMap[1]), row.get(columnIndexMap[2]));
                }
                // The refresh indicator is finished on both success and error, so a
                // pull-to-refresh never stays spinning.
                refreshLayout.finishRefresh();
                adapter.notifyDataSetChanged();
            }

            @Override public void onError(String error, Exception e) {
                DialogUtils.showError(getContext(), error);
                refreshLayout.finishRefresh();
            }
        }, param);
    }

    /**
     * Registers the keys and zeroes their counts, so keys missing from the result still display a
     * value.
     */
    private void setAuditItems(String[] keys) {
        adapter.setKeys(keys);
        for(String key : keys)
            adapter.putCount(key, "0");
        adapter.notifyDataSetChanged();
    }

    private void loadWarnList() {
        List<Object> list_param = new ArrayList<>();
        list_param.add(0);
        list_param.add(BaseApplication.getUserID());
        list_param.add(new Date());
        // The preference value is sent as a string; the default is "5" when the user has not set
        // it.
        list_param.add(PrefsHelper.getUserPreferences(requireContext()).getString("dayOutTime", "5")); // 获取预警超过天数，默认5天

        dataCapture.loadWithFlag(new DataCallback() {
            @Override public void onSuccess(List<Map<String, String>> result, String[] columnIndexMap, boolean isCache) {
                // Resets to the warning keys with zero counts. For fresh data, the keys are then
                // replaced by the result's column names and each row is recorded as an alert.
                setAuditItems(getResources().getStringArray(R.array.warn_item));
                if (!isCache) {
                    adapter.setKeys(columnIndexMap);
                    for (Map<String, String> map : result)
                        adapter.recordAlert(map);
                }
                refreshLayout.finishRefresh();
                adapter.notifyDataSetChanged();
            }

            @Override public void onError(String error, Exception e) {
                DialogUtils.showError(getContext(), error);
                refreshLayout.finishRefresh();
            }
        }, list_param, false);
    }

    /**
     * Must run before restoreItems: buildShowItems uses adapter and refreshLayout, and
     * loadSections uses dataCapture, which are all created here.
     */
    private void initViews(View view) {
        dataCapture = LoaderFactory.create(this, 3);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setRefreshHeader(new LoadingHeader(requireContext()));
        Rect offsets = new Rect(-1, -1, -1, -1);
        recyclerView.addItemDecoration(new RectItemDecoration(offsets));

        layoutManager = new GridLayoutManager(getActivity(), 4);
        onConfigurationChanged(getResources().getConfiguration());
        layoutManager.setItemPrefetchEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ShowItemAdapter();
        // Counts are initialised against the fragment's list before items are built, and
        // buildShowItems later notifies the adapter of the change.
        adapter.initCounts(items);
        recyclerView.setAdapter(adapter);

        // 拖动时的回调
        SwipeAndDragCallback callback = new SwipeAndDragCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                0) {
            @Override
            public boolean canMoveTo(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Whether the move is accepted is left to the adapter's moveItem result.
                return adapter.moveItem(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            }

            @Override
            public void handleSwipe(RecyclerView.ViewHolder source) {
                adapter.removeAt(source.getBindingAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder source, int state) {
                super.onSelectedChanged(source, state);
                // Vibrates for 100 ms when a drag or swipe starts, as feedback that the item was
                // picked up.
                if (state != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // 触发震动
                    Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Service
                                                                                          .VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(100);
                }
                // While an item is held, both pull-to-refresh and the pager's touch interception
                // are turned off so the gesture stays with the grid; they return when the state
                // goes back to idle.
                HomeFragment.this.setSwipeEnabled(state == ItemTouchHelper.ACTION_STATE_IDLE);
            }
        };
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
        adapter.setOnItemClickListener((itemView, position) -> onItemClick(itemView, position));
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setEnableLoadMore(false);
    }

    private void onItemClick(View view, int position) {
        List<ShowItemKeys> items = adapter.getItems();
        // The position indexes the adapter's list, which can differ from the fragment's items
        // after drags or removals.
        items.get(position).startActivity(this, permissions);
    }

    private void onRefresh(RefreshLayout refreshlayout) {
        loadSections();
    }

    private void setSwipeEnabled(boolean enable) {
        // Refresh is re-enabled only when alerts apply, so returning to idle does not enable it
        // for a grid without alerts.
        refreshLayout.setEnabled(adapter.isAlerted() && enable);
        ViewPager2 viewPager = requireActivity().findViewById(R.id.view_pager);
        // Stops the activity's ViewPager2 from claiming a horizontal drag as a page swipe while an
        // item is moved.
        viewPager.requestDisallowInterceptTouchEvent(!enable);
    }
}
