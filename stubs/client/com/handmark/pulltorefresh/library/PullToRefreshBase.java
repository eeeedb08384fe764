// Stand-in for Android-PullToRefresh's PullToRefreshBase: a list or grid with a header and a footer.
// Pulling down at the top, or setRefreshing(), shows the refreshing header and calls the listener on
// the main looper; pulling up at the end does the same for onPullUpToRefresh of an OnRefreshListener2.
// onRefreshComplete() hides them again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {
    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header, footer;
    private final int touchSlop;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private CharSequence pullLabel = "下拉刷新";
    private boolean refreshing;
    private float downY;
    private int pull; // 1 pulling down at the top, -1 pulling up at the end, 0 none

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        // The XML attributes reach the inner view too; it must not repeat this view's id or visibility.
        refreshableView.setId(android.R.id.list);
        refreshableView.setVisibility(VISIBLE);
        addView(header = label(context), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer = label(context), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private TextView label(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        label.setPadding(0, padding, 0, padding);
        label.setVisibility(GONE);
        return label;
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
        listener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        listener2 = listener;
        this.listener = null;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        refreshableView.setOnScrollListener(listener);
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return label -> pullLabel = label;
    }

    public void setRefreshing() {
        if (!refreshing) refresh(true);
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void refresh(boolean down) {
        refreshing = true;
        TextView label = down ? header : footer;
        // This text is fixed. The library's ILoadingLayout can change it with setRefreshingLabel,
        // which the ILoadingLayout here does not have.
        label.setText("正在加载...");
        label.setVisibility(VISIBLE);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRefresh(this);
            else if (listener2 != null && down) listener2.onPullDownToRefresh(this);
            else if (listener2 != null) listener2.onPullUpToRefresh(this);
        });
    }

    private int direction(float dy) {
        T v = refreshableView;
        int last = v.getChildCount() - 1;
        if (dy > touchSlop && (last < 0 || v.getFirstVisiblePosition() == 0
                && v.getChildAt(0).getTop() >= v.getPaddingTop())) return 1;
        // Here pulling up is enabled just by setting an OnRefreshListener2. The library enables it
        // through setMode, and its default mode allows pulling from the start only.
        if (dy < -touchSlop && listener2 != null && (last < 0 || v.getLastVisiblePosition() == v.getCount() - 1
                && v.getChildAt(last).getBottom() <= v.getHeight() - v.getPaddingBottom())) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    // Follows a gesture; true once it is a pull, from then on this view takes the gesture.
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pull == 0 && !refreshing) pull = direction(event.getY() - downY);
                if (pull != 0) {
                    TextView label = pull > 0 ? header : footer;
                    // The pull label stays the same for the whole pull. The library switches to a
                    // release label once the pull is far enough to refresh.
                    label.setText(pullLabel);
                    label.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (pull != 0 && release && (event.getY() - downY) * pull > touchSlop) refresh(pull > 0);
                else if (!refreshing) onRefreshComplete();
                pull = 0;
                break;
        }
        return pull != 0;
    }
}
