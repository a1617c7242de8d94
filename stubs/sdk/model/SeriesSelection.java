/*
 * Stand-in for AChartEngine's SeriesSelection (org.achartengine.model.SeriesSelection, here under
 * the package the app imports), which no package registry serves: the point of a chart the user
 * touched. Only getSeriesIndex, getXValue and getYValue are called.
 */
package model;

public class SeriesSelection {
    private final int seriesIndex;
    private final int pointIndex;
    private final double xValue;
    private final double yValue;

    public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double yValue) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
        this.yValue = yValue;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getXValue() {
        return xValue;
    }

    public double getYValue() {
        return yValue;
    }
}
