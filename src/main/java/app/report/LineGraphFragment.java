/*
 * Shows rows from a DataLoader either as a line chart or as a list inside one LinearLayout, and
 * switches between the two on demand. loadData picks request parameters by mode. Its callback
 * stores the column keys and rows, then either builds a ListView or rebuilds the chart: it clears
 * the chart, restyles it and feeds each row through addDataPoint. Chart state (dataset, renderer,
 * main series and the running min and max) is shared, so it must be cleared before each redraw.
 * Tapping a point highlights it and shows its value, masked unless the permission lookup allowed
 * amounts.
 */
package app.report;

import app.adapter.CompactListAdapter;
import app.api.LoaderFactory;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import chart.PointShape;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import loader.DataCallback;
import loader.DataLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.SeriesSelection;
import model.XYDataset;
import model.XYSeries;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import rendering.ChartRenderer;
import rendering.SeriesRenderer;

/**
 * 折线
 */
public class LineGraphFragment extends BaseScanFragment {
    private int mode = 0;
    private LinearLayout container;
    private boolean showingList = false;
    private List<Map<String, String>> rows;
    private CompactListAdapter adapter;
    private XYDataset dataset;
    private ChartRenderer renderer;
    private XYSeries series;
    /**
     * Both bounds start at zero, because the chained assignment sets maxValue while it initializes
     * minValue.
     */
    private BigDecimal maxValue, minValue = maxValue = BigDecimal.ZERO;
    private DecimalFormat decimalFormat;
    /**
     * Stays false until the permission callback arrives, so amounts show as "***" in the meantime.
     */
    private boolean amountVisible;

    private String currentMonth;
    private String[] columnKeys;

    private DataLoader loader;

    public LineGraphFragment() {
        // Defaults the month parameter used by mode 1 to the server's date, formatted by
        // StringUtils.dateFormat.
        this.currentMonth = StringUtils.dateFormat.format(BaseApplication.getServerDate());
        this.decimalFormat = new DecimalFormat("0.00");
    }

    private void updateToggleIcon() {
        // Uses the line icon while the list is shown and the list icon while the chart is shown.
        if (showingList)
            ((BaseActivity) getActivity()).setMoreIcon(R.drawable.stock_capital_occupy_line);
        else
            ((BaseActivity) getActivity()).setMoreIcon(R.drawable.stock_capital_occupy_list);
    }

    private void drawChart() {
        for (Map<String, String> map : rows) {
            addDataPoint(map);
        }

        // x is fixed at 0 to 13 whatever the data, and y is padded by 100 past the extremes. Since
        // both extremes start at zero, values 250 and 900 give a y range of -100 to 1000.
        renderer.setRange(new double[]{0, 13, minValue.doubleValue() - 100, maxValue.doubleValue() + 100});

        renderer.setAxisTitleTextSize(getResources().getDisplayMetrics().density * 15);
        renderer.setLabelsTextSize(getResources().getDisplayMetrics().density * 15);
        renderer.setMargins(new int[]{(int) (getResources().getDisplayMetrics().density * 12), (int) (getResources().getDisplayMetrics().density * 12), 5, 5});
        renderer.setLegendTextSize(getResources().getDisplayMetrics().density * 6);

        // The rows must already be in the dataset here; the click listener reads the selected
        // point back from this view.
        GraphicalView graph = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
        container.addView(graph);
        graph.repaint();

        graph.setOnClickListener(v -> onPointClicked(graph, v));
    }

    private void clearChartData() {
        renderer.clearRenderers();
        dataset.clear();
        series.clear();
        // Resetting the extremes keeps an earlier load's values from widening the next y range.
        maxValue = minValue = BigDecimal.ZERO;
    }

    /**
     * Adds the main series and its renderer at index 0, before any per-point series. Callers run
     * clearChartData first so the main series is not added twice.
     */
    private void setupChartStyle() {

        SeriesRenderer seriesRenderer = new SeriesRenderer();
        seriesRenderer.setColor(Color.RED);
        seriesRenderer.setPointStyle(PointShape.CIRCLE);
        seriesRenderer.setChartValuesSpacing(getResources().getDisplayMetrics().density * 8);
        seriesRenderer.setLineWidth(getResources().getDisplayMetrics().density * 1.5f);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setDisplayChartValues(false);
        seriesRenderer.setFillPoints(true);
        dataset.addSeries(series);
        AppUtils.styleChartSecondary(renderer);
        renderer.addSeriesRenderer(seriesRenderer);
        renderer.setBarSpacing(1);

        int padding = (int) (getResources().getDisplayMetrics().density * 20);


        renderer.setChartPadding(padding);

    }

    private void onPointClicked(GraphicalView view, View v) {

        SeriesSelection ss = view.getCurrentSeriesAndPoint();

        // Resets every renderer, the main line and each per-point one, to red so only the newly
        // chosen point stays highlighted.
        for (int i = 1; i <= renderer.getSeriesRendererCount(); i++) {
            renderer.getSeriesRendererAt(i - 1).setColor(Color.RED);
        }

        if (ss != null) {
            renderer.getSeriesRendererAt(ss.getSeriesIndex()).setColor(Color.BLACK);
            // The x value is truncated to an int and followed by "月". For example, x 3.0 and y
            // 1250.5 give "3月:" plus the formatted amount, or "***" without permission.
            DialogUtils.showMessage(getActivity(), (int) ss.getXValue() + "月:" + (amountVisible ? AppUtils.formatMoney(ss.getYValue()) : "***"));
        }

        view.repaint();
    }

    private void onPrivilegeLoaded(ConfigLoader.PermissionMap privileges) {
        amountVisible = privileges.get("查看金额权限");
    }

    private void loadData() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> loadedRows, String[] keys, boolean empty) {
                // The fragment may be detached by the time data arrives, and then nothing is
                // touched.
                if (getActivity() == null)
                    return;
                // Keys and rows are stored even for empty results, so a later toggle works on the
                // latest load.
                columnKeys = keys;
                rows = loadedRows;
                if (empty) {
                    DialogUtils.showMessage(getActivity(), "没有获取到有效的数据");
                    return;
                }
                // Over 300 rows the chart is skipped and the list is forced, which also sets
                // showingList, so later loads stay in list mode.
                if (loadedRows.size() > 300) {
                    DialogUtils.showMessage(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
                    showTableView();
                    return;
                }
                if (showingList) {
                    showTableView();
                    return;
                }
                // Order matters: clearChartData empties the dataset and renderer, setupChartStyle
                // re-adds the main series, then drawChart appends each row.
                container.removeAllViews();
                clearChartData();
                setupChartStyle();
                drawChart();
            }

            @Override
            public void onDataFailed(String hint, Exception e) {
                DialogUtils.showMessage(getActivity(), hint);
            }
        };

        List<Object> params = new ArrayList<>();
        // Mode 1 sends 53, the current month and the user ID; mode 2 sends 51 and the user ID; any
        // other mode sends an empty list.
        switch (mode) {
            case 1:
                params.add(53);
                params.add(currentMonth);
                params.add(BaseApplication.getUserID());
                break;

            case 2:
                params.add(51);
                params.add(BaseApplication.getUserID());
                break;

        }

        loader.load(callback, params);


    }

    private void showTableView() {

        // Renderers and data are dropped only when the chart is on screen; min and max are left
        // for clearChartData to reset.
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof GraphicalView) {
            renderer.clearRenderers();
            dataset.clear();
        }

        container.removeAllViews();

        ListView listView = new ListView(getActivity());
        container.addView(listView);
        // The same adapter is reused across loads, and its header titles come from the latest
        // column keys.
        adapter.bindListView(listView, false);
        adapter.setHeaderTitles(columnKeys);
        adapter.setItems(rows);
        listView.setAdapter(adapter);
        showingList = true;
        updateToggleIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.linegraph, container, false);

        this.rows = new ArrayList<>();
        this.container = (LinearLayout) view.findViewById(R.id.layout);
        this.adapter = new CompactListAdapter(getActivity());

        this.dataset = new XYDataset();
        this.series = new XYSeries("");
        this.renderer = new ChartRenderer();
        setupChartStyle();

        // Permission loading and data loading start together, and amountVisible stays false until
        // the permission callback runs.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::onPrivilegeLoaded);
        this.loader = LoaderFactory.create(this, 1);

        updateToggleIcon();
        loadData();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateToggleIcon();
        }
    }

    /**
     * Shrinks the container horizontally to zero and back. The content is swapped in
     * onAnimationRepeat, at the collapsed midpoint, so the new view grows back in.
     */
    public void animateSwitch() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(container, "scaleX", 1, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {


                if (!showingList)// 如列表(表格)当前未被显示，则显示列表
                {
                    showTableView();
                } else {// 关闭列表,重新绘制图形

                    // With more than 300 rows the list stays up and showingList stays true.
                    if (rows.size() > 300) {
                        DialogUtils.showMessage(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
                        return;
                    }
                    container.removeAllViews();
                    clearChartData();
                    setupChartStyle();
                    drawChart();
                    showingList = false;

                    updateToggleIcon();
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        animator.start();
    }

    public String getCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(String currentMonth) {
        // Changing the month reloads at once, though only mode 1 sends the month.
        this.currentMonth = currentMonth;
        loadData();
    }

    /**
     * mode is read when loadData builds its parameters, so set it before onCreateView triggers the
     * first load. Returns this so calls can be chained.
     */
    public Fragment setMode(int md) {
        this.mode = md;
        return this;
    }

    public void addDataPoint(Map<String, String> row) {

        // Column 0 supplies the x value, truncated by intValue, and also its axis label; column 2
        // supplies y, so columnKeys needs at least three entries.
        BigDecimal id = AppUtils.toBigDecimal(row.get(columnKeys[0]));// the fist column should contains
        // value that matches current month.

        maxValue = (AppUtils.toBigDecimal(row.get(columnKeys[2])).compareTo(maxValue) > 0) ? AppUtils.toBigDecimal(row.get(columnKeys[2]))
                : maxValue;

        minValue = (AppUtils.toBigDecimal(row.get(columnKeys[2])).compareTo(minValue) < 0) ? AppUtils.toBigDecimal(row.get(columnKeys[2]))
                : minValue;

        // y is rounded half-up to StringUtils.DECIMAL_SCALE before plotting, while min and max
        // above use the unrounded value.
        series.add(id.intValue(), AppUtils.toBigDecimal(row.get(columnKeys[2])).setScale(StringUtils.DECIMAL_SCALE, RoundingMode.HALF_UP).doubleValue());

        // A one-point series with its own renderer lets onPointClicked recolor just this point,
        // since selection indexes renderers by series.
        XYSeries thisPiece = new XYSeries("");//just for each point
        thisPiece.add(id.intValue(), AppUtils.toBigDecimal(row.get(columnKeys[2])).setScale(StringUtils.DECIMAL_SCALE, RoundingMode.HALF_UP).doubleValue());
        dataset.addSeries(thisPiece);

        SeriesRenderer thisRenderer = new SeriesRenderer();
        thisRenderer.setColor(Color.RED);
        thisRenderer.setPointStyle(PointShape.CIRCLE);
        thisRenderer.setDisplayChartValues(false);
        thisRenderer.setShowLegendItem(false);
        thisRenderer.setChartValuesTextSize(getResources().getDisplayMetrics().density * 14);
        thisRenderer.setPointSize(getResources().getDisplayMetrics().density * 5);
        thisRenderer.setChartValuesSpacing(800 * getResources().getDisplayMetrics().density);
        thisRenderer.setLineWidth(getResources().getDisplayMetrics().density * 4);
        thisRenderer.setChartValuesFormat(decimalFormat);
        thisRenderer.setFillPoints(true);
        renderer.addSeriesRenderer(thisRenderer);

        // The label is placed at the id rounded to DECIMAL_SCALE and shows column 0's raw text;
        // for a whole-number id such as 3 it lands on the point's x.
        renderer.addXTextLabel(id.setScale(StringUtils.DECIMAL_SCALE, RoundingMode.HALF_UP).doubleValue(), row.get(columnKeys[0]));


    }
}
