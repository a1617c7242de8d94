/*
 * Builds the list of order entries to show from saved preferences, then filters it by branch
 * support and build flags. The saved keys are replaced by the full resource list on first use or
 * when the counts differ. The result is flattened into items as a category header followed by its
 * keys.
 */
package app.report;

import app.util.BuildFlags;
import app.util.ShowItemPrefs;
import app.util.StringUtils;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderItemFragment extends HomeFragment {

    @Override
    protected void restoreItems() {
        saveKey = "saveBill";
        refreshLayout.setEnableRefresh(false);
        store = new ShowItemPrefs(getActivity());
        Map<Integer, Collection<String>> savedItems = store.getShowItems(saveKey);
        Set<String> newItemsKeys = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.orders_serach)));

        Integer category = 1;
        // Counts are compared before any of the filtering below, against the unfiltered resource
        // array.
        if (StringUtils.isEmpty(savedItems) || savedItems.get(category).size() != newItemsKeys.size()) {//用户第一次进入模块或者有新增项时，清空原来的key值以便重新加载
            savedItems = new LinkedHashMap<>();
            savedItems.put(category, newItemsKeys);
        }

        List<String> allOrders = Arrays.asList(getResources().getStringArray(R.array.jg_all_orders));

        // Branch orders are removed without branch support and added otherwise.
        if (!BaseApplication.isBranchSupport()) {
            savedItems.get(category).removeAll(allOrders);
        } else {
            savedItems.get(category).addAll(allOrders);
        }

        if (BuildFlags.isStaging()) {
            savedItems.get(category).removeAll(Arrays.asList("ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"));

        }

        if (!BuildFlags.isLocal()) {
            savedItems.get(category).removeAll(Arrays.asList("ywxshh", "ckrkd", "ckckd", "xsddqcgzb", "lx"));
        } else {
            if (BuildFlags.isDebug()) {
                savedItems.get(category).removeAll(Arrays.asList("ckrkd", "ckckd"));
            }
        }

        // Each category yields a header item with ids -1, followed by one item per key.
        for (Map.Entry<Integer, Collection<String>> entry : savedItems.entrySet()) {
            items.add(new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[entry.getKey()]));//添加分类标题
            for (String key : entry.getValue())
                items.add(new ShowItemKeys(entry.getKey(), key));//添加一个子项
        }

        adapter.notifyDataSetChanged();
    }
}
