/*
 * Adjusts a GridLayoutManager's column count for the RecyclerView it is attached to. On attach it
 * picks the count whose column width comes closest to the screen width divided by the base span
 * count. If the view has no width yet, a global layout listener repeats the calculation once. The
 * result is applied through the superclass, so the base count stays unchanged. The view is held
 * weakly and cleared on detach.
 */
package com.ralvovia.songs.fnichelb;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adds columns on wide screens so each column stays near a target width.
 * spanCount holds the count given to the constructor or to setSpanCount and serves as the base for
 * each calculation; a calculated count does not replace it.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    // Picks the column count whose column width comes closest to the
    // screen width divided by the default span count.
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView view = this.recyclerView.get();

        // With no attached view, the base count is used unchanged.
        if (view == null) {
            return defaultSpanCount;
        }

        // Zero width means layout has not run yet, so the base count is returned for now and the
        // listener recalculates once the view has been measured.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanUpdateListener(view));
            return defaultSpanCount;
        }

        Context context = view.getContext();

        if (!ScreenUtils.isWideScreen(context)) {
            return defaultSpanCount;
        } else {
            int viewWidth = view.getWidth();
            int availableWidth = ScreenUtils.getScreenWidth(context);
            int targetColumnWidth = availableWidth / defaultSpanCount;
            int bestSpanCount = defaultSpanCount;
            int smallestDiffTargetWidth = Integer.MAX_VALUE;
            int previousDiffTargetWidth = Integer.MAX_VALUE;

            final int maxAdditionalColumns = 9;

            // Tries the base count plus up to eight more. It stops once the difference grows,
            // because more columns only narrow each column. With screen width 1200, base 3 (target
            // 400) and view width 1000: 3 columns give 333 (difference 67), 4 give 250 (difference
            // 150), so the loop breaks and 3 is kept.
            for (int i = 0; i < maxAdditionalColumns; i++) {
                int columnCount = defaultSpanCount + i;
                int actualColumnWidth = viewWidth / columnCount;
                int diffTargetWidth =
                        Math.abs(actualColumnWidth - targetColumnWidth);

                // The strict comparison means ties keep the smaller count.
                if (diffTargetWidth < smallestDiffTargetWidth) {
                    bestSpanCount = columnCount;
                    smallestDiffTargetWidth = diffTargetWidth;
                } else if (diffTargetWidth > previousDiffTargetWidth) {
                    break;
                }

                previousDiffTargetWidth = diffTargetWidth;
            }

            return bestSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerView = new WeakReference<RecyclerView>(view);

        // Going through super keeps the override from replacing the base count with the calculated
        // one.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later calculations return the base count.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it fires only once; APIs below Jelly Bean only offer
            // the older removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recalculates from the base count, again bypassing the override so the base is not
            // overwritten.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
