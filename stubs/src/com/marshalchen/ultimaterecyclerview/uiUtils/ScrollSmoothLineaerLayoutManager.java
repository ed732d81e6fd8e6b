/*
 * Small replacement for UltimateRecyclerView's smooth-scrolling layout manager (the library is
 * not served): a LinearLayoutManager; the app only jumps to positions, so the smooth-scroll
 * duration is not used.
 */
package com.marshalchen.ultimaterecyclerview.uiUtils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollSmoothLineaerLayoutManager extends LinearLayoutManager {

    public ScrollSmoothLineaerLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
    }
}
