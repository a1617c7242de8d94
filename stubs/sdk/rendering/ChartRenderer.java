/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer, here under the
 * package and name the app imports), which no package registry serves: how a whole chart is drawn.
 * Only the members the app calls, from app/report/LineGraphFragment.java and the styleChart*
 * methods of app/util/AppUtils.java. The chart view (org.achartengine.GraphicalView) uses the
 * series renderers, range, margins, text sizes and colour, x labels, padding, grid lines and
 * borders; the touch/animation/legend switches are kept but change nothing in this plain drawing.
 */
package rendering;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartRenderer {
    private final List<SeriesRenderer> renderers = new ArrayList<>();
    /** xmin, xmax, ymin, ymax; null until set, then the data decides. */
    public double[] range;
    /** top, left, bottom, right, in pixels */
    public int[] margins = {20, 30, 10, 20};
    public float axisTitleTextSize = 12;
    public float labelsTextSize = 10;
    public float legendTextSize = 12;
    public double barSpacing;
    public int chartPadding;
    public final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    public int textColor = Color.LTGRAY;
    public boolean drawGridLines;
    public boolean drawBorders;
    public float labelRotation;
    public Paint.Align xAxisAlignment = Paint.Align.CENTER;
    public Paint.Align yAxisAlignment = Paint.Align.RIGHT;
    public boolean descriptionEnabled;
    public boolean enabled = true;
    public boolean touchEnabled = true;
    public boolean drawLabelsOnBars;
    public boolean dragXEnabled;
    public boolean dragYEnabled;
    public boolean scaleXEnabled;
    public boolean scaleYEnabled;
    public boolean drawHighlight;
    public boolean animateX;
    public int labelCount;
    public float granularity;
    public boolean autoScale;
    public int minOffset;
    public float minOffsetValue;
    public boolean drawGridBackground;
    public boolean drawMarkers;
    public boolean drawLegend = true;
    public boolean drawSlices;

    public void addSeriesRenderer(SeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void clearRenderers() {
        // AChartEngine's removeAllRenderers leaves the x text labels in place. This stub's
        // clearRenderers also empties xTextLabels, so a caller that rebuilds the chart after it
        // must add its x labels again.
        renderers.clear();
        xTextLabels.clear();
    }

    /** The renderer of the index-th series (AppUtils' name for getSeriesRendererAt). */
    public SeriesRenderer getDataSetByIndex(int index) {
        return renderers.get(index);
    }

    public void setRange(double[] range) {
        this.range = range;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setAxisTitleTextSize(float size) {
        this.axisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        this.legendTextSize = size;
    }

    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public void setChartPadding(int padding) {
        this.chartPadding = padding;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setDrawGridLines(boolean draw) {
        this.drawGridLines = draw;
    }

    public void setDrawBorders(boolean draw) {
        this.drawBorders = draw;
    }

    public void setLabelRotation(float degrees) {
        this.labelRotation = degrees;
    }

    public void setXAxisAlignment(Paint.Align align) {
        this.xAxisAlignment = align;
    }

    public void setYAxisAlignment(Paint.Align align) {
        this.yAxisAlignment = align;
    }

    public void setDescriptionEnabled(boolean enabled) {
        this.descriptionEnabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDrawLabelsOnBars(boolean draw) {
        this.drawLabelsOnBars = draw;
    }

    public void setDragEnabled(boolean x, boolean y) {
        this.dragXEnabled = x;
        this.dragYEnabled = y;
    }

    public void setScaleEnabled(boolean x, boolean y) {
        this.scaleXEnabled = x;
        this.scaleYEnabled = y;
    }

    public void setDrawHighlight(boolean draw) {
        this.drawHighlight = draw;
    }

    public void setAnimateX(boolean animate) {
        this.animateX = animate;
    }

    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setMinOffset(int offset) {
        this.minOffset = offset;
    }

    public void setMinOffsetValue(float value) {
        this.minOffsetValue = value;
    }

    public void setDrawGridBackground(boolean draw) {
        this.drawGridBackground = draw;
    }

    public void setDrawMarkers(boolean draw) {
        this.drawMarkers = draw;
    }

    public void setDrawLegend(boolean draw) {
        this.drawLegend = draw;
    }

    public void setDrawSlices(boolean draw) {
        this.drawSlices = draw;
    }
}
