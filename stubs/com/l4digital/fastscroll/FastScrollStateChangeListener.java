// Stand-in for the FastScroll library's listener interface (not served by any registry here).
package com.l4digital.fastscroll;

public interface FastScrollStateChangeListener {

    void onFastScrollStart(FastScroller fastScroller);

    void onFastScrollStop(FastScroller fastScroller);
}
