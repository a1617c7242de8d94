/*
 * Stand-in for AChartEngine's XYSeries (org.achartengine.model.XYSeries, here under the package
 * the app imports), which no package registry serves. Only XYSeries(title), add(x, y) and clear() are
 * called; the chart view reads the points back.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public void clear() {
        points.clear();
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
