/*
 * Loads a summary report for the current user and a chosen date, and shows it in eight text
 * fields. loadSummary starts a request through LoaderFactory and fills the fields in the order the
 * response rows arrive. Rows whose label has 率 or 比 are shown as percentages, and all other rows
 * are shown as money. A generation counter lets only the latest request's network response update
 * the views. The fill position also shows whether anything has been displayed yet, and that
 * decides whether to reload when the fragment becomes visible again.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import loader.DataCallback;

import app.api.LoaderFactory;

public class IndexFragment extends BaseFragment2 {

    private TextView[] textViews;
    /**
     * Starts as the server date formatted with StringUtils.DATE_FORMAT; setDate replaces it.
     */
    private String date = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate());
    /**
     * Next text field to fill; it stays 0 until a network response writes a row, so
     * onHiddenChanged reads 0 as "nothing loaded yet".
     */
    private int index = 0;
    /**
     * Incremented per request; each callback captures its own value and drops its data if a newer
     * request has started since.
     */
    private int loadGeneration = 0;

    private void loadSummary() {
        index = 0;
        final int generation = ++loadGeneration;
        LoaderFactory.create(this, 0).load(new DataCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> data, String[] tnames,
                                  boolean loadFromCache) {
                if (getActivity() != null) {
                    // Cached results are ignored, so the fields are only written from a fresh
                    // response.
                    if (!loadFromCache && generation == loadGeneration) {
                        for (Map<String, String> item : data) {
                            // For rate or ratio rows the value is multiplied by 100 and formatted
                            // at scale 2, so "0.1234" becomes "12.34%".
                            if (item.get(tnames[0]).contains("率") || item.get(tnames[0]).contains("比")) {
                                textViews[index++].setText(StringUtils.joinStrings(new String[]{AppUtils.formatWithScale(AppUtils.toBigDecimal(item.get(tnames[1])).multiply(BigDecimal.valueOf(100.0)), 2), "%"}));
                            } else {
                                textViews[index++].setText(AppUtils.formatMoney(item.get(tnames[1])));
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String err, Exception e) {
                DialogUtils.showMessage(getActivity(), err);
            }
        }, 41,
                BaseApplication.getUserID(), date);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_view, container, false);
        // Slot order must match the response row order, because rows fill the slots by position.
        textViews = new TextView[8];
        textViews[0] = view.findViewById(R.id.gp);
        textViews[1] = view.findViewById(R.id.gp_rate);
        textViews[2] = view.findViewById(R.id.in_out);
        textViews[3] = view.findViewById(R.id.in_out_rate);
        textViews[4] = view.findViewById(R.id.sales_store);
        textViews[5] = view.findViewById(R.id.sales_store_rate);
        textViews[6] = view.findViewById(R.id.purin);
        textViews[7] = view.findViewById(R.id.purin_rate);
        loadSummary();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reload on reappearing only when no response has filled a field yet.
        if (!hidden && index == 0) {
            loadSummary();
        }
    }



    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        // textViews is null before onCreateView, and a hidden fragment only stores the new date
        // without requesting it.
        if (textViews != null && isVisible()) {
            loadSummary();
        }
    }

}
