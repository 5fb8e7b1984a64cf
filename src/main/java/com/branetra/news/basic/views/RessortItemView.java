/*
 * Draws a subtitle, a title and a teaser as text on top of the layout's children, narrowing lines
 * that sit beside the first ImageView child. init picks text sizes and paddings from one of three
 * screen-size groups and converts them to pixels. onLayout records the size of the leading image
 * and hides every other child. dispatchDraw then stacks the three text blocks from the top with
 * drawText, and each call returns the height it used so the next block starts below it. Each
 * setter stores its value and calls invalidate, so the next draw shows it.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.branetra.news.R;

public class RessortItemView extends RelativeLayout {

    private Paint titlePaint;
    private Paint subTitlePaint;
    private Paint teaserPaint;

    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private float paddingLine;
    private float paddingTitleTop;
    private float paddingTeaserTop;
    private float paddingImageBottom;

    private CharSequence title;
    private CharSequence subTitle;
    private CharSequence teaser;

    /**
     * One character passed to getTextWidths and drawText with offset 0 and count 1.
     */
    private static char[] ellipsis = new char[]{'\u2026'};

    /**
     * Size of the leading image, or empty when there is none. drawText narrows every line whose
     * top lies above the image height plus both paddings.
     */
    private Rect imageRect;

    /**
     * Decoded once, on the first draw that needs the icon, then reused together with a source rect
     * covering the whole bitmap.
     */
    private Bitmap updatedIconBitmap;
    private Rect updatedIconSrcRect;
    private boolean updated;

    public RessortItemView(Context context) {
        super(context);
        init();
    }

    public RessortItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RessortItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Converts all sizes from dp to pixels once, so drawing does no conversion. For example, a
     * large screen at density 2.0 gives sizeGroup 1, and the title size becomes 28 dp, which is 56
     * px.
     */
    private void init() {

        this.imageRect = new Rect(0, 0, 0, 0);

        final Resources res = getResources();
        assert res != null;
        final DisplayMetrics metrics = res.getDisplayMetrics();

        // Index into the static size arrays: 0 for small and normal screens or a missing
        // configuration, 1 for large, 2 for xlarge.
        int sizeGroup = 0;
        final Configuration config = res.getConfiguration();
        if (config != null) {
            final int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                sizeGroup = 1;
            } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                sizeGroup = 2;
            }
        }

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titleTextSizes[sizeGroup], metrics));
        titlePaint.setTypeface(Typeface.SERIF);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setStyle(Paint.Style.FILL);

        subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subTitleTextSizes[sizeGroup], metrics));
        subTitlePaint.setTypeface(Typeface.SANS_SERIF);
        subTitlePaint.setColor(res.getColor(R.color.color_primary));
        subTitlePaint.setStyle(Paint.Style.FILL);

        teaserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        teaserPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, teaserTextSizes[sizeGroup], metrics));
        teaserPaint.setTypeface(Typeface.SANS_SERIF);
        teaserPaint.setColor(Color.BLACK);
        teaserPaint.setStyle(Paint.Style.FILL);

        // DIMENS
        paddingTitleTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titleTopPaddings[sizeGroup], metrics);
        paddingTeaserTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, teaserTopPaddings[sizeGroup], metrics);
        paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
        paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0f, metrics);
        paddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
        paddingLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
        paddingLine = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics);
        // The image zone reaches this far below the image, so a line starting just under the image
        // stays narrowed.
        paddingImageBottom = paddingTeaserTop;
    }

    /**
     * title 21,28,35
     */
    private final static float[] titleTextSizes = new float[]{21, 28, 35};
    /**
     * subTitle 16,23,30
     */
    private final static float[] subTitleTextSizes = new float[]{16, 23, 30};

    /**
     * teaser 13,20,27
     */
    private final static float[] teaserTextSizes = new float[]{13, 20, 27};

    /**
     * title top padding
     */
    private final static float[] titleTopPaddings = new float[]{2, 5, 8};

    /**
     * teaser top padding
     */
    private final static float[] teaserTopPaddings = new float[]{4, 7, 10};

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence text) {
        title = text;
        invalidate();
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(CharSequence text) {
        subTitle = text;
        invalidate();
    }

    public CharSequence getTeaser() {
        return teaser;
    }

    public void setTeaser(CharSequence text) {
        teaser = text;
        invalidate();
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * When true, dispatchDraw draws the update icon before the first subtitle line.
     */
    public void setUpdated(boolean text) {
        updated = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int wWithState = getMeasuredWidthAndState();
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(wWithState, hSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int count = getChildCount();
        ImageView ivLeading = null;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null) {
                // The first ImageView child becomes the leading image. Every later child, whether
                // an ImageView or not, is set to GONE on each layout pass.
                if (child instanceof ImageView && ivLeading == null) {
                    ivLeading = (ImageView) child;
                } else {
                    child.setVisibility(GONE);
                }
            }
        }
        if (ivLeading != null) {
            // Only the width and height of this rect are read later, so its offset does not
            // matter.
            ivLeading.getDrawingRect(imageRect);
        } else {
            imageRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Draws text as greedily wrapped lines and returns the height used, which is the number of
     * lines times lineHeight. It returns 0 for empty text or when not even one line fits. Lines
     * break after the last dash or at the last space, and the last permitted line ends with an
     * ellipsis when text remains.
     */
    private float drawText(final Canvas canvas, final CharSequence text, final float startX,
                           final float startY, final Paint mainPaint, final int maxLines,
                           final boolean drawUpdatedIcon) {
        if (TextUtils.isEmpty(text)) {
            return 0.0f;
        }

        final float textSize = mainPaint.getTextSize();
        final float lineHeight = textSize + paddingLine;

        float currentY = startY;

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        final float maxWidth = measuredWidth - paddingLeft - paddingRight;
        final float maxHeight = measuredHeight - paddingTop - paddingBottom;
        // For example, a height of 200 with paddings 7 and 10 gives maxHeight 183 and a bottom
        // limit of 190, so a block starting at 180 with lineHeight 20 draws nothing.
        if (currentY + lineHeight >= paddingTop + maxHeight) {
            return 0.0f;
        }

        if (drawUpdatedIcon) {
            if (updatedIconBitmap == null) {
                updatedIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.update_icon);
                updatedIconSrcRect = new Rect(0, 0, updatedIconBitmap.getWidth(), updatedIconBitmap.getHeight());
            }
            final RectF rect = new RectF(startX, currentY, startX + textSize, currentY + textSize);
            canvas.drawBitmap(updatedIconBitmap, updatedIconSrcRect, rect, null);
        }
        float currentX = startX;
        int startIndex = 0;

        // Trailing space characters are trimmed so they are never measured or wrapped onto a line
        // of their own.
        int endIndex = text.length();
        for (int i = endIndex - 1; i >= 0; --i) {
            char ch = text.charAt(i);
            if (Character.isSpaceChar(ch))
                --endIndex;
            else
                break;
        }

        // Only characters of the LINE_SEPARATOR and PARAGRAPH_SEPARATOR types are removed. A '\n'
        // is a control character and is kept.
        StringBuilder cleanupText = new StringBuilder();
        for (int i = 0; i < endIndex; ++i)
            switch (Character.getType(text.charAt(i))) {
                case Character.LINE_SEPARATOR:
                case Character.PARAGRAPH_SEPARATOR:
                    break; // drop line and paragraph separators
                default:
                    cleanupText.append(text.charAt(i));
                    break;
            }
        CharSequence prepared = cleanupText.toString();

        endIndex = prepared.length();

        // One advance width per character of prepared, indexed the same way, so index i refers to
        // both arrays.
        float[] widthList = new float[endIndex];
        mainPaint.getTextWidths(prepared, startIndex, endIndex, widthList);

        int lineCount = 0;
        boolean isOverflow;
        do {
            float availableWidth;
            // For example, with paddingTop 7, an image 100 high and paddingImageBottom 4, lines
            // starting above y 111 lose the image width.
            if (currentY < paddingTop + imageRect.height() + paddingImageBottom)
                availableWidth = maxWidth - imageRect.width();
            else
                availableWidth = maxWidth;

            float left = startX;

            final int currentLine = ++lineCount;
            // Marks the line as the last one, either because maxLines is reached or because a
            // further line would pass the bottom limit.
            isOverflow = currentLine == maxLines || currentY + lineHeight * 2 >= paddingTop + maxHeight;
            if (drawUpdatedIcon && currentLine == 1) {
                left += lineHeight;
                availableWidth -= lineHeight;
            }
            currentX = left;
            float fitWidth = left + availableWidth;
            // Positions of the last space and the last dash seen on this line, or -1 if none.
            int spRef = -1;
            int hyRef = -1;
            int i = startIndex;
            while (i < endIndex) {
                char ch = prepared.charAt(i);
                // Spaces at the start of a line are skipped by moving startIndex forward, so
                // wrapped lines never begin with a space.
                if (Character.isSpaceChar(ch))
                    if (i == startIndex) {
                        ++startIndex;
                        ++i;
                        continue;
                    } else
                        spRef = i;
                else if (Character.getType(ch) == Character.DASH_PUNCTUATION)
                    hyRef = i;
                final float width = widthList[i];
                // On a line that is not the last, a dash later than the last space wins, and the
                // line breaks after the dash. Otherwise it breaks at the space, or at i if neither
                // was seen. For "well-known fact" overflowing at the 'f' of fact, the space at
                // index 10 lies after the dash at 4, so the line ends at the space. On the last
                // line i stays where the text overflowed so the ellipsis logic can step back from
                // there.
                if (currentX + width > fitWidth) {
                    if (!isOverflow)
                        if (hyRef != -1 && hyRef != i && hyRef > spRef)
                            i = hyRef + 1;
                        else if (spRef != -1)
                            i = spRef;
                    break;
                } else {
                    currentX += width;
                }
                ++i;
            }
            // Steps back until the ellipsis fits and the character before the cut is not a space,
            // never past the line start.
            // Example: fitWidth 100, currentX 98 and an ellipsis width of 6 remove characters
            // until currentX is 94 or less.
            if (isOverflow && i < endIndex && i > startIndex) {
                float[] ellipsisSize = new float[1];
                mainPaint.getTextWidths(ellipsis, 0, 1, ellipsisSize);
                do {
                    --i;
                    currentX -= widthList[i];
                } while (i > startIndex && (currentX + ellipsisSize[0] > fitWidth || i > 0 && Character.isSpaceChar(prepared.charAt(i - 1))));
            }
            // Draws prepared from startIndex up to i, with the baseline one text size below the
            // line top.
            canvas.drawText(prepared, startIndex, i, left, currentY + textSize, mainPaint);
            // After the step-back, currentX sits just after the last drawn character, which is
            // where the ellipsis goes.
            if (isOverflow && i < endIndex)
                canvas.drawText(ellipsis, 0, 1, currentX, currentY + textSize, mainPaint);
            startIndex = i;
            currentY += lineHeight;
        } while (startIndex < endIndex && !isOverflow);
        return currentY - startY;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, including the leading image, are drawn first so the text lies on top of them.
        super.dispatchDraw(canvas);
        float currentY = paddingTop;
        final float currentX = paddingLeft;

        // The order matters because each block starts where the previous one ended. Subtitle and
        // title are capped at three lines; the teaser is limited only by the view height.
        currentY += drawText(canvas, getSubTitle(), currentX, currentY, subTitlePaint, 3, updated);
        currentY += paddingTitleTop;

        currentY += drawText(canvas, getTitle(), currentX, currentY, titlePaint, 3, false);
        currentY += paddingTeaserTop;

        drawText(canvas, getTeaser(), currentX, currentY, teaserPaint, Integer.MAX_VALUE, false);
    }
}
