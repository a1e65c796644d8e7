package com.velvino.lguipankoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the column count of the grid based on the optimum tile length.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // saved values for onAttachedToWindow
   protected int spanCount;
    /**
     * This starts empty, so computeSpanCount returns the base count until the view is attached.
     * The reference is weak so a detached RecyclerView is not kept alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     *
     * @param context
     *        The context to use
     * @param initialSpanCount
     *        The initial span count to display the grid's columns
     */
    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    /**
     * Only counts from base up to base + 8 are tried, never fewer than base. Base must be above 0.
     * Example: screen 1200, base 3 gives an optimum of 400. For a view 2000 wide: 3 gives 666
     * (delta 266), 4 gives 500 (100), 5 gives 400 (0), 6 gives 333 (67, growing again), so the
     * result is 5.
     */
    protected final int computeSpanCount(final int baseSpanCount) {
        // baseSpanCount can possibly be adjusted to a value closest to it and optimum for the display size
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView==null)
            return baseSpanCount;

        // Each call made while the width is still 0 adds another listener.
        if (recyclerView.getWidth() == 0) {
            // defer the handling until the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            // not yet laid out
            return baseSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            // enough space to display more columns
            final int optimumTileLength = DisplayUtils.getScreenWidth(context) / baseSpanCount;
            final int spanStep = 1;

            int betterSpanCount = baseSpanCount;
            int delta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            int currentDelta;
            int spanCount = baseSpanCount;
            // try up to nine span counts, stopping once the difference grows again
            for (int i = spanStep; i < spanStep * 10; i += spanStep, spanCount += spanStep) {
                currentDelta = Math.abs((recyclerView.getWidth() / spanCount) - optimumTileLength);
                if (currentDelta < delta) {
                    delta = currentDelta;
                    betterSpanCount = spanCount;
                } else if (currentDelta > previousDelta) {
                    break;
                }
                previousDelta = currentDelta;
            }
            return betterSpanCount;
        } else {
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // spanCount mirrors the last value passed to setSpanCount, the base count. The chosen count
        // bypasses that mirror, so each recompute starts from the base again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself, so it runs once per layout. Before API 16 only the
            // older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The count is computed by this manager instance from its base count, and set on it
            // without changing that base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
