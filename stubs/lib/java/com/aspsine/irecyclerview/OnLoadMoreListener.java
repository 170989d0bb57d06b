// Stand-in for the IRecyclerView library, which no registry serves.
package com.aspsine.irecyclerview;

import android.view.View;

/**
 * Stand-in for the IRecyclerView library's load-more callback (no registry serves it).
 */
public interface OnLoadMoreListener {
    void onLoadMore(View loadMoreView);
}
