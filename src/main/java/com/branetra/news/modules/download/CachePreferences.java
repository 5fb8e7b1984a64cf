/*
 * Keeps per-article offline state in one private SharedPreferences file: the local path of each
 * downloaded article under the MD5 of its URL, read timestamps under "read_" plus that hash, a
 * ";"-joined list of favourite hashes, and an in-progress flag. Download code records paths with
 * markAsDownloaded and looks them up with getLocalPath. Favourite changes rewrite the whole joined
 * list and then pass a copy to SettingsService. Cleanup walks every stored entry and deletes aged
 * files, but skips reserved keys and favourites.
 */
package com.branetra.news.modules.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.widget.Toast;

import com.branetra.news.R;
import com.branetra.news.model.CacheItem;
import com.branetra.news.model.consumers.NewsConsumer;
import com.branetra.news.utils.CollectionUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Speichert und liest die Preferences bezogen auf die gespeicherten Artikel
 *
 */
public class CachePreferences {

    private static final String TAG = "GlobalSettings";

    /**
     * Name of the preferences file that holds every entry this class writes, so reset clears all
     * of them together.
     */
    private static final String PREFS = "download_prefs";
    /**
     * The reserved keys below are excluded by name from the cleanup loop, so they survive
     * deleteAllNoFavourites.
     */
    private static final String KEY_FAVOURITES = "KEY_FAVOURITES";
    private static final String KEY_HIDE_OVERLAY = "KEY_HIDE_OVERLAY";
    private static final String KEY_IN_PROGRESS = "KEY_IN_PROGRESS";
    private static CachePreferences instance;
    private SharedPreferences mPrefs;
    private Context mContext;


    /**
     * Only reached through getInstance, which passes the application context, so the singleton
     * holds no activity.
     */
    private CachePreferences(Context appContext) {
        mContext = appContext;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    public static CachePreferences getInstance(Context context) {

        if (instance == null) {
            instance = new CachePreferences(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Keys are MD5 hashes of the URL, so the same URL always maps to the same entry.
     */
    public void markAsDownloaded(String url, String path) {
		String md5url = MiscUtils.md5(url);
		
		// The first recorded path wins; a later call for an already known URL leaves the stored
		// path unchanged.
		if(mPrefs.contains(md5url))
			return;
		
		SharedPreferences.Editor e = mPrefs.edit();
        e.putString(md5url, path);
        // apply writes asynchronously, unlike the commit calls elsewhere in this class.
        e. apply();
	}

    /**
     * minAge is compared against File.lastModified, so it is a cutoff timestamp in milliseconds:
     * with minAge 1000 a file modified at 900 is deleted and its key removed, while one modified
     * at 1000 is kept.
     */
    public void deleteAllNoFavourites(long minAge) {
    	
    	Map<String, ?> allItems = mPrefs.getAll();

        if(allItems == null)
            return;

	    Editor e = mPrefs.edit();
	    
	    for(String key : allItems.keySet()){
	    	
	    	// Keys starting with "http" are skipped; download entries are keyed by MD5 hashes, not
	    	// raw URLs.
	    	if(key.startsWith("http"))
	    		continue;

            // Do not delete
            // download prefs keys
            if(key.equals(KEY_FAVOURITES) || key.equals(KEY_HIDE_OVERLAY) || key.equals(KEY_IN_PROGRESS))
                continue;

            // dont remove favourites, they do not start with "http"
	    	if(isFavourite(key)){
	    		// isFavourite receives the hashed key here; it does not end with "json", so it is
	    		// compared against the favourites list unchanged.
	    		continue;
	    	}
	    	
	    	try {
	    	
				// Read timestamps are stored as longs, so only String values, which are local
				// paths, reach the file check.
				if(allItems.get(key) instanceof String){
					String localPath = (String) allItems.get(key);
					
					File f = new File(localPath);
					
					if(!f.exists())
						continue;
					
					long lastModified = f.lastModified();
					
					if(minAge  > lastModified){	
						f.delete();
						e.remove(key);
					}
					else {
						continue;
					}
					
					
				} else {
					continue;
				}

			}  catch (Exception ex) {
			    Log.w(TAG, "Error while deleting..", ex);
            }
	    }


	    // All removals are written in one synchronous commit after the loop.
	    e.commit();
	}

    /**
     * Speichert einen Artikel als gelesen ab
     *
     */
    public void markAsRead(String urlToJSONInCloud, long timeStamp) {
        // The "read_" prefix keeps read timestamps apart from the plain-hash download entries for
        // the same URL.
        String md5url = "read_" + MiscUtils.md5(urlToJSONInCloud);

        Editor e = mPrefs.edit();

        e.putLong(md5url, timeStamp);

        e.commit();
    }

    /**
     * Gibt den Zeitpunkt zurück, zu dem der Artikel als gelesen markiert wurde,
     * ansonsten 0
     *
     */
    public long getTimeStampLastReaded(String urlToJSONInCloud) {
        String md5url = "read_" + MiscUtils.md5(urlToJSONInCloud);
        // Returns 0 when the article was never marked as read.
        return mPrefs.getLong(md5url, 0);
    }

    /**
     * Marks the article as favourite.
     *
     * @return Whether article was added to the list or not. (true == success)
     */
	public boolean markAsFavourite(Context context, String urlToJSONInCloud){
		
		boolean success = false;
		
		if(TextUtils.isEmpty(urlToJSONInCloud))
			return false;
		
		Editor e = mPrefs.edit();

        List<String> favs = getCurrentFavourites();

        List<String> newFavs = new ArrayList<>();
        newFavs.addAll(favs);

        // Favourites are stored as URL hashes, never as raw URLs.
        String alias = MiscUtils.md5(urlToJSONInCloud);

        // The contains check keeps the list free of duplicates, so marking twice leaves one entry.
        if(!newFavs.contains(alias))
            newFavs.add(alias);

        e.putString(KEY_FAVOURITES, CollectionUtils.join(newFavs, ";"));
        // commit is synchronous and returns whether the write reached storage, which decides
        // between the two toasts.
        success = e.commit();

		if(success){
            Toast.makeText(context, R.string.toastFavouriteAdded, Toast.LENGTH_SHORT).show();
            SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(newFavs));
        }
        else
            Toast.makeText(context, R.string.toastSettingsFailed, Toast.LENGTH_LONG).show();

		return success;
	}

    /**
     * Removes the favourite mark from an article.
     *
     * @return Whether the mark was removed or not. (true == success)
     */
    public boolean removeFavouritesMark(Context context, String urlToJSONInCloud){

        if(TextUtils.isEmpty(urlToJSONInCloud))
            return false;

        Editor e = mPrefs.edit();

        List<String> favs = this.getCurrentFavourites();

        // removed is false when the hash was not in the list; the list is rewritten either way.
        boolean removed = favs.remove(MiscUtils.md5(urlToJSONInCloud));

        e.putString(KEY_FAVOURITES, CollectionUtils.join(favs, ";"));

        boolean success = e.commit();

        if(removed && success){
            Toast.makeText(context, R.string.toastFavouriteRemoved, Toast.LENGTH_SHORT).show();
            SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(favs));
        }
        else
            Toast.makeText(context, R.string.toastSettingsFailed, Toast.LENGTH_LONG).show();

        // Returns whether the hash was in the list, not whether the commit succeeded.
        return removed;
    }


    /**
     * Builds the favourites list used by isFavourite, falling back to a database query for items
     * flagged favourite=1 when the stored list is empty.
     */
    private List<String> initFav() {
        List<String> favs = getCurrentFavourites();

        if (favs.isEmpty()) {
            String selection = "favourite=?";
            String[] params = {"1"};

            //query DB
            List<CacheItem> fav_list = NewsConsumer.loadListOfCacheItems(mContext, selection, params);

            //add prefs
            for (CacheItem cacheItem : fav_list) {
                favs.add(getInstance(mContext).getLocalPath(cacheItem.getWwwPath()));
            }

            Editor e = mPrefs.edit();
            e.putString(KEY_FAVOURITES, CollectionUtils.join(favs, ";"));
        }

        return favs;
    }

    /**
     * Returns whether the article is already tagged as favourite or not.
     */
	public boolean isFavourite(String urlToJSONInCloud) {

        boolean isFav = false;

        if (!TextUtils.isEmpty(urlToJSONInCloud)) {

            try {

                // A value ending in "json" is treated as a URL and hashed; any other value is
                // taken as an already hashed key.
                String path;

                //endswith json?
                if (urlToJSONInCloud.endsWith("json"))
                    path = MiscUtils.md5(urlToJSONInCloud);
                else
                    path = urlToJSONInCloud;

                // Any exception during the lookup leaves the result false.
                isFav = initFav().contains(path);

            } catch (Exception e) {
                //just a precaution
            }
        }

        return isFav;
    }

    /**
     * Removed the favourite mark from an article.
     */
    public boolean unmarkFavourite(String urlToJSONInCloud) {

        boolean success = false;

        // Unlike removeFavouritesMark, the toasts use the stored application context, and the
        // result is the commit outcome even when the hash was absent.
        if (urlToJSONInCloud != null && !TextUtils.isEmpty(urlToJSONInCloud)) {

            Editor e = mPrefs.edit();

            List<String> favs = getCurrentFavourites();

            String alias = MiscUtils.md5(urlToJSONInCloud);

            favs.remove(alias);

            String result = CollectionUtils.join(favs, ";");

            e.putString(KEY_FAVOURITES, result);

            success = e.commit();

            if(success){
                Toast.makeText(mContext, R.string.toastFavouriteRemoved, Toast.LENGTH_SHORT).show();

                SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(favs));
            }
            else
                Toast.makeText(mContext, R.string.toastSettingsFailed, Toast.LENGTH_LONG).show();
        }

        return success;
    }

    /**
     * Splits the stored string on ";": "a;b" gives [a, b], and String.split drops trailing empty
     * parts, so "a;" gives [a].
     */
    private List<String> getCurrentFavourites(){
        List<String> favs = new ArrayList<>();

        String[] savedFavs = mPrefs.getString(KEY_FAVOURITES, "").split(";");
        for(String s : savedFavs)
            favs.add(s);

        return favs;
    }
    
    /**
     * The flag is committed synchronously, so isInProgress sees it at once and it persists across
     * restarts until stopProgress or reset.
     */
    public void startProgress(){
    	Editor e = mPrefs.edit();
    	e.putBoolean(KEY_IN_PROGRESS, true);
        e.commit();
    }
    
    public void stopProgress(){
    	Editor e = mPrefs.edit();
    	e.putBoolean(KEY_IN_PROGRESS, false);
        e.commit();
    }
    
    public boolean isInProgress(){
    	return mPrefs.getBoolean(KEY_IN_PROGRESS, false);
    }
    
    public String getLocalPath(String url){
    	return getLocalPath(url, false);
    }
    
    /**
     * Returns an empty string when no path is stored; pass urlIsMd5 as true when the caller
     * already holds the hashed key.
     */
    public String getLocalPath(String url, boolean urlIsMd5){
    	return (urlIsMd5) ? mPrefs.getString(url, "") : mPrefs.getString(MiscUtils.md5(url), "");
    }

    /**
     * Clears every entry, including favourites, read timestamps and the progress flag.
     */
    public void reset() {

        Editor e = mPrefs.edit();
        e.clear();
        e.commit();
    }
}
