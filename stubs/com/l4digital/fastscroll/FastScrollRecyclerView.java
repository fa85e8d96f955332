// Stand-in for the FastScroll library's FastScrollRecyclerView (not served by any registry here):
// a plain RecyclerView that keeps the members the app calls; it draws no scroll thumb.
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {

    private FastScrollStateChangeListener listener;
    private boolean fastScrollEnabled = true;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFastScrollStateChangeListener(FastScrollStateChangeListener listener) {
        this.listener = listener;
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
    }
}
