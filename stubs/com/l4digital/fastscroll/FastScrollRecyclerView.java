// Stand-in for the FastScroll library's FastScrollRecyclerView (not served by any registry here):
// a plain RecyclerView that keeps the members the app calls; it draws no scroll thumb.
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No thumb is drawn, so the listener is never called. */
    public void setFastScrollStateChangeListener(FastScrollStateChangeListener listener) {
    }

    public void setFastScrollEnabled(boolean enabled) {
    }
}
