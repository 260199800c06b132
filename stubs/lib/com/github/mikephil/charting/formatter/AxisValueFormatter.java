/*
 * Stand-in for MPAndroidChart (3.0.0-beta API), which no registry here serves: the formatter of
 * axis labels, as the app's XAxisDateFormatter implements it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
