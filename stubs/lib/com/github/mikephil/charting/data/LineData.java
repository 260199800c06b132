/*
 * Stand-in for MPAndroidChart (3.0.0-beta API), which no registry here serves: the lines of one
 * chart and the x range they span.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public float getXMin() {
        return extreme(true, false);
    }

    public float getXMax() {
        return extreme(true, true);
    }

    public float getYMin() {
        return extreme(false, false);
    }

    public float getYMax() {
        return extreme(false, true);
    }

    /** The smallest or largest x or y of all entries, 0 without any. */
    private float extreme(boolean x, boolean max) {
        Float result = null;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getEntries()) {
                float v = x ? e.getX() : e.getY();
                if (result == null || (max ? v > result : v < result)) result = v;
            }
        }
        return result == null ? 0f : result;
    }
}
