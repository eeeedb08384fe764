// Stand-in for Android-PullToRefresh's ILoadingLayout: the texts of the pull header and footer.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /**
     * Only this setter is declared; the library's ILoadingLayout also has setRefreshingLabel and
     * setReleaseLabel.
     */
    void setPullLabel(CharSequence pullLabel);
}
