// Stand-in for the FastScroll library's FastScroller (not served by any registry here): only the
// SectionIndexer interface that the app's adapters implement.
package com.l4digital.fastscroll;

public class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
