/*
 * Stores the ordered list of Ressort entries as one JSON string in the category_prefs preferences,
 * shaped as an object with a categories array. A single process-wide instance, built from the
 * application context, serves all callers. A missing or empty stored value reads as an empty list.
 * Each save compares MD5 digests of the old and new strings to decide whether to raise the
 * application's mConfigurationChanged flag.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoriesSettings {

	private static final String PREFS = "category_prefs";
	private static final String KEY_FLIP_CATEGORIES = "KEY_FLIP_CATEGORIES";	

	private static final String TAG = "CategoriesSettings";
	private static CategoriesSettings instance;
	private SharedPreferences prefs;
    private Context mContext;

	private CategoriesSettings(Context appContext) {
		prefs = appContext.getSharedPreferences(PREFS, 0);
        mContext = appContext;
	}

	public static CategoriesSettings getInstance(Context context){
		if(instance == null) {
			// Locks on GlobalSettings.class, the same object MyTopicSettings uses, so the two
			// singletons never initialise at the same time.
			synchronized(GlobalSettings.class) {
				if(instance == null) {
                    // Keeps the application context, so the singleton does not hold on to an
                    // activity.
                    instance = new CategoriesSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

    public List<Ressort> getConfiguration() {
		List<Ressort> categoryList = null;
		String currentFlipSettings = prefs.getString(KEY_FLIP_CATEGORIES, null);
		// Both a missing key and an empty string yield a new empty list rather than null.
		if(TextUtils.isEmpty(currentFlipSettings)) {
			categoryList = new ArrayList<Ressort>();
		} else {
			JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(currentFlipSettings).getAsJsonObject();
			JsonArray arr = o.getAsJsonArray("categories");
			Type listType = new TypeToken<List<Ressort>>(){}.getType();
			// The TypeToken supplies the generic element type that a plain class literal would
			// lose.
			categoryList = (new Gson()).fromJson(arr.toString(), listType);
			Log.e(TAG, "getConfiguration() - configuration fetched");
		}
        return categoryList;
	}

	public void saveConfiguration(List<Ressort> categories) {
        String categoriesBeforeUpdate = prefs.getString(KEY_FLIP_CATEGORIES, "");
        // Missing preferences are hashed as an empty string, so the first save always differs and
        // marks a change.
        String md5BeforeUpdate = MiscUtils.md5(categoriesBeforeUpdate);
		Gson gson = new Gson();
		String json = gson.toJson(categories);

		// This wrapping matches the object shape that getConfiguration reads back.
		String settings = "{"
				+ "\"categories\":" + json
				+ "}";

        if (mContext.getApplicationContext() != null) {
            String md5AfterUpdate = MiscUtils.md5(settings);
            CustomApplication app = ((CustomApplication) mContext.getApplicationContext());
            // The flag is only raised here, never cleared: once it is true, later identical saves
            // leave it true.
            if (!app.mConfigurationChanged.get()) {
                app.mConfigurationChanged.set(!TextUtils.equals(md5BeforeUpdate, md5AfterUpdate));
            }
			// apply writes to disk in the background, but getConfiguration in this process sees
			// the new value at once.
			prefs.edit().putString(KEY_FLIP_CATEGORIES, settings).apply();
			Log.e(TAG, "saveConfiguration() - configuration saved");
		}
	}
}
