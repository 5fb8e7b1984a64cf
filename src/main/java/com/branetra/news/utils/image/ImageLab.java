package com.branetra.news.utils.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.CustomPicasso;
import com.branetra.news.utils.log.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageLab
{
	private static ImageLab INSTANCE;

	private Context mContext;

	private ImageLab(Context context)
	{
		mContext = context;
	}

	public static ImageLab getInstance(Context context)
	{
		// Only the application context is kept, so the singleton does not hold on to the caller's
		// activity.
		if (INSTANCE == null)
		{
			synchronized (ImageLab.class)
			{
				INSTANCE = new ImageLab(context.getApplicationContext());
			}
		}
		return INSTANCE;
	}

	public LabCreator load(String url)
	{
		Cache cache = Cache.getInstance(mContext);
		File file = cache.getFileFromCache(url);
		if (file != null && file.exists())
			return new LabCreator(file.getAbsolutePath(), true, mContext);
		else return new LabCreator(url, mContext);
	}

	public LabCreator load(File file)
	{
		return new LabCreator(file, mContext);
	}

	public static class LabCreator
	{
		private static final String TAG = LabCreator.class.getSimpleName();

		private boolean mCenterCrop;

		private boolean mFit;

		private Context mContext;
		/**
		 * The constructors set exactly one source. withPicasso checks the file, then the URL, then
		 * the local path, and does nothing when none is usable, for example an empty URL.
		 */
		private String mUrl = null;
		private String mLocalUrl = null;
		private File mImageFile = null;
		private ImageView mImageView = null;
		private int mErrorResource = 0;

		public LabCreator(File imageFile, Context context)
		{
			mImageFile = imageFile;
			mContext = context;
		}

		private LabCreator(String url, Context context)
		{
			mUrl = url;
			mContext = context;
		}

		private LabCreator(String url, boolean isLocalUrl, Context context)
		{
			if (isLocalUrl)
			{
				mLocalUrl = url;
			}
			else
			{
				mUrl = url;
			}
			mContext = context;
		}

		public LabCreator error(int errorResource)
		{
			mErrorResource = errorResource;
			return this;
		}

		public LabCreator centerCrop()
		{
			mCenterCrop = true;
			return this;
		}

		public LabCreator fit()
		{
			mFit = true;
			return this;
		}

		public void into(ImageView imageView)
		{
			into(imageView, null);
		}

		/**
		 * Any exception while building or starting the request is logged here and not passed to
		 * the caller.
		 */
		public void into(ImageView imageView, Callback callback)
		{
			mImageView = imageView;
			try
			{
				withPicasso(callback);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error while loading image", e);
			}
		}

		private void withPicasso(Callback callback)
		{
			RequestCreator creator;
			if (mImageFile != null)
			{
				creator = CustomPicasso.get(mContext).load(mImageFile);
			}
			else if (!TextUtils.isEmpty(mUrl))
			{
				creator = CustomPicasso.get(mContext).load(mUrl);
			}
			else if (!TextUtils.isEmpty(mLocalUrl))
			{
				creator = Picasso.with(mContext).load("file://" + mLocalUrl);
			}
			else return;

			// The default of 0 means no error image, so only positive resource ids are applied.
			if (mErrorResource > 0)
			{
				creator = creator.error(mErrorResource);
			}
			if (mFit)
			{
				creator = creator.fit();
			}
			if (mCenterCrop)
			{
			}
			if (callback == null)
			{
				creator.into(mImageView);
			}
			else
			{
				creator.into(mImageView, callback);
			}
		}
	}

	private static class LabCanceler
	{
		private void shutdownPicasso()
		{
			CustomPicasso.shutdown();
		}
	}

	public void cancelAll()
	{
		LabCanceler labCanceler = new LabCanceler();
		labCanceler.shutdownPicasso();
	}

	/**
	 * Lets callers implement a callback from this package that is passed straight to Picasso.
	 */
	public interface Callback extends com.squareup.picasso.Callback
	{
		@Override
		void onSuccess();

		@Override
		void onError();
	}
}
