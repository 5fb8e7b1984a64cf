/*
 * Holds one process-wide Picasso instance built with CustomDownloader. get creates it on the first
 * call, using double-checked locking. shutdown stops it and clears the field, so the next get
 * builds a new one.
 */
package com.branetra.news.utils.cache;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Separate Picasso instance that uses the caching CustomDownloader
 */
public class CustomPicasso {
    private static Picasso picasso = null;

    private CustomPicasso() {
        //hide default constructor
    }

    public static Picasso get(Context context) {

        if (picasso == null) {
            synchronized (CustomPicasso.class) {
                if (picasso == null) {
                    picasso = new Picasso.Builder(context).downloader(new CustomDownloader(context)).build();
                }
            }
        }

        return picasso;
    }

    public static void shutdown(){
      if(picasso != null){
          picasso.shutdown();
          picasso = null;
      }
    }

}
