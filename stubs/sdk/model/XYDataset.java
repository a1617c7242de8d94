/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine.model, here under the
 * name the app imports), which no package registry serves. Only addSeries and clear are called;
 * the chart view reads the series back.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class XYDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public void clear() {
        series.clear();
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
