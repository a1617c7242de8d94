/*
 * Builds the home list of audit entries from saved preferences merged with resource defaults.
 * restoreItems fills the inherited items list with a header for each stored category, each
 * followed by its entries, and then refreshes the adapter. onResume calls loadSections every time
 * the screen comes back.
 */
package app.report;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.util.BuildFlags;
import app.util.ShowItemPrefs;
import app.util.StringUtils;

public class AuditCategoryFragment extends HomeFragment {
    @Override
    public void onResume() {
        super.onResume();
        loadSections();
    }

    /**
     * Audits live under category key 4. When nothing is stored, or the stored map holds no audit
     * category, the full default list is used.
     */
    @Override
    protected void restoreItems() {
        saveKey="saveAudit";
        store =new ShowItemPrefs(getActivity());
        Map<Integer, Collection<String>> savedItems= store.getShowItems(saveKey) ;
        Set<String> audits= new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.audit_list)));
        if( StringUtils.isEmpty(savedItems)||
               savedItems.get(4)==null   ) {
            savedItems=new LinkedHashMap<>();
            savedItems.put(4,audits);
        }
        // When the default set was used, category 4 and audits are the same set object. Removing
        // or adding branch entries here therefore also changes the option list given to each item
        // below, and LinkedHashSet drops the entries added twice.
        if(!BaseApplication.isBranchSupport())
            savedItems.get(4).removeAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
        else {
            audits.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
            savedItems.get(4).addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
        }
        if(BuildFlags.isDebug()) {
            savedItems.get(4).removeAll(Arrays.asList("仓库出库单", "仓库入库单"));
        }
        // Each entry gets its own copy of audits as its selectable options. Each header uses -1
        // for both ids and takes its title from CATEGORIES by key, so every stored key must be a
        // valid index into that array.
        for (Map.Entry<Integer, Collection<String>> entry : savedItems.entrySet()) {
            items.add(new ShowItemKeys(-1,-1, ShowItemKeys.CATEGORIES[entry.getKey()]));
            for (String item : entry.getValue()) {
                items.add(new ShowItemKeys(new ArrayList<>(audits), entry.getKey(), item));
            }
        }
        adapter.notifyDataSetChanged();
    }
}
