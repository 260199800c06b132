/*
 * Stand-in for MPAndroidChart (3.0.0-beta API), which no registry here serves: what LineChart
 * reads of a line's data set when it draws it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    int getFillColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    /** The dash pattern of the line, or null for a solid line. */
    DashPathEffect getDashPathEffect();
}
