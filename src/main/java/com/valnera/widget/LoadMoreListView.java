/*
 * A ListView that is its own scroll listener: each scroll event checks whether the last data row
 * is on screen and, if no load is pending, shows a footer and calls the listener. mLoading blocks
 * further calls until the owner calls setLoadCompleted after adding rows.
 */
package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.bombay.R;

/**
 * A list that asks its listener for more rows once it is scrolled to its last row, showing a
 * "loading" footer until setLoadCompleted is called.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private final TextView mFooter;
    private boolean mLoading = false;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new TextView(context);
        mFooter.setText(R.string.loading);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(0, 24, 0, 24);
        mFooter.setVisibility(View.GONE);
        // Added as a non-selectable footer with no data; it counts in getCount, which the check in
        // onScroll subtracts.
        addFooterView(mFooter, null, false);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setLoadCompleted() {
        // Re-arms the trigger, so the next scroll event that finds the last row visible asks for
        // more again.
        mLoading = false;
        mFooter.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 20 rows plus the footer give getCount 21, so the load fires once position 19
        // (21 - 1 - 1) is visible. totalItemCount above zero skips the case of no items at all.
        if (!mLoading && mOnLoadMoreListener != null && totalItemCount > 0
                && getLastVisiblePosition() >= getCount() - 1 - getFooterViewsCount()) {
            mLoading = true;
            mFooter.setVisibility(View.VISIBLE);
            mOnLoadMoreListener.onLoadMore();
        }
    }
}
