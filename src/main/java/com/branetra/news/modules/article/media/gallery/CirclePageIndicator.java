/*
 * Draws a row of page dots for a ViewPager. setViewPager registers a page-change listener that
 * stores the selected position in mCurrentPage and redraws. getCount prefers mRealCount and
 * otherwise asks the pager's adapter. onMeasure sizes the view to fit that many dots, and onDraw
 * centres them and fills the dot at mCurrentPage modulo the count.
 */
package com.branetra.news.modules.article.media.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page filled. For a looping pager, setRealCount
 * gives the number of real pages; positions are then taken modulo that count.
 */
public class CirclePageIndicator extends View {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private int mCurrentPage;
    private int mRealCount;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        // The radius is 4dp and the stroke width set below is 1dp, both scaled by the screen
        // density.
        mRadius = 4 * density;
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(0x88888888);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(0xFF888888);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                invalidate();
            }
        });
        // The current item is read after the listener is added, so the right dot is filled even
        // before any page change arrives.
        mCurrentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setRealCount(int realCount) {
        mRealCount = realCount;
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // A positive mRealCount wins over the adapter's count. A value of 0 or less falls back to
        // the adapter, and a missing pager or adapter gives 0.
        if (mRealCount > 0) {
            return mRealCount;
        }
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        // Each dot is 2r wide with a gap of r between neighbours, so n dots need 2nr + (n - 1)r,
        // plus 1 for rounding. Example: r = 8 px and 5 dots give 80 + 32 + 1 = 113 px, plus
        // padding.
        final int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + (count - 1) * mRadius + 1);
        final int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres sit 3r apart (2r of dot plus r of gap), so the row spans (count - 1) * 3r from
        // the first centre to the last and is centred in the inner width.
        final float spacing = 3 * mRadius;
        final float rowWidth = (count - 1) * spacing;
        final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            final float cx = left + i * spacing;
            canvas.drawCircle(cx, cy, mRadius, mPaintPage);
            canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
        }
        // With a looping pager, mCurrentPage can exceed the real count; for example, position 7
        // with 3 pages fills dot 1.
        final int current = mCurrentPage % count;
        canvas.drawCircle(left + current * spacing, cy, mRadius, mPaintFill);
    }
}
