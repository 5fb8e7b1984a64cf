/*
 * Holds process-wide state that lasts as long as the app process: atomic flags that background
 * jobs can test and set without locking, a synchronized map of thumbnail bitmaps keyed by string,
 * and a list of books which, unlike the map, has no synchronization.
 */
package com.branetra.epaper;

import android.graphics.Bitmap;

import com.branetra.epaper.models.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Application extends android.app.Application
{
    public AtomicBoolean downloadOldThumbsIsRunning  = new AtomicBoolean( false );
    public AtomicBoolean needsToDownloadLatestBooks  = new AtomicBoolean( true );
    public AtomicBoolean isRefreshingRack            = new AtomicBoolean( false );
    public AtomicBoolean isUpdateAvailableBooksJobBeingCancelled = new AtomicBoolean();
    public final Map< String, Bitmap > currentThumbnailsMap = Collections.synchronizedMap( new HashMap< String, Bitmap >() );
    public final List< Book > currentBooks = new ArrayList<Book>();
}
