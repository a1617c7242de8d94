/*
 * Shows a staff sales ranking screen: a header row that opens a filtered screen, then ranking rows
 * split into two containers by their period column. Permissions load in onCreateView, and the
 * callback stores the amount flag, sets loaded and calls refreshViews, which re-adds cached row
 * views or calls loadRankings. Each query result first adds a fixed "业务员成单金额排行" entry, then the
 * returned rows when the cache was empty beforehand. addRankingItem builds each view, attaches it
 * only while loaded, and caches it under its period value. onDestroyView detaches the views and
 * clears loaded.
 */
package app.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.RankingMore;
import com.fensatra.t1fxzyb.activity.StaffSalesRanking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loader.DataCallback;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

public class StaffRankFragment extends BaseScanFragment {

    private LinearLayout todayLayout;
    private LinearLayout custLayout;
    /**
     * Column names from the last query, read by position: 0 name, 2 quantity, 3 amount, 4 period,
     * 5 ranking type.
     */
    private String[] headers;
    private boolean loaded = false;
    private boolean canViewAmount;

    /**
     * Cache of built row views keyed by each row's period value. refreshViews only re-attaches
     * entries keyed "今日" or "本月".
     */
    private List<Map<String, View>> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        todayLayout = view.findViewById(R.id.todaylayout);
        custLayout = view.findViewById(R.id.cust);
        // This permission load starts the first query, since onPermissionLoaded calls
        // refreshViews.
        new ConfigLoader(this, "ordergoods").loadWithCallback(map -> {
            onPermissionLoaded(map);
        });
        // ========= 业务员销售排行榜 ============
        LinearLayout layout = view.findViewById(R.id.rank_layout);
        LinearLayout.LayoutParams paramsRanking = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRanking.topMargin = 1;
        View rankingView = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView typeNameTv = rankingView.findViewById(R.id.typename);
        LinearLayout.LayoutParams typeNameParams = (LinearLayout.LayoutParams) typeNameTv.getLayoutParams();
        typeNameParams.weight = 1f;
        typeNameTv.setLayoutParams(typeNameParams);
        typeNameTv.setText("业务员销售排行");
        ImageButton moreBtn = rankingView.findViewById(R.id.imageButton);
        moreBtn.setOnClickListener(v -> onStaffRankingClick(v));
        layout.addView(rankingView, 0, paramsRanking);
        return view;
    }

    /**
     * Reloads ordergoods permissions on every header click before deciding whether to open the
     * filtered screen.
     */
    private void onStaffRankingClick(View view) {
        new ConfigLoader(this, "ordergoods").loadWithCallback(map -> {
            openStaffRanking(map);
        });
    }

    @Override
    public void onDestroyView() {
        // Detaches cached views so the next refreshViews can add them to the new containers; rows
        // is kept.
        todayLayout.removeAllViews();
        custLayout.removeAllViews();
        loaded = false;
        super.onDestroyView();
    }

    /**
     * Clears the cache and sends the positional list 44, 1, the current date and the user ID. The
     * callback stores headers before building any row, because addRankingItem indexes into them.
     */
    public void loadRankings() {
        rows.clear();
        DataCallback callback = new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] headers, boolean time) {
                StaffRankFragment.this.headers = headers;
                // Taken before the fixed entry is added; afterwards rows always holds that entry,
                // so this must reflect the cache as it was when the result arrived.
                boolean empty = StringUtils.isEmpty(rows);
                // Fixed entry that opens the staff order amount ranking
                Map<String, String> item = new HashMap<>();
                item.put("排行模式", "业务员成单金额排行");
                item.put("职员ID", "");
                item.put("额", "0");
                item.put("查询模式", "今日");
                item.put("职员名称", "");
                addRankingItem(item);
                // Returned rows are added only with an activity, for a non-time result, and when
                // the cache was empty beforehand.
                if (getActivity() != null && !time && empty)
                    for (Map<String, String> row : data)
                        addRankingItem(row);
            }

            @Override
            public void onFailure(String message, Exception e) {
                DialogUtils.showError(getActivity(), message);
            }
        };
        List<Object> params = new ArrayList<>();
        params.add(44);
        params.add(1);
        params.add(new Date());
        params.add(BaseApplication.getUserID());
        dataCapture.request(callback, params);
    }

    private void onPermissionLoaded(ConfigLoader.PermissionMap map) {
        canViewAmount = map.get("查看金额权限");
        loaded = true;
        refreshViews();
    }

    private void addRankingItem(Map<String, String> item) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        View view = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView typeNameTv = view.findViewById(R.id.typename);
        TextView nameTv = view.findViewById(R.id.name);
        TextView numberTv = view.findViewById(R.id.number);
        TextView moneyTv = view.findViewById(R.id.money);
        ImageButton moreBtn = view.findViewById(R.id.imageButton);
        // The type column decides both the click target and the text. The fixed "业务员成单金额排行" entry
        // shows only its type, with empty name, quantity and amount.
        String type = StringUtils.toStr(item.get(headers[5]));
        moreBtn.setOnClickListener(v -> openRankingDetail(type, item, v));
        typeNameTv.setText(type);
        if (!"业务员成单金额排行".equals(type)) {
            nameTv.setText(item.get(headers[0]));
            // Types containing "回款" hide the quantity line. Amounts show "***" without the amount
            // right.
            if (type.contains("回款"))
                numberTv.setVisibility(View.GONE);
            else
                numberTv.setText(String.format("数量:%s", AppUtils.formatWithScale(item.get(headers[2]), StringUtils.scale)));
            moneyTv.setText(String.format("金额:%s", canViewAmount ? AppUtils.formatMoney(item.get(headers[3])) : "***"));
        } else {
            nameTv.setText("");
            numberTv.setText("");
            moneyTv.setText("");
        }
        // Attached only while loaded, but cached either way so refreshViews can attach it later.
        if (loaded) {
            if ("今日".equals(item.get(headers[4])))
                todayLayout.addView(view, params);
            else
                custLayout.addView(view, params);
        }
        // Keyed by the raw period value, so a row whose period is neither "今日" nor "本月" is cached
        // but never re-added by refreshViews.
        Map<String, View> viewMap = new HashMap<>();
        viewMap.put(item.get(headers[4]), view);
        rows.add(viewMap);
    }

    /**
     * A null or empty cache starts a query. Otherwise cached views are re-added with new
     * MATCH_PARENT/WRAP_CONTENT params, which, unlike addRankingItem's, set no top margin.
     */
    private void refreshViews() {
        if (rows == null || rows.isEmpty()) {
            rows = new ArrayList<>();
            loadRankings();
        } else {
            for (Map<String, View> m : rows) {
                if (m.get("今日") != null)
                    todayLayout.addView(m.get("今日"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                else if (m.get("本月") != null)
                    custLayout.addView(m.get("本月"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private void openRankingDetail(String type, Map<String, String> item, View view) {
        // Uses contains rather than equals, so any type including "业务员成单金额排行" opens
        // StaffSalesRanking. Other types open RankingMore with callno 44; for example, period "本月"
        // and type "回款最多" give the title "本月回款排行".
        if (type.contains("业务员成单金额排行")) {
            startActivity(new Intent(getActivity(), StaffSalesRanking.class));
        } else {
            Intent intent = new Intent(getActivity(), RankingMore.class);
            intent.putExtra("typename", item.get(headers[5]));
            intent.putExtra("datelimit", item.get(headers[4]));
            intent.putExtra("title", item.get(headers[4]) + type.replace("最大", "").replace("最多", "") + "排行");
            intent.putExtra("callno", 44);
            startActivity(intent);
        }
    }

    private void openStaffRanking(ConfigLoader.PermissionMap map) {
        // Without the "业务员销售排行榜" right it shows the forbidden message and opens nothing; otherwise
        // it hosts SalesmanFilterFragment in BaseFragmentActivity by class name.
        if (!AppUtils.toBoolean(map.get("业务员销售排行榜"))) {
            DialogUtils.showMessage(getActivity(), R.string.author_forbidden);
            return;
        }
        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        intent.putExtra("name", "业务员销售排行");
        intent.putExtra("className", SalesmanFilterFragment.class.getCanonicalName());
        startActivity(intent);
    }

}
