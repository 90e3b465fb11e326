/*
 * Grid layout manager that, on large screens, may raise the column count chosen by the caller so
 * that columns come out about as wide as the requested count would make them across the screen.
 * The requested count is kept in spanCount, and the grid gets the scaled count through
 * super.setSpanCount. Recalculation happens on attach, and again after the first layout if the
 * RecyclerView had no width yet. The view is held only weakly, and only while attached.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that autoscales up by one or more columns for large screens
 * when attached to a RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count asked for, through the constructor or setSpanCount: the suggestion that each
     * recalculation starts from. The scaled count goes to the grid alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int suggestedSpanCount) {
        int spanCount = suggestedSpanCount;

        // With no attached view, the suggestion is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        // Wait for correct calculation of recyclerview width
        if (recyclerView.getWidth() == 0) {
            // With a width of 0 the result would be meaningless. This call returns the suggestion
            // for now, and the listener recalculates once layout has run.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recyclerView));
        }
        else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int bestSpanCount = spanCount;

                final int COL_MAX = 9;
                int lastDiff = Integer.MAX_VALUE;
                int diff = Integer.MAX_VALUE;
                int recyclerViewWidth = recyclerView.getWidth();
                // Example: with a screen width of 1000 and a suggestion of 2, the target is 500.
                // For a view 1600 wide, 2 columns give 800 (diff 300) and 3 give 533 (diff 33, the
                // best so far). Then 4 give 400 (diff 100, worse), so the loop stops and returns
                // 3.
                int suggestedWidth = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;

                // add columns while the column width gets closer to the one
                // the suggested count gives on the whole screen
                for (spanCount = suggestedSpanCount; spanCount < suggestedSpanCount + COL_MAX; spanCount++) {
                    lastDiff = diff;

                    int finalWidth = recyclerViewWidth / spanCount;

                    diff = Math.abs(finalWidth - suggestedWidth);
                    // An equal diff neither records a new best nor stops the loop. At most 9
                    // counts are tried, starting from the suggestion.
                    if (diff < lastDiff) {
                        bestSpanCount = spanCount;
                    } else if (diff > lastDiff) {
                        break;
                    }
                }
                spanCount = bestSpanCount;
            }

        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is set first because calculateSpanCount reads it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Calls the superclass directly so the scaled count never overwrites the requested count
        // in spanCount.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference means later calculations return the suggestion unchanged and the
        // manager no longer holds the view.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it recalculates once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
