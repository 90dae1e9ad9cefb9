/*
 * Chooses a grid's column count from the RecyclerView's width. Attaching stores a weak reference
 * to the view and recomputes the count; if the view has no width yet, a one-shot layout listener
 * recomputes it after layout. Without an attached view, or on a non-tablet, the constructor's
 * count is used, and detaching clears the reference.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that chooses its span count from the width of its RecyclerView.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /** The count given to the constructor, from which every recomputation starts. */
    private final int defaultSpanCount;
    /**
     * Empty until attach, so computeSpanCount returns the default count before then and after
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // A width of zero means the view has not been laid out yet. The count is retried from
        // onGlobalLayout, and each such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView)
            );
            return defaultSpanCount;
        }

        // available width
        final Context context = recyclerView.getContext();
        final boolean isTablet = ThemeUtils.isTablet(context);
        if (!isTablet) {
            return defaultSpanCount;
        }
        final int width = recyclerView.getWidth();
        // Each column should be about as wide as the screen split into the default count.
        final int desiredChildWidth = ThemeUtils.getScreenWidth(context) / defaultSpanCount;

        final int max = 9;
        int smallestDiff = Integer.MAX_VALUE;
        int closestSpanCount = defaultSpanCount;
        int previousDiff = Integer.MAX_VALUE;

        // try up to 9 span counts, starting at the default one

        for (int columns=0; columns < max; columns++) {
            final int newSpanCount = defaultSpanCount + columns;
            int childWidth = width / newSpanCount;
            // linear distance between childWidth and desiredChildWidth
            int diff = Math.abs(childWidth - desiredChildWidth);

            if (diff < smallestDiff) {
                closestSpanCount = newSpanCount;
                smallestDiff = diff;
            } else if (previousDiff < diff) {
                break;
            }
            previousDiff = diff;
        }

        return closestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputed from the default count, so a reattach gives the same count for the same width.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stored as the last count that was set.
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {

            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
                // Removed before recomputing so the listener runs once; older platforms only have
                // the older method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else{
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Sets the count on whatever layout manager the view holds when layout finishes.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
