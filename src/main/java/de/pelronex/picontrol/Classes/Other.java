package de.pelronex.picontrol.Classes;

import android.content.Context;
import android.util.TypedValue;

/**
 * Other
 *
 * Small helpers that the screens share.
 */
public class Other {

    /**
     * Converts density-independent pixels into pixels of the given context's display.
     */
    public int toDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
