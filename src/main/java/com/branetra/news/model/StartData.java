/*
 * StartData holds start-page content: an ordered ressort list that also contains the top-teaser
 * ressort, topics read from the "searchItems" key, breaking news and sections. Filtered views come
 * from the single ressorts list: getRessorts drops the top teaser, getTopTeasers picks it out, and
 * getRessortsWithArticles also drops ressorts without articles. Parcelling writes breaking news
 * and then one bundle of the three lists, while toJson writes either only the sections or the
 * ressorts, topics and breaking news. localPath is neither parcelled nor written by toJson.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.branetra.news.utils.MiscUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Start page data: ressorts, topics, sections and breaking news.
 */
public class StartData implements Parcelable, PlainJsonObject {

	/**
	 * List of ressort parsed in the order as they appears in the json
	 */
	ArrayList<Ressort> ressorts;

	@SerializedName(value = "searchItems")
	ArrayList<Ressort> topics;

	BreakingNews breakingNews;

	ArrayList<Section> sections;

	String localPath;

	public StartData() {
		super();
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public int getSize() {
		return (ressorts == null) ? 0 : ressorts.size();
	}

	public Ressort get(int index) {
		// Returns null for an index at or past the end; ressorts must already be set.
		if (index < ressorts.size()) {
			return ressorts.get(index);
		} else {
			return null;
		}
	}

	/**
	 * If not set, returns an empty list
	 */
	public List<Ressort> getAll() {
		return ressorts == null ? new ArrayList<Ressort>() : ressorts;
	}

	public void setRessorts(List<Ressort> ressorts) {
		// Copies the list so later changes to the caller's list do not reach this object.
		this.ressorts = new ArrayList<Ressort>(ressorts);
	}

	public StartData noEmptyRessorts() {
		// Mutates this object: the stored list is replaced, so the top teaser and ressorts without
		// articles are gone for every later call; returns this for chaining.
		this.ressorts = new ArrayList<Ressort>(getRessortsWithArticles());

		return this;
	}

	/**
	 * If not set, returns an empty list
	 */
	public List<Ressort> getTopics() {
		return (topics == null ? new ArrayList<Ressort>() : topics);
	}

	/**
	 * If not set, returns null
	 */
	public BreakingNews getBreakingNews() {
		return breakingNews;
	}

	public void setBreakingNews(BreakingNews breakingNews) {
		this.breakingNews = breakingNews;
	}

	public Ressort getTopTeasers() {
		if (ressorts != null) {
			// Iterates a copy and returns the first top teaser; null when none matches or the list
			// is unset.
			ArrayList<Ressort> tiles = new ArrayList<Ressort>(ressorts);
			for (Ressort ressort : tiles) {
				if (ressort.isTopTeaser()) {
					return ressort;
				}
			}
		}

		return null;
	}

	/**
	 * List of ressorts parsed. This doesn't include the TopTeaser ressort.
	 * 
	 * @see #getTopTeasers()
	 */
	public List<Ressort> getRessorts() {
		List<Ressort> commonRessort;

		if (ressorts == null) {
			commonRessort = new ArrayList<Ressort>();
		} else {
			// A new list on every call, so editing it leaves the stored ressorts unchanged.
			commonRessort = new ArrayList<Ressort>();

			// The ressort list consist of two types of ressorts: commonRessorts
			// and a topTeaser. Next, we split them accordingly.
			for (Ressort ressort : ressorts) {
				if (!ressort.isTopTeaser()) {
					commonRessort.add(ressort);
				}
			}
		}

		return commonRessort;
	}

	public List<Ressort> getRessortsWithArticles() {
		List<Ressort> commonRessortWithArticle;

		if (ressorts == null) {
			commonRessortWithArticle = new ArrayList<Ressort>();
		} else {
			commonRessortWithArticle = new ArrayList<Ressort>();

			// Keep only the common ressorts (no topTeaser) that have articles.
			for (Ressort ressort : ressorts) {
				String ressortTitle = ressort.getFormatedRessortTitle();
				String st = MiscUtils.joiner(" ", ressortTitle);
				// Repeats the top-teaser test inline and, unlike getRessorts, also drops ressorts
				// whose joined title is empty and those with no articles.
				if (!TextUtils.isEmpty(st)
						&& (!st.equals("TOPTEASER") && !st.equals("TopTeaser")) && !ressort.getArticles().isEmpty()) {
					commonRessortWithArticle.add(ressort);
				}
			}
		}

		return commonRessortWithArticle;
	}

	public ArrayList<Section> getSections() {
		return sections == null ? new ArrayList<Section>() : sections;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Breaking news goes first, then the bundle; the Parcel constructor reads them in the same
		// order.
		dest.writeParcelable(breakingNews, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

		Bundle ressortsBundle = new Bundle();

		ressortsBundle.putParcelableArrayList("ressorts", ressorts);
		ressortsBundle.putParcelableArrayList("topics", topics);
		ressortsBundle.putParcelableArrayList("sections", sections);

		dest.writeBundle(ressortsBundle);
	}

	public StartData(Parcel in) {
		breakingNews = in.readParcelable(BreakingNews.class.getClassLoader());
		Bundle ressortsBundle = in.readBundle(StartData.class.getClassLoader());

		// Each list comes back null if null was written.
		ressorts = ressortsBundle.getParcelableArrayList("ressorts");
		topics = ressortsBundle.getParcelableArrayList("topics");
		sections = ressortsBundle.getParcelableArrayList("sections");
	}

	public static final Parcelable.Creator<StartData> CREATOR = new Parcelable.Creator<StartData>() {
		public StartData createFromParcel(Parcel in) {
			return new StartData(in);
		}

		public StartData[] newArray(int size) {
			return new StartData[size];
		}
	};

	@Override
	public void toJson(OutputStream out) throws IOException {
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

		jsonWriter.beginObject();

		// The two layouts exclude each other: when any section exists, the ressorts, topics and
		// breaking news are left out of the output.
		if (!getSections().isEmpty()) {
			addSections(jsonWriter);
		} else {
			Gson gson = new Gson();
			addRessorts(jsonWriter, gson);
			addTopics(jsonWriter, gson);
			jsonWriter.name("breakingNews");
			gson.toJson(breakingNews, BreakingNews.class, jsonWriter);
		}

		jsonWriter.endObject();
		jsonWriter.close();
	}

	/**
	 * Sections are written in their own json format.
	 */
	private void addSections(JsonWriter jsonWriter) throws IOException {
		jsonWriter.name("sections");
		jsonWriter.beginArray();

		// Reads the field directly; toJson calls this only after getSections reported a non-empty
		// list.
		for (Section section : sections) {
			section.toJson(jsonWriter);
		}

		jsonWriter.endArray();
	}

	private void addTopics(JsonWriter jsonWriter, Gson gson) throws IOException {
		jsonWriter.name("searchItems");
		jsonWriter.beginArray();
		for (Ressort ressort : getTopics()) {
			gson.toJson(ressort, Ressort.class, jsonWriter);
		}

		jsonWriter.endArray();
	}

	private void addRessorts(JsonWriter jsonWriter, Gson gson) throws IOException {
		jsonWriter.name("ressorts");
		jsonWriter.beginArray();

		// getAll includes the TopTeaser, so it is written here as well.
		for (Ressort ressort : getAll()) {
			gson.toJson(ressort, Ressort.class, jsonWriter);
		}

		jsonWriter.endArray();
	}
}
