/*
 * Runs settings and cache writes on a background queue. Static startAction methods pack each
 * request into an explicit Intent with an action string and extras, and onHandleIntent, taking one
 * intent at a time on the IntentService worker thread, reads the extras back and calls the
 * matching handle method. Handlers write through three singletons fetched in onCreate: Cache for
 * files keyed by URL or name, CachePreferences for read marks and local paths, and GlobalSettings
 * for push and zoom values. Image downloads go through Cache directly or through
 * SimpleImageFetcherTask, whose last instance is cancelled in onDestroy. Favourites are rebuilt
 * from cached article files into one Ressort stored as JSON.
 */
package com.branetra.news.utils.cache;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Section;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.download.OnImageDownloadFinishedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SettingsService extends IntentService{

    private static final String TAG = "SettingsService";
    // Actions
    private static final String ACTION_STORE_START_DATA = "com.branetra.news.utils.cache.action.STORE_START_DATA";
    private static final String ACTION_CACHE_IMAGES = "com.branetra.news.utils.cache.action.CACHE_IMAGES";
    private static final String ACTION_CACHE_TEXT = "com.branetra.news.utils.cache.action.CACHE_TEXT";
    private static final String ACTION_CACHE_IMAGE = "com.branetra.news.utils.cache.action.CACHE_IMAGE";
    private static final String ACTION_CACHE_CONFIGURATION = "com.branetra.news.utils.cache.action.CACHE_CONFIGURATION";
    private static final String ACTION_CACHE_LOCAL_IMAGE_PATH = "com.branetra.news.utils.cache.action.CACHE_LOCAL_IMAGE_PATH";
    private static final String ACTION_STORE_FAVOURITES = "com.branetra.news.utils.cache.action.STORE_FAVOURITES";
    private static final String ACTION_MARK_AS_READ = "com.branetra.news.utils.cache.action.MARK_AS_READ";
    private static final String ACTION_SET_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.action.SET_GCM_DEFAULTS_REGISTERED";
    private static final String ACTION_SAVE_GCM_SETTINGS = "com.branetra.news.utils.cache.action.SET_GCM_GCM_SETTINGS";
    private static final String ACTION_SET_CURRENT_FONT_SIZE = "com.branetra.news.utils.cache.action.SAVE_CURRENT_FONT_SIZE";

    // Extras
    private static final String EXTRA_START_DATA = "com.branetra.news.utils.cache.extra.START_DATA";
    /**
     * Cache key for STORE_START_DATA and CACHE_TEXT requests; the text or JSON is written under
     * this URL.
     */
    private static final String EXTRA_COMPLETE_URL = "com.branetra.news.utils.cache.extra.COMPLETE_URL";
    private static final String EXTRA_COMPLETE_URL_LIST = "com.branetra.news.utils.cache.extra.COMPLETE_URL_LIST";
    private static final String EXTRA_LOCAL_PATH = "com.branetra.news.utils.cache.extra.LOCAL_PATH";
    /**
     * Carries a Parcelable Article, read back with getParcelableExtra.
     */
    private static final String EXTRA_ARTICLE = "com.branetra.news.utils.cache.extra.ARTICLE_URL_TO_JSON_IN_CLOUD";
    /**
     * Image type handed unchanged to OnImageDownloadFinishedEvent; onHandleIntent reads it with a
     * default of 0 when absent.
     */
    private static final String EXTRA_TYPE ="com.branetra.news.utils.cache.extra.TYPE";
    private static final String EXTRA_ID = "com.branetra.news.utils.cache.extra.ID";
    private static final String EXTRA_PLAIN_TEXT = "com.branetra.news.utils.cache.extra.PLAIN_TEXT";
    private static final String EXTRA_CONFIGURATION = "com.branetra.news.utils.cache.extra.CONFIGURATION";
    private static final String EXTRA_NEXT_ITEM = "com.branetra.news.utils.cache.extra.NEXT_ITEM";
    private static final String EXTRA_FAVOURITES = "com.branetra.news.utils.cache.extra.FAVOURITES";
    private static final String EXTRA_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.extra.GCM_DEFAULTS_REGISTERED";
    private static final String EXTRA_GCM_SETTINGS = "com.branetra.news.utils.cache.extra.GCM_SETTINGS";
    private static final String EXTRA_FONT_SIZE = "com.branetra.news.utils.cache.extra.FONT_SIZE";
    private static final String EXTRA_TUTORIAL_NAME = "com.branetra.news.utils.cache.extra.TUTORIAL_NAME";

    /**
     * These three are assigned in onCreate, which the service lifecycle runs before any
     * onHandleIntent, so handlers can use them without null checks.
     */
    private CachePreferences mCacheSettings;
    private GlobalSettings mGlobalSettings;

    private Cache mCache;
    /**
     * Holds the most recently created fetcher so onDestroy can request its cancellation; each
     * CACHE_IMAGES request replaces it.
     */
    private SimpleImageFetcherTask mSimpleImageFetcherTask;

    /**
     * Starts this service to mark the given article as read. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionMarkAsRead(Context context, Article article){
        // Every starter does nothing when context is null, so the request is dropped without any
        // error.
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_MARK_AS_READ);
            intent.putExtra(EXTRA_ARTICLE, article);
            context.startService(intent);
        }
    }

    /**
     * EXTRA_START_DATA holds a Parcelable StartData here but a JSON String in
     * startActionStoreStartData; the action decides which type onHandleIntent reads.
     */
    public static void startActionCacheStartDataImages(Context context, StartData startData){
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_CACHE_IMAGES);
            intent.putExtra(EXTRA_START_DATA, startData);
            context.startService(intent);
        }
    }

    public static void startActionStoreStartData(Context context, String startDataString, String urlToStartDataOnServer){
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_STORE_START_DATA);
            intent.putExtra(EXTRA_START_DATA, startDataString);
            intent.putExtra(EXTRA_COMPLETE_URL, urlToStartDataOnServer);
            context.startService(intent);
        }
    }

    public static void startActionCachePlainText(Context context, String text, String urlToDataOnServer){
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_CACHE_TEXT);
            intent.putExtra(EXTRA_PLAIN_TEXT, text);
            intent.putExtra(EXTRA_COMPLETE_URL, urlToDataOnServer);
            context.startService(intent);
        }
    }

    /**
     * Sends the URLs as a String ArrayList; after all are written a single event with type and id
     * is posted, so a caller can match the completion to its request.
     */
    public static void startActionCacheImages(Context context, ArrayList<String> imageUrls, int type, String id){
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_CACHE_IMAGE);
            intent.putExtra(EXTRA_COMPLETE_URL_LIST, imageUrls);
            intent.putExtra(EXTRA_TYPE, type);
            intent.putExtra(EXTRA_ID, id);

            context.startService(intent);
        }
    }

    public static void startActionCacheConfiguration(Context context, ArrayList<Ressort> configuration) {
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_CACHE_CONFIGURATION);
            intent.putExtra(EXTRA_CONFIGURATION, configuration);
            context.startService(intent);
        }
    }

    public static void startActionStoreFavourites(Context context, ArrayList<String> favs) {
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_STORE_FAVOURITES);
            intent.putExtra(EXTRA_FAVOURITES, favs);
            context.startService(intent);
        }
    }

    public static void startActionSetGCMDefaultsRegistered(Context context, boolean registered) {
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_SET_GCM_DEFAULTS_REGISTERED);
            intent.putExtra(EXTRA_GCM_DEFAULTS_REGISTERED, registered);
            context.startService(intent);
        }
    }

    public static void startActionSetGCMSettings(Context context, ArrayList<PushCategory> settings){
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_SAVE_GCM_SETTINGS);
            intent.putExtra(EXTRA_GCM_SETTINGS, settings);
            context.startService(intent);
        }
    }

    /**
     * The value is stored as given through GlobalSettings.storeCurrentZoom, with no parsing of the
     * size.
     */
    public static void startActionSetCurrentFontSize(Context context, String sizeInPx) {
        if(context != null){
            Intent intent = new Intent(context, SettingsService.class);
            intent.setAction(ACTION_SET_CURRENT_FONT_SIZE);
            intent.putExtra(EXTRA_FONT_SIZE, sizeInPx);
            context.startService(intent);
        }
    }

    public SettingsService() {
        // The name labels the IntentService worker thread.
        super("SettingsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCache = Cache.getInstance(this);
        mCacheSettings = CachePreferences.getInstance(this);
        mGlobalSettings = GlobalSettings.getInstance(this);
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "intent received");
        // An intent whose action matches none of the branches below is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_MARK_AS_READ.equals(action)) {
                final Article article = intent.getParcelableExtra(EXTRA_ARTICLE);
                handleActionMarkAsRead(article);
            } else if(ACTION_CACHE_IMAGES.equals(action)){
                final StartData data = intent.getParcelableExtra(EXTRA_START_DATA);
                handleActionCacheImages(data);
            } else if(ACTION_STORE_START_DATA.equals(action)){
                final String dataString = intent.getStringExtra(EXTRA_START_DATA);
                final String url = intent.getStringExtra(EXTRA_COMPLETE_URL);
                // start data arrives as a JSON string
                final StartData data = (new Gson()).fromJson(dataString, StartData.class);
                handleActionCacheStartData(data, url);
            } else if(ACTION_CACHE_TEXT.equals(action)){
                final String text = intent.getStringExtra(EXTRA_PLAIN_TEXT);
                final String url = intent.getStringExtra(EXTRA_COMPLETE_URL);
                handleActionCacheText(text, url);
            } else if(ACTION_CACHE_IMAGE.equals(action)){
                final ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA_COMPLETE_URL_LIST);
                // Falls back to 0 when the caller omitted the extra.
                final int type = intent.getIntExtra(EXTRA_TYPE, 0);
                final String id = intent.getStringExtra(EXTRA_ID);
                handleActionCacheImage(urls, type, id);
            } else if (ACTION_CACHE_CONFIGURATION.equals(action)) {
                final ArrayList<Ressort> configuration = intent.getParcelableArrayListExtra(EXTRA_CONFIGURATION);
                handleActionCacheConfiguration(configuration);
            } else if (ACTION_STORE_FAVOURITES.equals(action)) {
                final ArrayList<String> uniqueArticleIds = intent.getStringArrayListExtra(EXTRA_FAVOURITES);
                handleActionStoreFavourites(uniqueArticleIds);
            } else if(ACTION_SET_GCM_DEFAULTS_REGISTERED.equals(action)){
                // Missing extra is read as false.
                final boolean registered = intent.getBooleanExtra(EXTRA_GCM_DEFAULTS_REGISTERED, false);
                handleActionSetGCMDefaultsRegistered(registered);
            } else if(ACTION_SAVE_GCM_SETTINGS.equals(action)){
                final ArrayList<PushCategory> settings = intent.getParcelableArrayListExtra(EXTRA_GCM_SETTINGS);
                handleActionSaveGCMSettings(settings);
            } else if(ACTION_SET_CURRENT_FONT_SIZE.equals(action)) {
                final String fontSize = intent.getStringExtra(EXTRA_FONT_SIZE);
                handleActionSaveFontSize(fontSize);

            }
        }
    }

    private void handleActionSaveFontSize(String fontSize) {
        mGlobalSettings.storeCurrentZoom(fontSize);
    }

    private void handleActionSaveGCMSettings(ArrayList<PushCategory> settings) {
        mGlobalSettings.storePushSettings(settings);
    }

    private void handleActionSetGCMDefaultsRegistered(boolean registered) {
        mGlobalSettings.setDeviceRegisteredForDefaultPushCategories(registered);
    }
    /**
     * Stores the article's JSON URL together with its public date in milliseconds; an article
     * without a parsable date is not marked. Any exception is logged instead of thrown so the
     * queued intents after it still run.
     */
    private void handleActionMarkAsRead(Article article){
        if(article != null){
            DateTime publicDate = null;
            try {
                publicDate = article.getPublicDateWithPattern();
                if(publicDate != null){
                    mCacheSettings.markAsRead(article.getCompleteURLToJSON(), publicDate.getMillis());
                }
            } catch (Exception e){
                // Both values are logged so the failing article and any parsed date can be
                // identified.
                Log.w(TAG, "handleActionMarkAsRead() article:" + article);
                Log.w(TAG, "handleActionMarkAsRead() publicDate:" + publicDate);
                Log.e(TAG, "Exception while action markAsRead()", e);
            }
        }
    }

    /**
     * Calls doInBackground directly, so the downloads run synchronously on this worker thread and
     * the queue waits for them; the callback is null, so no per-image or final notification is
     * made.
     */
    private void handleActionCacheImages(StartData startData){
        String[] images = getStartDataImages(startData);
        mSimpleImageFetcherTask = new SimpleImageFetcherTask(this, null);
        mSimpleImageFetcherTask.doInBackground(images);
    }
    /**
     * An empty serialization result is not written, so an existing cache entry under the URL
     * stays.
     */
    private void handleActionCacheStartData(StartData startData, String url){
        String data = (new Gson()).toJson(startData);
        if(!TextUtils.isEmpty(data)){
            mCache.writeToCache(url, data);
        }
    }
    /**
     * Null or empty text leaves the cache unchanged.
     */
    private void handleActionCacheText(String text, String url){
        if(!TextUtils.isEmpty(text)){
            mCache.writeToCache(url, text);
        }
    }

    /**
     * Caches the images and then posts an {@link OnImageDownloadFinishedEvent}.
     * @param imageUrls the URLs of the images
     * @param type type of the images, passed on with the event
     * @param id the id passed on with the event
     */
    private void handleActionCacheImage(List<String> imageUrls, int type, String id){

        // Empty URLs are skipped, but the event below is still posted after the loop, even for an
        // empty list.
        for (String url : imageUrls) {
            if(!TextUtils.isEmpty(url)){
                long start = System.currentTimeMillis();
                mCache.writeToCache(url);

                long end = System.currentTimeMillis();
                long time = (end - start);
                Log.d(TAG, "Bild: " + url + " Time: " + time + "ms");
            }
        }
        // Posted on the worker thread through the default EventBus once every URL has been
        // written.
        EventBus.getDefault().post(new OnImageDownloadFinishedEvent(type, id));

    }

    private void handleActionCacheConfiguration(ArrayList<Ressort> configuration) {
        CategoriesSettings categoriesSettings = CategoriesSettings.getInstance(this);
        categoriesSettings.saveConfiguration(configuration);
    }

    /**
     * Builds a fresh favourites Ressort from the article files already on disk; an id with no
     * local path, no file or an unreadable article is skipped, and the result replaces the stored
     * favourites even when it is empty.
     */
    private void handleActionStoreFavourites(ArrayList<String> uniqueArticleIds) {
        Ressort tmpRessort = new Ressort();
        // Starts the ressort with an empty article list before articles are added one by one.
        tmpRessort.addArticles(new ArrayList<Article>());

        Gson gson = new Gson();
        for(String id : uniqueArticleIds){
            // get path of article
            String localPath = CachePreferences.getInstance(this).getLocalPath(id, true);
            if(!TextUtils.isEmpty(localPath)){
                File cachedFile = new File(localPath);
                if(cachedFile != null){
                    // read article from the cached file
                    Article article = readArticle(cachedFile, gson);
                    if(article != null){
                        // Add additional informations that are required for showing article in favourites overview
                        article.setSubTitle(article.getSecondHeadline());
                        article.setTitle(article.getFirstHeadline());
                        article.setAuthor(article.getAuthor());
                        // Picks the thumbnail: the leading image alias source, otherwise the first
                        // gallery image. Example: a leading image with an empty alias source and a
                        // gallery whose first image has alias source A gives A; no leading image
                        // and no galleries gives null.
                        String imageUrl = article.getLeadingImage() != null ? article.getLeadingImage().getAliasSource() : null;
                        if(TextUtils.isEmpty(imageUrl)){
                            Image image = article.getLeadingImage();
                            if(image == null){
                                imageUrl = getFirstGalleryImageIfAvailable(article);
                            } else if(TextUtils.isEmpty(image.getAliasSource())) {
                                imageUrl = getFirstGalleryImageIfAvailable(article);
                            }
                        }

                        // save thumbnail
                        article.setThumbnailURL(imageUrl);
                        article.getCompleteURLToJSON();

                        // collect article in the favourites ressort
                        tmpRessort.addArticle(article);
                    }
                }
            }
        }

        // The whole ressort, including the thumbnail and title fields set above, is serialized and
        // stored under the localized favourites title as its cache key.
        String content = gson.toJson(tmpRessort);
        mCache.writeToCache(getResources().getString(R.string.titleFavourites), content);
    }

    /**
     * Takes the first image of the first gallery; returns null when the article has no galleries
     * or that first image is null.
     */
    private String getFirstGalleryImageIfAvailable(Article article) {
        String imageUrl = null;
        if(article.hasGalleries()){
            Gallery gallery = article.getGalleries().get(0);
            Image image = gallery.getImages().get(0);
            if(image != null){
                imageUrl = image.getAliasSource();
            }
        }

        return imageUrl;
    }

    /**
     * Collects image URLs in a fixed order: top-level ressort images, then ressort images inside
     * each section, then the flip image of each top-teaser article. Example: 2 ressorts, one
     * section with 3 ressorts and 4 top teasers give 9 entries. Null entries stay in the array and
     * are skipped by the fetcher's empty check.
     */
    private String[] getStartDataImages(StartData data) {
        ArrayList<String> images = new ArrayList<String>();
        for(Ressort ressort : data.getRessorts()){
            images.add(ressort.getRessortImage());
        }

        for(Section section : data.getSections()){
            for(Ressort ressort : section.getRessorts()){
                 images.add(ressort.getRessortImage());
            }
        }

        Ressort topTeasers = data.getTopTeasers();
        if(topTeasers != null){
            for(Article article : topTeasers.getArticles()){
                images.add(article.getFlipImageURL());
            }
        }

        // Copies the list into an array because doInBackground takes String varargs.
        int len = images.size();
        String[] imagesArray = new String[len];
        for(int i = 0; i < len; i++){
            imagesArray[i] = images.get(i);
        }

        return imagesArray;
    }

    /**
     * Returns null when the file is missing or reading throws an IOException; the reader is closed
     * in finally in both cases.
     */
    private Article readArticle(File cachedFile, Gson gson) {
        Article article = null;
        BufferedReader reader = null;
        if(cachedFile.exists()){
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(cachedFile)));
                article = gson.fromJson(reader, Article.class);
            } catch (IOException e){
                Log.w(TAG, "Error while reading file" + cachedFile.getAbsolutePath());
            } finally {
                if(reader != null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Error while closing reader of " + cachedFile.getAbsolutePath(), e);
                    }
                }
            }
        }
        return article;
    }

    @Override
    public void onDestroy() {
        // Null until a CACHE_IMAGES request has run; only the last created task is cancelled.
        if(mSimpleImageFetcherTask != null){
            mSimpleImageFetcherTask.cancel(true);
        }
        super.onDestroy();
    }
}
