/*
 * Labels chart x-axis values, read as Unix seconds, as day.month. hour:minute text with German
 * formatting in the device's default time zone.
 */
package de.pelronex.picontrol.Classes.Statistic;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class XAxisDateFormatter implements AxisValueFormatter {

    private LineChart chart;

    public XAxisDateFormatter(LineChart chart) {
        this.chart = chart;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN);
        // The cast binds to value before the multiply, so 90 seconds becomes 90000 ms in long
        // arithmetic.
        return sdf.format((long)value*1000);
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
