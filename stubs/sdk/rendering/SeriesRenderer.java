/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer, here under the package
 * and name the app imports), which no package registry serves: how one series is drawn. Only the
 * setters the app calls; the chart view uses colour, line width, point style/size/fill and the
 * chart-value settings.
 */
package rendering;

import android.graphics.Color;

import java.text.NumberFormat;

import chart.PointShape;

public class SeriesRenderer {
    public int color = Color.BLUE;
    public PointShape pointStyle;
    public float pointSize = 3;
    public boolean fillPoints;
    public float lineWidth = 1;
    public boolean displayChartValues;
    public float chartValuesTextSize = 10;
    public float chartValuesSpacing = 5;
    public NumberFormat chartValuesFormat;
    public boolean showLegendItem = true;

    public void setColor(int color) {
        this.color = color;
    }

    public void setPointStyle(PointShape pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    /** The same switch as setDisplayChartValues, under the name app.util.AppUtils calls. */
    public void setDrawValues(boolean drawValues) {
        this.displayChartValues = drawValues;
    }

    public void setChartValuesTextSize(float size) {
        this.chartValuesTextSize = size;
    }

    public void setChartValuesSpacing(float spacing) {
        this.chartValuesSpacing = spacing;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }

    public void setShowLegendItem(boolean showLegendItem) {
        this.showLegendItem = showLegendItem;
    }
}
