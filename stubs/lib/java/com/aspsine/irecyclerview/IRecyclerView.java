// Stand-in for the IRecyclerView library, which no registry serves.
package com.aspsine.irecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for the IRecyclerView library, which no registry serves: a RecyclerView that calls
 * its load-more listener when a downward scroll brings the last row into view.
 */
public class IRecyclerView extends RecyclerView {

    private OnLoadMoreListener onLoadMoreListener;
    private boolean lastRowShown = false;

    public IRecyclerView(Context context) {
        super(context);
    }

    public IRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (onLoadMoreListener == null || dy <= 0 || getAdapter() == null
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        boolean shown = last == getAdapter().getItemCount() - 1;
        // Called once each time the last row comes into view, not on every scroll step after it.
        if (shown && !lastRowShown) {
            onLoadMoreListener.onLoadMore(this);
        }
        lastRowShown = shown;
    }
}
