/*
 * Keeps the app's persistent settings in one SharedPreferences file, reached through a lazily
 * created singleton that also caches the device's ANDROID_ID. Most methods are a paired store and
 * read of one key: reads fall back to a fixed default, and writes go through an Editor that is
 * committed at once. Push categories are the involved part: the installed list comes from the
 * pushRessorts string resource, the user's choices are stored as JSON under KEY_PUSH_CATEGORIES,
 * and getPushSettings merges the two. A newly installed category clears the
 * default-categories-registered flag, so registration must run again.
 */
package com.branetra.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.push.GCMUtils;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for obtaining an Editor, since every write path here ends in commit
 * or apply.
 */
@SuppressLint("CommitPrefEdits")
public class GlobalSettings {
	private static final String TAG = "GlobalSettings";
	
	/**
	 * Created once by getInstance and shared by every caller for the life of the process.
	 */
	private static GlobalSettings instance;
	
	/**
	 * Backing store for every getter and setter below; all keys live in this single file.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Preference file name, used exactly as spelled; changing it would leave every stored value
	 * behind in the old file.
	 */
	private static final String PREFS = "gloabl_prefs";
	private static final String KEY_AVAILABLE_ZOOMS = "zooms";
	private static final String KEY_CURRENT_ZOOM = "zoom";
	private static final String KEY_ARGUMENTS = "arguments";
	private static final String KEY_COMMAND = "command";
	private static final String KEY_APP_VERSION = "APP_VERSION";
	private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
	private static final String KEY_TRACKING_ENABLED = "tracking_enabled";
	private static final String KEY_TRACKING_INITIALIZED = "KEY_TRACKING_INITIALIZED";
	private static final String KEY_PUSH_NOTIFICATION_URL = "push_registration_url";
	private static final String KEY_APP_STARTS = "key_app_starts";
	private static final String KEY_PUSH_CATEGORIES = "push_categories";
	private static final String KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED = "push_categories_registered";
	private static final String KEY_EPAPER_LAST_AUTH_SYNC = "last_sync";
	private static final String KEY_TOPICS = "KEY_TOPICS";
	private static final String KEY_LAST_OPENED_BREAKING_NEWS="KEY_LAST_OPENED_BREAKING_NEWS";
	private static final String KEY_LIST_ENABLED="KEY_LIST_ENABLED";
    private static final String KEY_PLISTA_UDID="KEY_PLISTA_UDID";
    private static final String KEY_DISABLED_NAV_ITEMS ="KEY_DISABLED_NAV_ITEMS" ;
    private Context mContext;
	private String uuid;
    private static final String KEY_TRACKING_DIALOG_SHOWN="KEY_TRACKING_DIALOG_SHOWN";


    /**
     * Private, so instances come only from getInstance; the caller passes the application context.
     */
    private GlobalSettings(Context appContext) {
		this.prefs = appContext.getSharedPreferences(PREFS, 0);
        // ANDROID_ID is read once here and returned unchanged by getUuId.
        this.uuid =  Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.mContext=appContext;
	}
	
	/**
	 * Singleton implementation. Returns always the same instance once initialized.
	 */
	public static GlobalSettings getInstance(Context context) {
		if(instance == null){
			synchronized (GlobalSettings.class) {
				if(instance == null){
					// The application context is stored rather than the caller's, so this
					// process-wide instance does not keep an activity alive.
					instance = new GlobalSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}
	
	public String getUuId(){
		return uuid;
	}
	
	
    public DateTime getLastSync(){
    	// Returns null when no sync time has ever been stored.
    	DateTime ret = null;
        String current = prefs.getString(KEY_EPAPER_LAST_AUTH_SYNC, "");
        if(TextUtils.isEmpty(current)){
        	ret = null;
        }else{
        	// The pattern must match the one in storeLastSync, or parseDateTime throws on the
        	// stored text.
        	final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");
        	ret=dateFormatter.parseDateTime(current);
        }
        return ret;
    }
    
    public void storeLastSync(DateTime dateTime){
    	Editor e = prefs.edit();
    	// Written as text such as "20201231-235959"; the zone is not part of the string, so
    	// parsing restores the time in the default zone.
    	final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");
    	e.putString(KEY_EPAPER_LAST_AUTH_SYNC, dateTime.toString(dateFormatter));
        e.commit();
    }

    /**
     * Returns the current zoom factor
     */
    public String getCurrentZoom() {
        // Without a stored value the result is "18", which is also the middle entry of the default
        // list in getAvailableZooms.
        String current = prefs.getString(KEY_CURRENT_ZOOM, "18");
		Log.d(TAG, "current zoom: "+current);
        return current;
    }
    
    public void storeCurrentZoom(String currentZoom){
    	Editor e = prefs.edit();
        e.putString(KEY_CURRENT_ZOOM, currentZoom);
        e.commit();
    }
    
    public List<String> getAvailableZooms() {
        String zooms = prefs.getString(KEY_AVAILABLE_ZOOMS, "14,18,22");
        Log.d(TAG, "available zooms "+zooms);
        // The default "14,18,22" gives ["14", "18", "22"]. The list is fixed-size because
        // Arrays.asList wraps the array, so callers cannot add to it.
        return Arrays.asList(zooms.split(","));
    }
    
    public void storeAvailableZooms(String zooms){
    	Editor e = prefs.edit();
        e.putString(KEY_AVAILABLE_ZOOMS, zooms);
        e.commit();
    }
    
    /**
     * Both values are stored in one commit, so a later getCommandValues sees them as a pair.
     */
    public void storeCommandValues(String command, String arguments) {
        Editor e = prefs.edit();
        e.putString(KEY_ARGUMENTS, arguments);
        e.putString(KEY_COMMAND, command);
        e.commit();
        Log.d(TAG, "storeCommandValues() saved. arguments: "+arguments+"; command: "+command);
    }
    
    /**
     * Either entry is null when nothing was stored. Keys are the literal strings shown, and
     * receivers must look them up with exactly that text.
     */
    public Map<String, String> getCommandValues() {
        String arguments = prefs.getString(KEY_ARGUMENTS, null);
        String command = prefs.getString(KEY_COMMAND, null);
		Log.d(TAG, "getCommandValues() arguments: "+arguments+"; command: "+command);
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("com.branetra.auth.utils.Consts.EXTRA_ARGUMENTS", arguments);
        dataMap.put("com.branetra.auth.utils.Consts.EXTRA_COMMAND", command);
        return dataMap;
    }

	public int  getAppVersion(){
        // Integer.MIN_VALUE marks that no version has been stored yet, which
        // storePushRegistrationId is the only method here to write.
        return prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Returns the registration token from Google.
     */
    public String getPushRegistrationId() {
        return prefs.getString(KEY_PUSH_REGISTRATION_ID, "");
    }
    
    /**
     * True for any non-empty stored token; the stored value itself is not checked any further.
     */
    public boolean isDeviceRegisteredForPush(){
    	return !TextUtils.isEmpty(prefs.getString(KEY_PUSH_REGISTRATION_ID, ""));
    }
    
    public void storePushRegistrationId(String registrationId) {
        // An empty id is still stored after the warning, which makes isDeviceRegisteredForPush
        // return false.
        if (TextUtils.isEmpty(registrationId)) {
			Log.w(TAG, "storePushRegistrationId() Not registered for push currently");
        }
		Log.d(TAG, "storeToken() registrationId present: " + !TextUtils.isEmpty(registrationId));
        final Editor prefsEditor = prefs.edit();
        // The app version is stored next to the token so getAppVersion can later report the
        // version the token was saved under.
        GCMUtils gcmUtils = GCMUtils.getInstance(mContext);
        int appVersion=gcmUtils.getAppVersion();
        prefsEditor.putInt(KEY_APP_VERSION, appVersion);
        prefsEditor.putString(KEY_PUSH_REGISTRATION_ID, registrationId);
        // apply writes to disk in the background, but the in-memory values are visible to reads
        // right away.
        prefsEditor.apply();
    }
    
    public boolean isDeviceRegisteredForDefaultPushCategories(){
        // Runs the merge first, since getPushSettings resets this flag to false when it finds a
        // category that has no stored setting yet.
        getPushSettings();
    	return prefs.getBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, false);
    }
    
    public void setDeviceRegisteredForDefaultPushCategories(boolean registered){
    	Editor e = prefs.edit();
    	e.putBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, registered);
        e.commit();
    }
    
    public void storeTrackingState(boolean enabled) {
		Log.d(TAG, "storeTrackingState() enabled: "+enabled);
        Editor e = prefs.edit();
        e.putBoolean(KEY_TRACKING_ENABLED, enabled);
        e.commit();
    }
    
    public boolean isTrackingEnabled() {
        return prefs.getBoolean(KEY_TRACKING_ENABLED, false);
    }
    
    public void storeNotificationURL(String url) {
		Log.d(TAG, "storeNotificationURL() url: "+url);
        Editor e = prefs.edit();
        e.putString(KEY_PUSH_NOTIFICATION_URL, url);
        e.commit();
    }
    
    public String getNotificationURL() {
        return prefs.getString(KEY_PUSH_NOTIFICATION_URL, "");
    }
    
    /**
     * The count starts at 1 when absent, so the first call stores 2. Read and write are separate
     * steps, so two calls running at once can both store the same value.
     */
    public void incrementAppStarts(){
    	long starts = getAppStarts();
    	Editor e = prefs.edit();
        e.putLong(KEY_APP_STARTS, ++starts);
        e.commit();
    }
    
    public long getAppStarts(){
        return prefs.getLong(KEY_APP_STARTS, 1);
    }

    /**
     * Add new push settings and store them into the preferences
     */
	public void storePushSettings(Map<String, Boolean> categories) {
		Editor e = prefs.edit();
	  	try {
		  	String json = mContext.getString(R.string.pushRessorts);	
		  	Log.d(TAG, "json: "+json);
		    JSONObject object = new JSONObject(json);
	        JSONArray allPushCategories = object.getJSONArray("ressorts");
		    for (int i=0; i<allPushCategories.length(); i++) {
			    JSONObject jsonCat = allPushCategories.getJSONObject(i);
			    String name = jsonCat.getString("pushCategoryName");
		    	if(categories.containsKey(name)){
		    		Boolean enabled = categories.get(name);
				    Log.d(TAG, name + " enabled: " + enabled);
		    		// A key mapped to null in the map puts null, and for a JSONObject that removes
		    		// the "enabled" entry.
		    		jsonCat.put("enabled", enabled);
		    	}else{
		    		jsonCat.put("enabled", false);
		    	}
		    }
	      	e.putString(KEY_PUSH_CATEGORIES, object.toString());
	        e.commit();
	  	} catch (Exception ex) {
	  	    Log.e(TAG, "JSON parsing failed: ", ex);
		  }
	}

	/**
	 * Builds one PushCategory for each installed category that has a non-empty title, keeping the
	 * resource's order. A name that matches a stored entry keeps that entry's "enabled" value. Any
	 * other category is enabled exactly when its "default" flag is true. Example: installed A with
	 * default true and B with default false, stored A disabled, gives A off and B off, and because
	 * B is new the registered flag is reset.
	 */
	public List<PushCategory> getPushSettings(){
		List<PushCategory> pushSettings = new ArrayList<PushCategory>();
		JSONObject installedObject, currentObject;

        String installedJson = mContext.getString(R.string.pushRessorts);
        // "{}" has no "ressorts" array, so on first use every installed category is handled as
        // new.
        String currentJson = prefs.getString(KEY_PUSH_CATEGORIES, "{}");

		try {
			//current installation's push categories
			installedObject = new JSONObject(installedJson);
			currentObject = new JSONObject(currentJson);
		} catch (Exception ex) {
	  	    Log.d(TAG, "JSON parsing failed: ", ex);
	  	    // Invalid JSON in either source gives an empty list and leaves the registered flag
	  	    // untouched.
	  	    return pushSettings;
		}

        JSONArray installedCategories = installedObject.optJSONArray("ressorts");
        //nothing to add to settings
        if (installedCategories == null || installedCategories.length() == 0) {
            return pushSettings;
		}

	  	int installedCount = installedCategories.length();
	    //loop through current installed push categories
	    for (int i=0; i<installedCount; i++) {
        	boolean added = false;
		    JSONObject installedCategory = installedCategories.optJSONObject(i);
		    if(installedCategory == null) {
		    	continue;
			}

			String pushCategoryName = installedCategory.optString("pushCategoryName");
			String title = installedCategory.optString("title");									
			if(pushCategoryName == null || TextUtils.isEmpty(title)){
				continue;
			}

			JSONArray preSavedCategories = currentObject.optJSONArray("ressorts");
			//lets try whether save settings for categories exist
			if (preSavedCategories != null){
				int preSavedCount = preSavedCategories.length();
			    for (int j=0; j<preSavedCount; j++) {
				    JSONObject preSavedCategory = preSavedCategories.optJSONObject(j);
				    if(preSavedCategory == null){
				    	continue;
				    }
				    // Only the first stored entry with the same name is used, because of the break
				    // that follows.
				    if(pushCategoryName.equals(preSavedCategory.optString("pushCategoryName"))){
						PushCategory cat = new PushCategory(title);
						cat.setName(pushCategoryName);
						cat.setEnabled(preSavedCategory.optBoolean("enabled"));
						// "default" always comes from the installed resource, so a changed default
						// in a new release takes effect even for stored categories.
						cat.setDefaultActive(installedCategory.optBoolean("default"));
						//add installed push category to settings
				   		added = pushSettings.add(cat);
				    	break;
				    }
			    }	
		  	}
			//push category doesnt exist in saved settings, add them
			if(!added){
				PushCategory category = new PushCategory(title);
				category.setName(pushCategoryName);
			    category.setDefaultActive(installedCategory.optBoolean("default"));
			    category.setEnabled(category.isDefaultActive());
			   	added = pushSettings.add(category);
				//new category added, default categories have to be registered again
				if(added){
					// Called once per new category, and each call commits on its own.
					setDeviceRegisteredForDefaultPushCategories(false);
				}
			}
	    }
	  	return pushSettings;
	}
	
	/**
	 * Replaces only the "ressorts" array and keeps any other top-level keys. The base is the
	 * stored JSON, or the installed resource when nothing has been stored yet.
	 */
	public void storePushSettings(ArrayList<PushCategory> pushSettings){
	    // The JSON field names come from Gson's serialisation of PushCategory, and getPushSettings
	    // later reads these entries by name.
	    String categories = new Gson().toJson(pushSettings);
		String json = prefs.getString(KEY_PUSH_CATEGORIES, 
			mContext.getString(R.string.pushRessorts));
		try {
			JSONObject jsonObject = new JSONObject(json);
			jsonObject.put("ressorts", new JSONArray(categories));
			Editor e = prefs.edit();
		  	e.putString(KEY_PUSH_CATEGORIES, jsonObject.toString());
		    e.commit();
		} catch (JSONException e) {
    	Log.w(TAG, "Error while saving push settings");		
		}
	}
	
	/**
	 * Turns each element into its toString text; a null array gives an empty list.
	 */
	public ArrayList jsonToArrayList(JSONArray jsonArray){
		ArrayList<String> list = new ArrayList<String>();
    	if(jsonArray != null){
	    	int len = jsonArray.length();
    		for (int i=0;i<len;i++){ 
	    		try {
	    			list.add(jsonArray.get(i).toString());
				} catch (JSONException e) {
		    		// An element that cannot be read is logged and skipped, so the list can be
		    		// shorter than the array.
		    		Log.w(TAG, "JSON Error: ", e);
				} 
	    	}
    	}
	return list;
	}

    public String getPlistaId(){
        String id = prefs.getString(KEY_PLISTA_UDID,"");
        // Generated once on first request and then persisted, so every later call returns the same
        // random id.
        if(TextUtils.isEmpty(id)){
            final Editor prefsEditor = prefs.edit();
            id = UUID.randomUUID().toString();
            prefsEditor.putString(KEY_PLISTA_UDID,id);
            prefsEditor.commit();
        }
        return id;
    }

	/**
	 * Serialises each topic with Gson into an object shaped as {"topics": [...]}, and stores it as
	 * a string on a separate thread.
	 */
	public void saveTopics(final List<Ressort> topics) throws Exception{
		final Exception[] exception=new Exception[1];
		Thread accessThread=new Thread(new Runnable() {			
			@Override
			public void run() {
				JSONObject finalObject=new JSONObject();
				JSONArray topicsArray=new JSONArray();
				try {
					for (Ressort topic:topics) {
	                    Gson gson = new Gson();							
	                    String navJson = gson.toJson(topic);							
						JSONObject navObject=new JSONObject(navJson);
						topicsArray.put(navObject);
					}
					finalObject.put("topics", topicsArray);
				} catch (JSONException e) {
					exception[0]=e;
				}
				//stores the string representation of the json
				prefs.edit().putString(KEY_TOPICS, finalObject.toString()).commit();	
			}
		});
		accessThread.start();
		if(exception[0]!=null){
			throw exception[0];
		}
	}

	/**
	 * Returns true when nothing is stored yet, when the headline is empty, when the stored value
	 * cannot be split, or when the headline differs from the stored one. It also returns true when
	 * the same headline was last opened on a calendar day more than five days ago. Example: opened
	 * six days ago gives true, but opened exactly five days ago gives the same day and so false.
	 */
	public boolean isBreakingNewsNeededToShow(String headline) {
		//first time
		String lastBreakingNews=prefs.getString(KEY_LAST_OPENED_BREAKING_NEWS, null);
		if(TextUtils.isEmpty(lastBreakingNews)||TextUtils.isEmpty(headline)){
			return true;
		}
		// The stored format is "<ISO timestamp>|<headline>" as written by
		// setLastOpenedBreakingNews; the pipe is escaped because split takes a regex.
		String[] tokens=lastBreakingNews.split("\\|");
		if(tokens.length < 2){
			return true;
		}
		String datetimeString=tokens[0];
		String storedHeadline=tokens[1];

		// DateTime.parse reads the ISO text produced by DateTime.toString in
		// setLastOpenedBreakingNews.
		DateTime lastOpened=DateTime.parse(datetimeString);

		//oh. New breaking news. Open dialog
		if(!headline.equals(storedHeadline)){
			return true;
		}
		
		//breaking news opened more than 5 days ago. Open dialog again
		if(lastOpened.toLocalDate().isBefore(DateTime.now().minusDays(5).toLocalDate())){
			return true;
		}
		
		return false;
	}
	
	public void setLastOpenedBreakingNews(String headline) {
		Editor e = prefs.edit();
		// The open time is stored together with the headline, and isBreakingNewsNeededToShow reads
		// both back.
		e.putString(KEY_LAST_OPENED_BREAKING_NEWS, DateTime.now().toString()+"|"+headline);
		e.commit();
	}	
	
	public void setStartListEnabled(boolean enabled){
		Editor e = prefs.edit();
		e.putBoolean(KEY_LIST_ENABLED, enabled);
		e.commit();
	}
	
	public boolean isStartListEnabled(){
		return prefs.getBoolean(KEY_LIST_ENABLED, false);
	}	

	public boolean isTrackingInitialized() {
		return prefs.getBoolean(KEY_TRACKING_INITIALIZED, false);
	}

	public void setTrackingInitialized(boolean value) {
		prefs.edit().putBoolean(KEY_TRACKING_INITIALIZED, value).commit();
	}

	/**
	 * Positions are stored as their decimal strings in a string set, so adding the same position
	 * twice keeps one entry.
	 */
	public void addDisabledNavItem(Integer position) {
		Editor e = prefs.edit();
		// copy: the set returned by getStringSet must not be modified
		Set<String> disabledNavItems=new HashSet<String>(prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
		disabledNavItems.add(position.toString());
		e.putStringSet(KEY_DISABLED_NAV_ITEMS,disabledNavItems);
		boolean success=e.commit();
        Log.d(TAG, "success: "+success);
	}

	public void removedDisabledNavItem(Integer position) {
		Editor e = prefs.edit();
        // Copied for the same reason as in addDisabledNavItem; removing a position that is absent
        // leaves the set as it was.
        Set<String> disabledNavItems = new HashSet<String>(prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
        disabledNavItems.remove(position.toString());
        e.putStringSet(KEY_DISABLED_NAV_ITEMS,disabledNavItems);
        boolean success=e.commit();
        Log.d(TAG, "success: "+success);
    }

	/**
	 * Converts the stored strings back to integers; an empty set is returned when nothing is
	 * stored.
	 */
	public Set<Integer> getDisabledNavItems(){
		Set<String> disabledNavItems=prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>());
		Set<Integer> returnSet=new HashSet<Integer>();
		for(String disabledNavItem:disabledNavItems){
			returnSet.add(Integer.parseInt(disabledNavItem));
		}
		return returnSet;
	}

    public void trackingDialogDisplayed(boolean displayed){
		prefs.edit().putBoolean(KEY_TRACKING_DIALOG_SHOWN, displayed).commit();
	}
	
	/**
	 * True only when the opt-in resource flag is on and the dialog has not been marked as shown
	 * through trackingDialogDisplayed.
	 */
	public boolean needsToDisplayTrackingDialog(){
		return mContext.getResources().getBoolean(R.bool.trackingOptInEnabled)&&
				!prefs.getBoolean(KEY_TRACKING_DIALOG_SHOWN, false);
	}
}
