/*
 * Stand-in for AChartEngine's chart view (org.achartengine.GraphicalView), which no package
 * registry serves. Only the members the app calls: repaint() (obfuscated `ʻ` in the app) and
 * getCurrentSeriesAndPoint(), plus the View API. It draws the line chart plainly: black ground,
 * grid and x labels, each series as a line in its renderer's colour with its points; the point
 * nearest the last touch is the current selection.
 */
package org.achartengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import chart.PointShape;
import model.SeriesSelection;
import model.XYDataset;
import model.XYSeries;
import rendering.ChartRenderer;
import rendering.SeriesRenderer;

@SuppressLint("ViewConstructor")
public class GraphicalView extends View {
    private final XYDataset dataset;
    private final ChartRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1;
    private float touchY = -1;

    public GraphicalView(Context context, XYDataset dataset, ChartRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down position is recorded here, for getCurrentSeriesAndPoint. AChartEngine's
        // view pans and zooms the chart on touch when its renderer allows this, but this stub
        // never moves or rescales the chart, whatever the renderer says.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** The point nearest the last touch, within a finger's reach; null if none. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (touchX < 0) return null;
        double[] r = range();
        // The reach is fixed at 24 dp, whereas AChartEngine takes it from the renderer's
        // selectable buffer. Because of the <= test, a point that ties on distance with an earlier
        // one wins, so the last series drawn takes the tie.
        float reach = 24 * getResources().getDisplayMetrics().density;
        SeriesSelection best = null;
        double bestDistance = reach * reach;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double dx = toX(series.getX(i), r) - touchX;
                double dy = toY(series.getY(i), r) - touchY;
                double d = dx * dx + dy * dy;
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new SeriesSelection(s, i, series.getX(i), series.getY(i));
                }
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        double[] r = range();
        float left = left(), top = top(), right = right(), bottom = bottom();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        if (renderer.drawBorders) canvas.drawRect(left, top, right, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.labelsTextSize);
        paint.setColor(renderer.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // The only axis text drawn is the renderer's x text labels. AChartEngine by default also
        // draws numeric x and y labels, axis titles and a legend, none of which this stub draws.
        for (Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
            float x = toX(label.getKey(), r);
            if (renderer.drawGridLines) {
                paint.setColor(Color.DKGRAY);
                canvas.drawLine(x, top, x, bottom, paint);
                paint.setColor(renderer.textColor);
            }
            canvas.save();
            canvas.rotate(renderer.labelRotation, x, bottom + renderer.labelsTextSize);
            canvas.drawText(String.valueOf(label.getValue()), x, bottom + renderer.labelsTextSize, paint);
            canvas.restore();
        }
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            drawSeries(canvas, dataset.getSeriesAt(s), renderer.getSeriesRendererAt(s), r);
        }
    }

    private void drawSeries(Canvas canvas, XYSeries series, SeriesRenderer style, double[] r) {
        paint.setColor(style.color);
        paint.setStrokeWidth(style.lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i < series.getItemCount(); i++) {
            canvas.drawLine(toX(series.getX(i - 1), r), toY(series.getY(i - 1), r),
                    toX(series.getX(i), r), toY(series.getY(i), r), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.chartValuesTextSize);
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toX(series.getX(i), r), y = toY(series.getY(i), r);
            if (style.pointStyle == PointShape.CIRCLE) {
                paint.setStyle(style.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(x, y, style.pointSize, paint);
            }
            if (style.displayChartValues) {
                paint.setStyle(Paint.Style.FILL);
                double v = series.getY(i);
                String text = style.chartValuesFormat != null ? style.chartValuesFormat.format(v) : String.valueOf(v);
                canvas.drawText(text, x, y - style.chartValuesSpacing, paint);
            }
        }
    }

    /** xmin, xmax, ymin, ymax: the renderer's range, else the data's bounds. */
    private double[] range() {
        if (renderer.range != null && renderer.range.length >= 4) return renderer.range;
        double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                r[0] = Math.min(r[0], series.getX(i));
                r[1] = Math.max(r[1], series.getX(i));
                r[2] = Math.min(r[2], series.getY(i));
                r[3] = Math.max(r[3], series.getY(i));
            }
        }
        if (r[0] > r[1]) return new double[]{0, 1, 0, 1};
        if (r[0] == r[1]) r[1] = r[0] + 1;
        if (r[2] == r[3]) r[3] = r[2] + 1;
        return r;
    }

    private float left() {
        return renderer.margins[1] + renderer.chartPadding;
    }

    private float top() {
        return renderer.margins[0];
    }

    private float right() {
        return getWidth() - renderer.margins[3] - renderer.chartPadding;
    }

    private float bottom() {
        return getHeight() - renderer.margins[2] - renderer.labelsTextSize * 2;
    }

    private float toX(double x, double[] r) {
        return (float) (left() + (x - r[0]) / (r[1] - r[0]) * (right() - left()));
    }

    private float toY(double y, double[] r) {
        return (float) (bottom() - (y - r[2]) / (r[3] - r[2]) * (bottom() - top()));
    }
}
