/*
 * Turns title text into TextViews added to a ViewGroup. generateFormattedTitle splits a title into
 * words. A TextViewConfigurator, obtained from addTextViewWithContext and set up through chained
 * with… and limitedBy calls, groups those words into chunks by length and adds one single-line
 * TextView per chunk. forEachTextItemOf must be called before on(), because on() reads the title
 * list without a null check. on() does nothing if the parent already has children, so calling it
 * again leaves the first layout in place.
 */
package com.branetra.news.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsTextUtils {
	/**
	 * Splits on each '~', space or newline, so "A~B C" gives [A, B, C]. Adjacent separators leave
	 * empty strings inside the list, String.split drops trailing ones, and a null title gives an
	 * empty list.
	 */
	public static List<String> generateFormattedTitle(String title,
			boolean toUpperCase) {
		ArrayList<String> splittedTitle = null;
		if (title == null) {
			splittedTitle = new ArrayList<String>();
		} else {
			splittedTitle = new ArrayList<String>();
			String[] titles = title.split("[~ \n]");
			for (String t : titles) {
				if (toUpperCase)
					t = t.toUpperCase();

				splittedTitle.add(t.trim());
			}
		}
		return splittedTitle;
	}

	public static TextViewConfigurator addTextViewWithContext(Context context) {
		return new TextViewConfigurator(context);
	}

	/**
	 * Creates textview programatically with some basic properties
	 */
	public static class TextViewConfigurator {
		/**
		 * A chunk is emitted once its length exceeds mMinTitleLength, and a chunk that reaches
		 * mMaxTitleLength is broken up again at spaces.
		 */
		private int mMaxTitleLength = 18;
		private int mMinTitleLength = 6;

		private int mLeftPadding = 0;
		private int mRightPadding = 0;
		private int mTopPadding = 0;
		private int mBottomPadding = 0;
		private int mTextColorId = 0;
		private int mBackgroundColorId = 0;
		private float mTextSizeInSP = 0;

		/**
		 * 0 means no limit on the number of views; mChildCount counts the views added during the
		 * current on() call.
		 */
		private int mMaxItems = 0;
		private boolean mIgnoreTitleLength = false;
		private boolean mNoLineBreak = false;
		private Typeface mTypeface = null;

		private List<String> mTitles;
		private Context mContext;
		AtomicInteger mChildCount = new AtomicInteger(0);

		private TextViewConfigurator(Context context) {
			this.mContext = context;
		}

		public TextViewConfigurator withPaddingInPixels(int left, int top,
				int right, int bottom) {
			this.mLeftPadding = left;
			this.mTopPadding = top;
			this.mRightPadding = right;
			this.mBottomPadding = bottom;
			return this;
		}

		public TextViewConfigurator withTextColor(int color) {
			this.mTextColorId = color;
			return this;
		}

		public TextViewConfigurator withTextSize(float sizeInSP) {
			this.mTextSizeInSP = sizeInSP;
			return this;
		}

		public TextViewConfigurator withBackgroundColor(int color) {
			this.mBackgroundColorId = color;
			return this;
		}

		public TextViewConfigurator forEachTextItemOf(List<String> titles) {
			this.mTitles = titles;
			return this;
		}

		public TextViewConfigurator limitedBy(int countOfMaxItemsToCreate) {
			this.mMaxItems = countOfMaxItemsToCreate;
			return this;
		}

		public TextViewConfigurator limitedBy(int countOfMaxItemsToCreate,
				boolean noLimitForTitleLengthes) {
			this.mMaxItems = countOfMaxItemsToCreate;
			this.mIgnoreTitleLength = noLimitForTitleLengthes;
			return this;
		}

		public TextViewConfigurator noLineBreak() {
			this.mNoLineBreak = true;
			return this;
		}

		public TextViewConfigurator withLength(int from, int to) {
			this.mMinTitleLength = from;
			this.mMaxTitleLength = to;
			return this;
		}

		public TextViewConfigurator withTypeface(Typeface typeFace) {
			this.mTypeface = typeFace;
			return this;
		}

		public void on(final ViewGroup parent, final Handler handler) {
			StringBuilder titleBuilder = new StringBuilder();

			if (parent.getChildCount() > 0)
				return;

			// Empty and null titles are dropped into a new list, so the caller's list is unchanged
			// but mTitles is replaced.
			final ArrayList<String> tmpTitles = new ArrayList<String>();
			for (String t : mTitles) {
				if (!TextUtils.isEmpty(t))
					tmpTitles.add(t);
			}
			mTitles = tmpTitles;

			mChildCount.set(0);
			final String joinedTitle = MiscUtils.joiner(" ", mTitles);

			// Short joined text, or a configurator set to ignore lengths, yields a single view
			// holding every title.
			if (mIgnoreTitleLength || joinedTitle.length() <= mMinTitleLength) {
				addTextView(joinedTitle, parent);
			} else {
				final int size = mTitles.size();
				StringBuilder subTmp = new StringBuilder();

				// Titles accumulate in titleBuilder until the chunk is long enough to emit.
				// Example with min 6, max 18 and [BIG, NEWS, TODAY]: "BIG" (3) is short, so a
				// space is added; "BIG NEWS" (8) is emitted; "TODAY" is emitted as the last title
				// even though it is short.
				for (int i = 0; i < size; i++) {
					titleBuilder.append(mTitles.get(i));
					String tmpTitle = titleBuilder.toString();

					// Once the limit is reached and titles remain, the last view gets a trailing
					// "…" and the loop stops.
					if (mMaxItems != 0 && mMaxItems <= mChildCount.get()) {
						TextView lastTextView = (TextView) parent
								.getChildAt(mChildCount.get() - 1);
						if (lastTextView != null) {
							String test = (lastTextView.getText() == null) ? ""
									: lastTextView.getText().toString();
							test = test + "…";
							lastTextView.setText(test);
						}
						break;
					}

					if (i != size - 1 && tmpTitle.length() <= mMinTitleLength)
						titleBuilder.append(" ");
					else if (tmpTitle.length() >= mMaxTitleLength) {
						String[] tTitles = tmpTitle.split(" ");
						for (String t : tTitles) {
							subTmp.append(t);
							String tmpsubString = subTmp.toString();
							if (mMaxItems == 0 || mMaxItems > mChildCount.get()) {
								if (tmpsubString.length() > mMinTitleLength) {
									addTextView(tmpsubString, parent);
									subTmp.setLength(0);
								} else
									subTmp.append(" ");
							}
						}
						titleBuilder.setLength(0);
					} else {
						addTextView(tmpTitle, parent);
						titleBuilder.setLength(0);
					}
				}
			}
		}

		/**
		 * Counts the view before adding it. Padding is always applied, while a zero text color,
		 * background color or size keeps the TextView's default.
		 */
		private void addTextView(String text, ViewGroup parent) {
			mChildCount.incrementAndGet();
			TextView startDataFlip = new TextView(mContext);
			startDataFlip.setText(text);
			startDataFlip.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			startDataFlip.setTextIsSelectable(false);
			startDataFlip.setSingleLine();
			startDataFlip.setEllipsize(TextUtils.TruncateAt.END);
			startDataFlip.setPadding(mLeftPadding, mTopPadding, mRightPadding,
					mBottomPadding);
			if (mTypeface != null)
				startDataFlip.setTypeface(mTypeface);
			if (mBackgroundColorId != 0)
				startDataFlip.setBackgroundColor(mBackgroundColorId);
			if (mTextColorId != 0)
				startDataFlip.setTextColor(mTextColorId);
			if (mTextSizeInSP != 0)
				startDataFlip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mTextSizeInSP);

			parent.addView(startDataFlip);
		}
	}
}
