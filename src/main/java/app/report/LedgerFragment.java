/*
 * Shows a paged ledger list with running totals in a footer, in one of two modes chosen by the
 * "leger" argument. requestPage builds a positional parameter list for the current mode, dates,
 * page size and index, and sends it through dataCapture with this fragment as callback. onResult
 * appends the page, advances pageIndex, adds the page's money columns to the totals and rewrites
 * the footer. Pulling up at the list end loads the next page. applyFilter and onStartDateChanged
 * reset totals, list and page index before querying again from page 1.
 */
package app.report;

import app.adapter.PayInSummaryAdapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import loader.DataCallback;
import app.util.AppUtils;
import app.util.StringUtils;

import views.XListView;

public class LedgerFragment extends BaseScanFragment implements DataCallback {

    /**
     * Sent only in customer mode; set from the "客户名称" filter value and defaults to empty.
     */
    private String customerName = "";
    private int pageSize = 20;
    /**
     * 1-based number of the next page to request. Each non-time result increments it, and it is
     * reset to 1 whenever the query changes.
     */
    private int pageIndex = 1;
    private String startDate;
    private String endDate;
    private XListView listView;
    private PayInSummaryAdapter adapter;
    /**
     * Running sums over every page loaded since the last reset, kept exact as BigDecimal.
     * totalCost is only added to in customer mode.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalCost;
    private BigDecimal totalRefund;
    private BigDecimal totalNet;
    private boolean byCustomer;

    /**
     * Both dates start at the server date formatted by StringUtils.dateFormat, so the first query
     * covers a single day.
     */
    public LedgerFragment() {
        endDate = startDate = StringUtils.dateFormat.format(BaseApplication.getServerDate());
        totalAmount = BigDecimal.ZERO;
        totalCost = BigDecimal.ZERO;
        totalRefund = BigDecimal.ZERO;
        totalNet = BigDecimal.ZERO;
        byCustomer = true;
    }

    /**
     * Parameters are positional, and the two modes use different orders and members. The second
     * mode sends no customer name or end date, so only startDate limits it.
     */
    private void requestPage() {
        List<Object> params = new ArrayList<>();
        if (byCustomer) {
            params.add(54);
            params.add(customerName);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(BaseApplication.getUserID());
            params.add(startDate);
            params.add(endDate);
        } else {
            params.add(106);
            params.add(pageSize);
            params.add(pageIndex);
            params.add(startDate);
            params.add(BaseApplication.getID());
            params.add(BaseApplication.getUserID());
        }
        dataCapture.request(this, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ledger, container, false);
        listView = view.findViewById(R.id.listView);
        // Paging is driven by pull-to-load; refresh is disabled and onRefresh does nothing.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onLoadMore() {
                requestPage();
            }

            @Override
            public void onRefresh() {
            }
        });
        adapter = new PayInSummaryAdapter(getActivity());
        adapter.setColumnCount(3);
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
        // Read after the adapter exists so the highlight column (13 in customer mode, 0 otherwise)
        // and the first requestPage use it. getArguments() must be non-null here.
        byCustomer = getArguments().getBoolean("leger", false);
        adapter.setHighlightColumn(byCustomer ? 13 : 0);
        ((BaseActivity) getActivity()).setMoreIcon(R.drawable.ic_baseline_filter_alt_24);
        requestPage();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Queries on becoming visible only when StringUtils.isEmpty treats the adapter count
            // as empty, so a loaded list is kept.
            if (StringUtils.isEmpty(adapter.getCount()))
                requestPage();
        }
        if (!hidden)
            ((BaseActivity) getActivity()).setMoreIcon(R.drawable.ic_baseline_filter_alt_24);
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Clears list and totals before reading the bundle. A missing "enddate" falls back to the new
     * startDate, not the old endDate, so a bundle with only a start date queries a single day.
     */
    public void applyFilter(Bundle params) {
        totalAmount = BigDecimal.ZERO;
        totalCost = BigDecimal.ZERO;
        totalRefund = BigDecimal.ZERO;
        totalNet = BigDecimal.ZERO;
        adapter.clear();
        ((BaseActivity) getActivity()).hideLoading();
        customerName = params.getString("客户名称", "");
        startDate = params.getString("startdate", startDate);
        endDate = params.getString("enddate", startDate);
        pageIndex = 1;
        requestPage();
    }

    /**
     * Always stores the date, but reloads only when dataCapture exists and the fragment is
     * visible; otherwise the date applies on the next requestPage. endDate is left unchanged.
     */
    public void onStartDateChanged(String startDate) {
        this.startDate = startDate;
        if (dataCapture != null) {
            if (isVisible()) {
                adapter.clear();
                totalAmount = BigDecimal.ZERO;
                totalCost = BigDecimal.ZERO;
                totalRefund = BigDecimal.ZERO;
                totalNet = BigDecimal.ZERO;
                pageIndex = 1;
                requestPage();
            }
        }
    }

    @Override
    public void onResult(List<Map<String, String>> list, String[] headers, boolean time) {
        if (getActivity() == null)
            return;
        listView.stopRefresh();
        listView.stopLoadMore();
        adapter.setHeaderTitles(headers);
        ((BaseActivity) getActivity()).hideLoading();
        // A time result adds nothing; it only toasts when the list holds no data rows, counting
        // without header and footer views.
        if (!time) {
            pageIndex++;
            // Customer mode sums columns 3–6 into amount, cost, refund and net. The other mode
            // sums columns 3–5 into amount, refund and net, leaving cost at zero.
            if (byCustomer)
                for (Map<String, String> item : list) {
                    totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(headers[3])));
                    totalCost = totalCost.add(AppUtils.toBigDecimal(item.get(headers[4])));
                    totalRefund = totalRefund.add(AppUtils.toBigDecimal(item.get(headers[5])));
                    totalNet = totalNet.add(AppUtils.toBigDecimal(item.get(headers[6])));
                }
            else
                for (Map<String, String> item : list) {
                    totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(headers[3])));
                    totalRefund = totalRefund.add(AppUtils.toBigDecimal(item.get(headers[4])));
                    totalNet = totalNet.add(AppUtils.toBigDecimal(item.get(headers[5])));
                }

            adapter.addAll(list);
        } else {
            if (adapter.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() == 0)
                Toast.makeText(getActivity(), "没有找到符合的内容", Toast.LENGTH_SHORT).show();
        }
        listView.stopRefresh();
        listView.stopLoadMore();
        // Footer cells are indexed by column. Customer mode fills 0–3; the other mode blanks 0 and
        // 1 so its three totals sit under columns 2–4. The footer is rebuilt on every result, time
        // results included.
        SparseArray<String> footer = new SparseArray<>();
        if (byCustomer) {
            footer.put(0, AppUtils.formatMoney(totalAmount));
            footer.put(1, AppUtils.formatMoney(totalCost));
            footer.put(2, AppUtils.formatMoney(totalRefund));
            footer.put(3, AppUtils.formatMoney(totalNet));
        } else {
            footer.put(0, "");
            footer.put(1, "");
            footer.put(2, AppUtils.formatMoney(totalAmount));
            footer.put(3, AppUtils.formatMoney(totalRefund));
            footer.put(4, AppUtils.formatMoney(totalNet));
        }
        adapter.updateFooter(footer, footer.size());
    }

    /**
     * pageIndex is not advanced here, so the next load-more requests the same page again; stopping
     * the indicators lets the user pull again.
     */
    @Override
    public void onFailure(String message, Exception e) {
        if (getActivity() == null)
            return;
        ((BaseActivity) getActivity()).showErrorMessage(message);
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
