/*
 * Acts as a Picasso transformation that resizes a bitmap to a fixed width, 500 by default, while
 * keeping the aspect ratio.
 */
package com.branetra.news.utils.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ScaleUpImageTransformation implements Transformation
{
	public static final String TAG = ScaleUpImageTransformation.class.getSimpleName();

	private int mFixedWidth = 500;

	public ScaleUpImageTransformation()
	{
		super();
	}

	public ScaleUpImageTransformation(int fixedWidth)
	{
		super();
		mFixedWidth = fixedWidth;
	}

	@Override public Bitmap transform(Bitmap source)
	{
		// Get source sizes.
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int targetWidth = mFixedWidth;
		// Determine new height
		double resizeFactor = (double) targetWidth / sourceWidth;
		// Example: a 250x100 source at width 500 gives a factor of 2.0 and a height of 200;
		// fractional heights are truncated.
		int targetHeight = (int) (sourceHeight * resizeFactor);
		// Create a new bitmap to draw scaled image on.
		Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);

		// Picasso expects the input recycled when a different bitmap is returned; if
		// createScaledBitmap hands back the source itself, recycling it would break the result.
		if (result != source)
		{
			source.recycle();
		}

		return result;
	}

	@Override public String key()
	{
		return "scaleUp()";
	}
}
