/*
 * Shows a goods sales ranking screen: a fixed header row whose button opens a filtered ranking
 * screen, followed by ranking rows split between two containers by each row's period value.
 * onCreateView inflates the layout and asks ConfigLoader for permissions. When they arrive,
 * onPermissionLoaded records the amount and cost flags, sets loaded and calls refreshViews, which
 * either re-adds cached row views or starts loadRankings. Each queried row becomes a view through
 * addRankingItem, which also caches it in rows so a recreated view can reuse it. onDestroyView
 * detaches the row views and clears loaded, so the next permission callback re-attaches them.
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

public class GoodsRankFragment extends BaseScanFragment {

    /**
     * Holds rows whose period column equals "今日"; custLayout holds every other row.
     */
    private LinearLayout todayLayout;
    private LinearLayout custLayout;
    /**
     * Column names from the last query result, read by position: 0 period, 1 ranking type, 3 name,
     * 4 quantity, 5 amount. They must be set before addRankingItem or openRankingMore runs.
     */
    private String[] headers;
    /**
     * True only between a permission callback and onDestroyView; while false, addRankingItem
     * builds and caches views without attaching them.
     */
    private boolean loaded = false;
    private boolean canViewAmount;
    private boolean canViewCost;

    /**
     * One single-entry map per built row, keyed by "今日" or "本月". Null until the first refreshViews
     * creates it.
     */
    private List<Map<String, View>> rows;

    /**
     * Runs after a header-button click has loaded permissions. Without the "商品销售排行榜" right it
     * shows the forbidden message and opens nothing; otherwise it opens BaseFragmentActivity
     * hosting SalesFilterFragment by class name.
     */
    private void openGoodsRanking(ConfigLoader.PermissionMap map) {
        if (!AppUtils.toBoolean(map.get("商品销售排行榜"))) {
            DialogUtils.showMessage(getActivity(), R.string.author_forbidden);
            return;
        }
        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        intent.putExtra("name", "商品销售排行榜");
        intent.putExtra("className", SalesFilterFragment.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * When StringUtils.isEmpty treats rows as non-empty, the cached views are re-added, so rows
     * built earlier reappear after the view is recreated without a new query. They were detached
     * in onDestroyView, so they have no parent here.
     */
    private void refreshViews() {
        if (!StringUtils.isEmpty(rows)) {
            for (Map<String, View> map : rows) {
                if (map.get("今日") != null)
                    todayLayout.addView(map.get("今日"));
                else if (map.get("本月") != null)
                    custLayout.addView(map.get("本月"));
            }
        } else {
            // Created before loadRankings because its first step calls rows.clear().
            rows = new ArrayList<>();
            loadRankings();
        }
    }

    /**
     * Opens RankingMore for one row with its type, period and a title built from them. For
     * example, period "今日" and type "销量最多" give the title "今日销量排行".
     */
    private void openRankingMore(Map<String, String> item, View view) {
        Intent intent = new Intent(getActivity(), RankingMore.class);
        intent.putExtra("typename", item.get(headers[1]));
        intent.putExtra("datelimit", item.get(headers[0]));
        intent.putExtra("title", item.get(headers[0]) + item.get(headers[1]).replace("最大", "").replace("最多", "") + "排行");
        intent.putExtra("callno", 42);
        startActivity(intent);
    }

    /**
     * The flags are stored before refreshViews, so rows built by the resulting query read them.
     * Cached rows keep the text they were built with.
     */
    private void onPermissionLoaded(ConfigLoader.PermissionMap map) {
        canViewAmount = map.get("查看金额权限");
        canViewCost = map.get("查看成本权限");
        loaded = true;
        refreshViews();
    }

    /**
     * Permissions are loaded again on each click rather than reusing the ones from onCreateView.
     */
    private void onRankingButtonClick(View view) {
        new ConfigLoader(this, "ordergoods").loadWithCallback(map -> {
            openGoodsRanking(map);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        todayLayout = view.findViewById(R.id.todaylayout);
        custLayout = view.findViewById(R.id.cust);
        // This load drives the first query: no ranking request is made until onPermissionLoaded
        // calls refreshViews.
        new ConfigLoader(this, "ordergoods").loadWithCallback(map -> {
            onPermissionLoaded(map);
        });
        // ========= 商品销售排行榜 ============
        LinearLayout layout = view.findViewById(R.id.rank_layout);
        LinearLayout.LayoutParams paramsRanking = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRanking.topMargin = 1;
        // The header reuses the ranking_item layout. Its type label gets weight 1 so it fills the
        // row, and only the label and button are set.
        View rankingView = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView typeNameTv = rankingView.findViewById(R.id.typename);
        LinearLayout.LayoutParams typeNameParams = (LinearLayout.LayoutParams) typeNameTv.getLayoutParams();
        typeNameParams.weight = 1f;
        typeNameTv.setLayoutParams(typeNameParams);
        typeNameTv.setText("商品销售排行榜");
        ImageButton moreBtn = rankingView.findViewById(R.id.imageButton);
        moreBtn.setOnClickListener(v -> onRankingButtonClick(v));
        // Inserted at index 0 so the header sits above any children already in rank_layout.
        layout.addView(rankingView, 0, paramsRanking);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches cached row views from the old containers so refreshViews can add them to the
        // new ones; rows itself is kept.
        custLayout.removeAllViews();
        todayLayout.removeAllViews();
        loaded = false;
        super.onDestroyView();
    }

    public void loadRankings() {
        rows.clear();
        DataCallback callback = new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] headers, boolean time) {
                // Stored even when the fragment is detached, since addRankingItem and
                // openRankingMore index into these headers.
                GoodsRankFragment.this.headers = headers;
                if (getActivity() == null)
                    return;
                boolean empty = StringUtils.isEmpty(rows);
                // Rows are added only for a non-time result and only if the cache was empty when
                // the result arrived, so a second delivery does not duplicate rows.
                if (!time && empty)
                    for (Map<String, String> item : data)
                        addRankingItem(item);
            }

            @Override
            public void onFailure(String message, Exception e) {
                DialogUtils.showError(getActivity(), message);
            }
        };
        dataCapture.query(callback, 42, 1, new Date(), BaseApplication.getUserID());
    }

    public void addRankingItem(Map<String, String> item) {
        if (getActivity() == null)
            return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        View view = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView typeNameTv = view.findViewById(R.id.typename);
        TextView nameTv = view.findViewById(R.id.name);
        TextView numberTv = view.findViewById(R.id.number);
        TextView moneyTv = view.findViewById(R.id.money);
        ImageButton moreBtn = view.findViewById(R.id.imageButton);
        moreBtn.setOnClickListener(v -> openRankingMore(item, v));
        typeNameTv.setText(item.get(headers[1]));
        nameTv.setText(item.get(headers[3]));
        numberTv.setText(String.format("数量:%s", AppUtils.formatWithScale(item.get(headers[4]), StringUtils.scale)));
        // Rows whose type contains "毛利" need both the amount and cost rights to show the value;
        // other rows need only the amount right. Without them "***" is shown.
        if (item.get(headers[1]).contains("毛利"))
            moneyTv.setText(String.format("毛利:%s", canViewAmount && canViewCost ? AppUtils.formatMoney(item.get(headers[5])) : "***"));
        else
            moneyTv.setText(String.format("折后金额:%s", canViewAmount ? AppUtils.formatMoney(item.get(headers[5])) : "***"));

        // The period column picks both container and cache key: "今日" goes to todayLayout, and any
        // other value goes to custLayout under key "本月".
        if ("今日".equals(item.get(headers[0]))) {
            if (loaded)
                todayLayout.addView(view, params);
            Map<String, View> viewMap = new HashMap<>();
            viewMap.put("今日", view);
            rows.add(viewMap);
        } else {
            if (loaded)
                custLayout.addView(view, params);
            Map<String, View> viewMap = new HashMap<>();
            viewMap.put("本月", view);
            rows.add(viewMap);
        }
    }

}
