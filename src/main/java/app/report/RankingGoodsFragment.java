/*
 * Builds a goods ranking screen with a "today" list and a "this month" list. Each row shows a
 * ranking type, a top name, a quantity and an amount. When the view is created it loads the
 * ordergoods permissions and records whether amounts may be shown. It then either requests the
 * ranking data or re-attaches rows cached from an earlier view. Each response row is inflated from
 * ranking_item, placed in one list by its period column and kept in viewList, and its button opens
 * a detail screen chosen by its type.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.RankingMore;
import com.fensatra.t1fxzyb.activity.RankingNewMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

import loader.DataCallback;
import loader.DataLoader;

import app.api.LoaderFactory;

public class RankingGoodsFragment extends BaseFragment2 {

    private LinearLayout todayLayout, customLayout;
    /**
     * Created once per view in onCreateView and reused by loadRankData.
     */
    private DataLoader requester;
    /**
     * Set from the 查看金额权限 permission before any row is built; when false, rows show *** in place
     * of the amount.
     */
    private boolean isjine;
    /**
     * Column names from the last response: rows read the period at 0, type name at 1, top name at
     * 2, amount at 3 and quantity at 4.
     */
    private String[] tnames;
    private int page = 1;
    /**
     * Each entry maps one row's period label to its row view; it outlives the view hierarchy so
     * rows can be shown again without reloading.
     */
    private List<Map<String, View>> viewList;

    private void openRankingList(ConfigLoader.PermissionMap power) {
        // Without the 往来单位排行榜 permission only a toast appears and no screen opens.
        if (!AppUtils.toBoolean(power.get("往来单位排行榜"))) {
            DialogUtils.showToast(getActivity(), R.string.author_forbidden);
            return;
        }
        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        intent.putExtra("name", "往来单位排行榜");
        intent.putExtra("className", BillFilterFragment2.class.getCanonicalName());
        startActivity(intent);
    }

    private void showRankViews() {
        // An empty cache triggers a fresh load; the list is created first because onSuccess drops
        // data while viewList is null.
        if (viewList == null || viewList.isEmpty()) {
            viewList = new ArrayList<>();
            loadRankData();
        } else {
            // Only entries keyed 今日 or 本月 are re-attached, to the today and month lists
            // respectively.
            for (Map<String, View> item : viewList) {
                if (item.get("今日") != null) {
                    todayLayout.addView(item.get("今日"));
                } else if (item.get("本月") != null) {
                    customLayout.addView(item.get("本月"));
                }
            }
        }
    }

    private void onRankItemClick(Map item, View view) {
        // New-member rows open the member list with type 17, adding queryType 2 when the period
        // mentions 本月; every other row opens RankingMore with its raw type and period.
        if (item.get(tnames[1]).toString().contains("新增会员")) {
            Intent intent = new Intent(getActivity(), RankingNewMember.class);
            intent.putExtra("type", 17);
            if (item.get(tnames[0]).toString().contains("本月")) {
                intent.putExtra("queryType", 2);
            }
            intent.putExtra("title", "新增会员列表");
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), RankingMore.class);
            intent.putExtra("typename", (String) item.get(tnames[1]));
            intent.putExtra("datelimit", (String) item.get(tnames[0]));
            // The title is the period, plus the type with 最大 and 最多 removed, plus 排行, so period 今日
            // and type 最多销售 give 今日销售排行.
            intent.putExtra("title", item.get(tnames[0])
                    + item.get(tnames[1])
                    .toString()
                    .replace("最大", "")
                    .replace("最多", "") + "排行");
            intent.putExtra("callno", 43);
            startActivity(intent);
        }
    }

    private void onAmountPermission(ConfigLoader.PermissionMap power) {
        // Rows are only built after this runs, so isjine is set before addRankItem formats any
        // amount.
        isjine = power.get("查看金额权限");
        showRankViews();
    }

    private void onMoreClick(View v) {
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::openRankingList);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        todayLayout = view.findViewById(R.id.todaylayout);
        customLayout = view.findViewById(R.id.cust);
        requester = LoaderFactory.create(this, 0);
        // Permissions load asynchronously, and both rank lists stay empty until onAmountPermission
        // runs.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::onAmountPermission);
        LinearLayout rankLayout = view.findViewById(R.id.rank_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 1;
        View inflate = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView titleView = inflate.findViewById(R.id.typename);
        // Weight 1 lets the header title take the row's free width.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        params.weight = 1;
        titleView.setLayoutParams(params);
        titleView.setText("往来单位排行榜");
        inflate.findViewById(R.id.imageButton)
                .setOnClickListener(v -> onMoreClick(v));
        // Inserted at position 0 so the header sits above the other children of rank_layout.
        rankLayout.addView(inflate, 0, layoutParams);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the cached rows from their parents lets showRankViews add the same views to the
        // next view's layouts, because a view that still has a parent cannot be added again.
        customLayout.removeAllViews();
        todayLayout.removeAllViews();
        super.onDestroyView();
    }

    public void loadRankData() {
        DataCallback handler = new DataCallback() {

            @Override
            public void onSuccess(List<Map<String, String>> data, String[] tnames,
                                  boolean loadFromCache) {
                RankingGoodsFragment.this.tnames = tnames;
                // Data is used only after showRankViews has created the cache list.
                boolean hasViews = viewList != null;
                if (!loadFromCache && getActivity() != null && hasViews) {
                    for (Map<String, String> item : data) {
                        addRankItem(item);
                    }
                }
            }

            @Override
            public void onError(String err, Exception e) {
                // Errors are shown only while the fragment is marked visible to the user.
                if (getUserVisibleHint()) {
                    DialogUtils.showMessage(getActivity(), err);
                }
            }
        };
        List<Object> params = new ArrayList<>();
        // Parameters in order: the constant 43, the page starting at 1, the current time and the
        // user ID.
        params.add(43);
        params.add(page);
        params.add(new Date());
        params.add(BaseApplication.getUserID());
        requester.loadList(handler, params);
    }

    public void addRankItem(Map<String, String> item) {
        if (getActivity() == null) return;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 1;
        View inflate = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView typename = inflate.findViewById(R.id.typename);
        TextView name = inflate.findViewById(R.id.name);
        TextView number = inflate.findViewById(R.id.number);
        TextView jine = inflate.findViewById(R.id.money);
        ImageButton yes = inflate.findViewById(R.id.imageButton);
        // The click handler captures this row's data map for onRankItemClick.
        yes.setOnClickListener(v -> onRankItemClick(item, v));
        typename.setText(item.get(tnames[1]));
        name.setText(item.get(tnames[2]));
        number.setText(String.format("数量:%s", AppUtils.formatWithScale(item.get(tnames[4]), StringUtils.DEFAULT_SCALE)));
        jine.setText(String.format("金额:%s", isjine ? AppUtils.formatMoney(item.get(tnames[3])) : "***"));
        // New-member rows carry no amount, so the amount field is cleared.
        if (item.get(tnames[1]).contains("新增会员")) {
            number.setText(String.format("数量:%s", AppUtils.formatWithScale(item.get(tnames[4]), StringUtils.DEFAULT_SCALE)));
            jine.setText("");
        }

        // Debt rows hide the quantity field.
        if (item.get(tnames[1]).contains("欠款")) {
            number.setVisibility(View.GONE);
        }

        // Only the exact period 本月 goes to the month list; any other period goes to today's list.
        if (item.get(tnames[0]).equals("本月")) {
            customLayout.addView(inflate, layoutParams);
        } else {
            todayLayout.addView(inflate, layoutParams);
        }

        // Stored under the row's period so showRankViews can restore it to the matching list.
        Map<String, View> cmap = new HashMap<>();
        cmap.put(item.get(tnames[0]), inflate);
        viewList.add(cmap);
    }
}
