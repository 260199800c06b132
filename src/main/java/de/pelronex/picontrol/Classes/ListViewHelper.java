/*
 * Sizes a ListView to the full height of its rows: each adapter row is built and measured, the
 * heights are summed with the dividers, and the total is written into the list's layout params.
 */
package de.pelronex.picontrol.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewHelper {
    /**
     * Once the two-argument call sets this value, it stays in effect for later one-argument calls
     * on this helper.
     */
    private int fixHeight = 0;

    public void getListViewSize(ListView myListView, int fixHeight) {
        this.fixHeight = fixHeight;
        this.getListViewSize(myListView);
    }

    public void getListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);

            // When fixHeight is set, each row counts three times that value: with fixHeight 40
            // each row counts 120, so 5 rows with divider height 2 give 600 + 2*4 = 608.
            if(fixHeight==0)
                totalHeight += listItem.getMeasuredHeight();
            else
                totalHeight += (fixHeight * 3);
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(myListAdapter.getCount() - 1, 0));
        myListView.setLayoutParams(params);
    }
}
