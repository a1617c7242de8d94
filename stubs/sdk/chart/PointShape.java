/*
 * Stand-in for AChartEngine's point style (org.achartengine.chart.PointStyle, here under the
 * package and name the app imports), which no package registry serves. Only CIRCLE is used.
 */
package chart;

public enum PointShape {
    CIRCLE
}
