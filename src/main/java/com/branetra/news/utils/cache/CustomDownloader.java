/*
 * Picasso downloader built on OkHttpDownloader that writes every image it loads into the app's
 * Cache as well. The constructor points OkHttp's own HTTP cache at the Cache directory. load then
 * stores either the decoded bitmap or the raw stream.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.branetra.news.utils.log.Log;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Custom Downloader that also writes every loaded image to the app cache.
 */
public class CustomDownloader extends OkHttpDownloader {

    private static final String TAG = "CustomDownloader";

    Context mContext;

    public CustomDownloader(Context context) {
        super(Cache.getInstance(context).mCacheDirectory);//TODO: give the downloader the whole cache instead of path

        // The application context is kept because the downloader lives as long as the shared
        // Picasso instance, and an Activity context held that long would stay in memory.
        mContext = context.getApplicationContext();
    }

    @Override
    public Downloader.Response load(Uri uri, boolean localCacheOnly) throws IOException {

        Response response = super.load(uri, localCacheOnly);

        Bitmap bitmap = response.getBitmap();
        // With no bitmap, the stream is used up by writing it to the cache. The response is
        // therefore rebuilt from the cached file, so Picasso still gets readable bytes.
        if (bitmap == null) {
            String path = Cache.getInstance(mContext).writeToCache(response.getInputStream(),uri.toString(),true);
            Log.w(TAG, "image " + uri + " cached: " + path);
            File file = Cache.getInstance(mContext).getFileFromCache(uri.toString());
            response = new Response(new FileInputStream(file), true);

        } else {
            String path = Cache.getInstance(mContext).writeToCache(response.getBitmap(),uri.toString());
            Log.w(TAG, "image " + uri + " cached: " + path);
        }
        return response;
    }
}
