/*
 * Text span that reports a leading margin width and a line count for Android's layout, split
 * between a first group of lines and the rest; it draws nothing itself.
 */
package com.branetra.news.utils.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

    public static final int LEFT = 0;

    public static final int RIGHT = 1;

    private int mMargin;

    private int mLines;

    private int mSide;

    public MyLeadingMarginSpan2(int lines, int margin, int side) {
        mMargin = margin;
        mLines = lines;
        mSide = side;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // With LEFT, the first group of lines gets the margin and the rest get 0; any other side
        // value swaps this, so margin 40 gives 0 then 40.
        if (mSide == LEFT) {
            return first ? mMargin : 0;
        }
        else {
            return !first ? mMargin : 0;
        }
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
            int top, int baseline, int bottom, CharSequence text, int start,
            int end, boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMarginLineCount() {
        // The layout treats this many lines of the paragraph as "first" when asking for the
        // margin.
        return mLines;
    }
}
