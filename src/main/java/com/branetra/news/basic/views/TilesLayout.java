/*
 * Measures and places its children as equal tiles in a fixed two-column grid. Tile size comes from
 * this view's own measured size. onMeasure first sets that size from the specs, then getTileWidth
 * and getTileHeight split it, and every visible child is measured to exactly that size. onLayout
 * repeats the same split and places child i at column i % 2 and row i / 2.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the tiles of a start page as a grid of two columns, row by row. The given number of
 * rows fills the height, with a gap of 2dp between the tiles. Tiles beyond rows times 2 continue
 * in further rows below the visible area (the first tile of the next page sits there).
 */
public class TilesLayout extends ViewGroup {

    private static final String TAG = "TilesLayout";

    private static final int COLUMN_COUNT = 2;

    private int mRowCount = 1;
    private final int mSpacing;

    public TilesLayout(Context context) {
        this(context, null);
    }

    public TilesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TilesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 2dp converted to pixels, for example 4 px at density 2; the int cast truncates any
        // fraction.
        mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }

    public void setRowCount(int rowCount) {
        // Counts below 1 are clamped to 1, which also keeps getTileHeight from dividing by zero.
        if (rowCount < 1) {
            rowCount = 1;
        }

        if (mRowCount != rowCount) {
            mRowCount = rowCount;
            requestLayout();
        }
    }

    private int getTileWidth() {
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Example: 300 px inner width and 4 px spacing give (300 - 4) / 2 = 148 px per tile.
        // Integer division drops any remainder, and a negative result is clamped to 0.
        return Math.max(0, (width - (COLUMN_COUNT - 1) * mSpacing) / COLUMN_COUNT);
    }

    private int getTileHeight() {
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The height is split the same way over mRowCount rows: 3 rows in 400 px with 4 px spacing
        // give (400 - 8) / 3 = 130 px.
        return Math.max(0, (height - (mRowCount - 1) * mSpacing) / mRowCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        int tileWidthSpec = MeasureSpec.makeMeasureSpec(getTileWidth(), MeasureSpec.EXACTLY);
        int tileHeightSpec = MeasureSpec.makeMeasureSpec(getTileHeight(), MeasureSpec.EXACTLY);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(tileWidthSpec, tileHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tileWidth = getTileWidth();
        int tileHeight = getTileHeight();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // The index i counts GONE children too, so a GONE child still holds its grid slot and
            // the tiles after it do not move up.
            int column = i % COLUMN_COUNT;
            int row = i / COLUMN_COUNT;

            int left = getPaddingLeft() + column * (tileWidth + mSpacing);
            int top = getPaddingTop() + row * (tileHeight + mSpacing);

            child.layout(left, top, left + tileWidth, top + tileHeight);
        }
    }
}
