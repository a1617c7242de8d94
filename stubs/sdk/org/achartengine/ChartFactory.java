/*
 * Stand-in for AChartEngine's ChartFactory (org.achartengine.ChartFactory), which no package
 * registry serves. Only getLineChartView (obfuscated `ʾ` in the app), which the app calls.
 */
package org.achartengine;

import android.content.Context;

import model.XYDataset;
import rendering.ChartRenderer;

public class ChartFactory {
    public static GraphicalView getLineChartView(Context context, XYDataset dataset, ChartRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
