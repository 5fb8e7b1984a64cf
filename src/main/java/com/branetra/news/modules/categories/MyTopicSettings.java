/*
 * Stores the user's topic list as a JSON object with a topics array in the topic_prefs
 * preferences, through one shared instance built from the application context. It mirrors
 * CategoriesSettings but keeps no change flag and handles read errors differently.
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
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Ressort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyTopicSettings {

	private static final String PREFS = "topic_prefs";
	private static final String KEY_FLIP_TOPICS = "KEY_FLIP_TOPICS";

    private static MyTopicSettings instance;
	private SharedPreferences prefs;
    private Context mContext;

    private MyTopicSettings(Context appContext) {
		prefs = appContext.getSharedPreferences(PREFS, 0);
        mContext = appContext;
	}

	public static MyTopicSettings getInstance(Context context){
		if(instance == null){
			// Shares the GlobalSettings.class lock with CategoriesSettings.
			synchronized(GlobalSettings.class){
				if(instance == null) {
                    instance = new MyTopicSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public List<Ressort> getTopics() {
		List<Ressort> list = null;
		String topics = prefs.getString(KEY_FLIP_TOPICS, null);
		// Missing or empty storage returns an empty list.
		if (TextUtils.isEmpty(topics)) {
			list = new ArrayList<Ressort>();
		} else {
			JsonParser parser = new JsonParser();
			JsonObject o = parser.parse(topics).getAsJsonObject();
			// If the topics array is absent or cannot be turned into Ressorts, the exception is
			// printed and null is returned. A stored value that is not a JSON object fails before
			// this block, and that exception propagates to the caller.
			try {
				JsonArray arr = o.getAsJsonArray("topics");
				Type listType = new TypeToken<List<Ressort>>(){}.getType();
				list = (new Gson()).fromJson(arr.toString(), listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public void saveTopics(List<Ressort> topics) throws JSONException {
		Gson gson = new Gson();
		String json = gson.toJson(topics);

		// This wrapping matches the object shape that getTopics reads back.
		String settings = "{"
				+ "\"topics\":" + json
				+ "}";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_FLIP_TOPICS, settings);
		editor.apply();
        if (mContext.getApplicationContext() != null) {
            prefs.edit().putString(KEY_FLIP_TOPICS, settings).apply();
        }
	}
}
