/*
 * Stand-in for MPAndroidChart's LineChart (3.0.0-beta API), which no registry here serves. A view
 * that keeps its axes' settings and its LineData and draws each data set as a line in its colour
 * (filled beneath, dashed, when set) between the left axis' minimum and maximum, x labels from the
 * x axis' formatter at labelCount places, and the description. zoom() narrows the shown x range,
 * fitScreen() shows it all again.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String description = "";
    private LineData data;
    /** The x range shown; both are NaN while the whole data range is shown. */
    private float lowestVisibleX = Float.NaN;
    private float highestVisibleX = Float.NaN;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        fitScreen();
    }

    public LineData getData() {
        return data;
    }

    public float getLowestVisibleX() {
        return Float.isNaN(lowestVisibleX) ? (data == null ? 0f : data.getXMin()) : lowestVisibleX;
    }

    public float getHighestVisibleX() {
        return Float.isNaN(highestVisibleX) ? (data == null ? 0f : data.getXMax()) : highestVisibleX;
    }

    /**
     * Shows 1/scaleX of the x range shown now, keeping the x value under pixel x where it is (a
     * pixel right of the view counts as its right edge), within the data's range. scaleY is
     * taken as 1: the y range stays the left axis' one.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        if (data == null || scaleX <= 0) {
            return;
        }
        float low = getLowestVisibleX();
        float range = getHighestVisibleX() - low;
        float fraction = getWidth() > 0 ? Math.max(0f, Math.min(1f, x / getWidth())) : 1f;
        float anchor = low + fraction * range;
        float newRange = Math.min(range / scaleX, data.getXMax() - data.getXMin());
        float newLow = anchor - fraction * newRange;
        newLow = Math.max(data.getXMin(), Math.min(newLow, data.getXMax() - newRange));
        lowestVisibleX = newLow;
        highestVisibleX = newLow + newRange;
    }

    public void fitScreen() {
        lowestVisibleX = Float.NaN;
        highestVisibleX = Float.NaN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = getResources().getDisplayMetrics().density * 10;
        paint.setTextSize(textSize);
        float left = 0, top = textSize, right = getWidth(), bottom = getHeight() - 2 * textSize;
        if (data != null && right > left && bottom > top) {
            float xMin = getLowestVisibleX(), xMax = getHighestVisibleX();
            float yMin = axisLeft.getAxisMinimum(data.getYMin()), yMax = axisLeft.getAxisMaximum(data.getYMax());
            float xSpan = xMax > xMin ? xMax - xMin : 1f, ySpan = yMax > yMin ? yMax - yMin : 1f;
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            for (ILineDataSet set : data.getDataSets()) {
                Path line = new Path();
                boolean first = true;
                float firstX = left, lastX = left;
                for (Entry e : set.getEntries()) {
                    float px = left + (e.getX() - xMin) / xSpan * (right - left);
                    float py = bottom - (e.getY() - yMin) / ySpan * (bottom - top);
                    if (first) {
                        line.moveTo(px, py);
                        firstX = px;
                        first = false;
                    } else {
                        line.lineTo(px, py);
                    }
                    lastX = px;
                }
                if (first) {
                    continue;
                }
                paint.setPathEffect(null);
                if (set.isDrawFilledEnabled()) {
                    Path fill = new Path(line);
                    fill.lineTo(lastX, bottom);
                    fill.lineTo(firstX, bottom);
                    fill.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    canvas.drawPath(fill, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
                paint.setColor(set.getColor());
                paint.setPathEffect(set.getDashPathEffect());
                canvas.drawPath(line, paint);
            }
            canvas.restore();
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            if (axisLeft.isEnabled()) {
                int count = Math.max(2, axisLeft.getLabelCount());
                for (int i = 0; i < count; i++) {
                    float value = yMin + ySpan * i / (count - 1);
                    canvas.drawText(axisLeft.getFormattedLabel(value), left + 2, bottom - (bottom - top) * i / (count - 1), paint);
                }
            }
            if (xAxis.isEnabled()) {
                int count = Math.max(2, xAxis.getLabelCount());
                float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + textSize : textSize;
                for (int i = 0; i < count; i++) {
                    String label = xAxis.getFormattedLabel(xMin + xSpan * i / (count - 1));
                    float width = paint.measureText(label);
                    float px = left + (right - left) * i / (count - 1) - width / 2;
                    canvas.drawText(label, Math.max(left, Math.min(px, right - width)), labelY, paint);
                }
            }
        }
        if (description != null && !description.isEmpty()) {
            paint.setColor(Color.BLACK);
            canvas.drawText(description, right - paint.measureText(description) - 2, getHeight() - 2, paint);
        }
    }
}
