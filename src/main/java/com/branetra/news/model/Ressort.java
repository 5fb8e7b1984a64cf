/*
 * Ressort holds one news section's data (URLs, paths, titles, images, topic and search fields,
 * action-tile settings and its article list) and carries it between Android components as a
 * Parcelable and to JSON through Gson's field-by-field serialization. Display titles are derived
 * lazily from the raw title or search item and cached in their own fields. writeToParcel and the
 * private Parcel constructor must keep the same field order, because apart from the article bundle
 * the parcel has no keys. Equality compares only the path or the search item, never the title or
 * the articles.
 */
package com.branetra.news.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.branetra.news.utils.MiscUtils;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The model object of a ressort. This is a collection of {@link Article}s.
 * 
 * 
 */
public class Ressort implements Parcelable {

	/**
	 * Compares two {@link Ressort} according to their displaying position
	 * obtained by {@link #getPosition()}.
	 * 
	 * @see {@link Comparator#compare(Object, Object)}
	 */
	public static Comparator<Ressort> PriorityComparator = new Comparator<Ressort>() {
		// Sorts by ascending position, so a lower position comes first; positions 3, 1, 2 sort to
		// 1, 2, 3. Comparing boxed Integers cannot overflow, unlike subtracting the two positions.
		@Override
		public int compare(Ressort one, Ressort two) {
			return ((Integer) one.getPosition()).compareTo(two.getPosition());
		}

	};

	String ressortURL;
	String ressortPath;
	String localPath;
	String ressortTitle;
	/**
	 * Cache for getFormatedRessortTitle; it is null until first computed and is not written to the
	 * parcel, so it is rebuilt after unparcelling.
	 */
	String formattedTitle;
	String ressortImage;
	String title;
	boolean activeRessort;
	boolean topic;
	String searchItem;
	/**
	 * Cache for getFormattedSearchName, filled and parcelled the same way as formattedTitle.
	 */
	String formattedSearchItem;
	String nextResultURL;
	String searchImage;
	String firstArticleHeadline1;
	String backgroundImageURL;
	String backgroundColor;
	boolean showTopic;
	boolean addMoreTile;
	ArrayList<Article> articles;
	/**
	 * Display order read by PriorityComparator; defaults to 0 when never set.
	 */
	int position;

	boolean actionTile;
	boolean actionIntent;
	boolean actionWebrequest;
	String actionUrl;
	/**
	 * Gson reads and writes this field through IntentTypeAdapter instead of by reflection.
	 */
	@JsonAdapter(IntentTypeAdapter.class)
	Intent intentToCast;
	int actionBackgroundId;

	boolean optional;

	/**
	 * Starts as true in every constructor except the Parcel one, which overwrites it; because a
	 * no-argument constructor exists, Gson also keeps true when the JSON has no such field.
	 */
	boolean offline = true;

	public Ressort() {
		super();
	}

	public Ressort(String ressortTitle, String ressortURL, String ressortImage) {
		super();
		this.ressortTitle = ressortTitle;
		this.ressortURL = ressortURL;
		this.ressortImage = ressortImage;
	}

	public Ressort(String ressortTitle, String ressortURL,
			String ressortImage, String ressortPath) {
		super();
		this.ressortTitle = ressortTitle;
		this.ressortURL = ressortURL;
		this.ressortImage = ressortImage;
		this.ressortPath = ressortPath;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; moving a read on either side
	 * shifts every later value into the wrong field.
	 */
	private Ressort(Parcel in) {
		ressortURL = in.readString();
		ressortPath = in.readString();
		ressortTitle = in.readString();
		title = in.readString();
		ressortImage = in.readString();
		searchItem = in.readString();
		nextResultURL = in.readString();
		searchImage = in.readString();
		firstArticleHeadline1 = in.readString();
		backgroundImageURL = in.readString();
		backgroundColor = in.readString();
		localPath = in.readString();
		position = in.readInt();
		// The array length must equal the four flags written; Android's readBooleanArray rejects a
		// length mismatch.
		boolean[] tmpBool = new boolean[4];
		in.readBooleanArray(tmpBool);
		activeRessort = tmpBool[0];
		addMoreTile = tmpBool[1];
		showTopic = tmpBool[2];
		topic = tmpBool[3];

		// The articles come out of a bundle under the key "articles"; Article's class loader lets
		// the bundle rebuild Article parcelables, and a null list written stays null.
		articles = in.readBundle(Article.class.getClassLoader())
				.getParcelableArrayList("articles");

		boolean[] actionTmp = new boolean[3];
		in.readBooleanArray(actionTmp);
		actionTile = actionTmp[0];
		actionIntent = actionTmp[1];
		actionWebrequest = actionTmp[2];
		actionUrl = in.readString();
		actionBackgroundId = in.readInt();

		// Yields null when no intent was written.
		intentToCast = in.readParcelable(Intent.class.getClassLoader());

		// Read last, matching the final writeBooleanArray in writeToParcel.
		boolean[] optionalOfflineArray = new boolean[2];
		in.readBooleanArray(optionalOfflineArray);
		optional = optionalOfflineArray[0];
		offline = optionalOfflineArray[1];
	}

	public String getRessortURL() {
		return ressortURL;
	}

	public void setRessortURL(String ressortURL) {
		this.ressortURL = ressortURL;
	}

	public String getRessortPath() {
		return ressortPath;
	}

	public void setRessortPath(String ressortPath) {
		this.ressortPath = ressortPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String ressortPath) {
		this.localPath = ressortPath;
	}

	public boolean isActiveRessort() {
		return activeRessort;
	}

	public void setActive(boolean activeRessort) {
		this.activeRessort = activeRessort;
	}

	/**
	 * The title together with some formatting. The formatting consists in:
	 * <ul>
	 * <li>trimming the title, upper-casing it and collapsing whitespace to
	 * single spaces,</li>
	 * <li>except for the title {@code ZiSH}, which is kept as it is.</li>
	 * </ul>
	 * The result is cached.
	 * 
	 * @return An empty string if the title is {@code null} or an empty string.
	 */
	public String getFormatedRessortTitle() {
		// Computed once; a title set later with setRessortTitle does not change the cached value.
		if (formattedTitle == null) {
			formattedTitle = getFormatted(ressortTitle);
		}
		return formattedTitle;
	}

	/**
	 * Same as {@link #getFormatedRessortTitle()} but for search term/topics.
	 */
	public String getFormattedSearchName() {
		if (formattedSearchItem == null) {
			formattedSearchItem = getFormatted(searchItem);
		}
		return formattedSearchItem;
	}

	/**
	 * Null becomes ""; the exact string "ZiSH" is returned untouched, not even trimmed; anything
	 * else is trimmed, upper-cased in the default locale and has whitespace runs collapsed, so "
	 * Sport\n  News " gives "SPORT NEWS".
	 */
	private String getFormatted(String string) {
		if (string == null) {
			string = "";
		} else if (!"ZiSH".equals(string)) {
			string = string.trim().toUpperCase().replaceAll("\\s+|\\n", " ");
		}
		return string;
	}

	/**
	 * For a topic ressort, this is the associate search term
	 * 
	 * @return {@code null} if no search item is set
	 */
	public String getSearchItem() {
		return searchItem;
	}

	public void setSearchItem(String searchItem) {
		this.searchItem = searchItem;
	}

	/**
	 * Indicates whether this ressort is a topic (search term) ressort.
	 */
	public boolean isTopic() {
		return topic;
	}

	public void setTopic(boolean topic) {
		this.topic = topic;
	}

	public boolean isShowTopic() {
		return showTopic;
	}

	public void setShowTopic(boolean showTopic) {
		this.showTopic = showTopic;
	}

	public String getRessortTitle() {
		return ressortTitle;
	}

	public void setRessortTitle(String ressortTitle) {
		this.ressortTitle = ressortTitle;
	}

	public String getPlainRessortTitle() {
		return ressortTitle;
	}

	public String getRessortImage() {
		// Topic ressorts show their search image; all others show ressortImage.
		return topic ? searchImage : ressortImage;
	}

	public List<Article> getArticles() {
		// A missing list yields a fresh empty list that is not stored, so adding to it does not
		// change this ressort; addArticle and addArticles store what they add.
		return articles == null ? new ArrayList<Article>() : articles;
	}

	public void setArticles(ArrayList<Article> articles) {
		this.articles = articles;
	}

	public boolean isAddMoreTile() {
		return addMoreTile;
	}

	public void setAddMoreTile(boolean addMoreTile) {
		this.addMoreTile = addMoreTile;
	}

	public boolean isActionTile() {
		return actionTile;
	}

	public void setActionTile(boolean actionTile) {
		this.actionTile = actionTile;
	}

	public void setAction(boolean actionWebrequest, String url,
			boolean actionIntent, Intent intentToCast) {
		this.actionWebrequest = actionWebrequest;
		this.actionUrl = url;
		this.actionIntent = actionIntent;
		this.intentToCast = intentToCast;
	}

	public int getActionFromActionTile() {
		// Web request wins over intent: 1 when actionWebrequest is set, otherwise 2 when
		// actionIntent is set, otherwise 0; with both flags true the result is 1.
		return actionWebrequest ? 1 : actionIntent ? 2 : 0;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public Intent getIntentToCast() {
		return intentToCast;
	}

	public void setActionBackgroundId(int img) {
		this.actionBackgroundId = img;
	}

	public int getActionBackgroundId() {
		return actionBackgroundId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void addArticles(List<Article> articles) {
		// Creates the list on first use, since the default constructor and Gson leave it null.
		if (this.articles == null) {
			this.articles = new ArrayList<Article>();
		}

		this.articles.addAll(articles);
	}

	public void addArticle(Article article) {
		if (articles == null) {
			articles = new ArrayList<Article>();
		}
		articles.add(article);
	}

	public String getFirstArticleHeadline1() {
		return firstArticleHeadline1;
	}

	public String getNextResultURL() {
		return nextResultURL;
	}

	public void setNextResultURL(String nextResultURL) {
		this.nextResultURL = nextResultURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ressortURL);
		dest.writeString(ressortPath);
		dest.writeString(ressortTitle);
		dest.writeString(title);
		dest.writeString(ressortImage);
		dest.writeString(searchItem);
		dest.writeString(nextResultURL);
		dest.writeString(searchImage);
		dest.writeString(firstArticleHeadline1);
		dest.writeString(backgroundImageURL);
		dest.writeString(backgroundColor);
		dest.writeString(localPath);
		dest.writeInt(position);
		// Flag order here fixes the indexes the Parcel constructor reads back.
		dest.writeBooleanArray(new boolean[] { activeRessort, addMoreTile,
				showTopic, topic });

		// Wrapping the list in a bundle stores it under a key; a null list is accepted and read
		// back as null.
		Bundle articlesBundle = new Bundle();

		articlesBundle.putParcelableArrayList("articles", articles);

		dest.writeBundle(articlesBundle);

		dest.writeBooleanArray(new boolean[] { actionTile, actionIntent,
				actionWebrequest });
		dest.writeString(actionUrl);
		dest.writeInt(actionBackgroundId);

		// The intent may be null; the Parcel constructor reads it back with readParcelable.
		dest.writeParcelable(intentToCast, 0);

		// Must stay the last write, matching the two-element array read at the end of the Parcel
		// constructor.
		dest.writeBooleanArray(new boolean[] { optional, offline });
	}

	public static final Parcelable.Creator<Ressort> CREATOR = new Parcelable.Creator<Ressort>() {
		public Ressort createFromParcel(Parcel in) {
			return new Ressort(in);
		}

		public Ressort[] newArray(int size) {
			return new Ressort[size];
		}
	};

	/**
	 * Indicates whether this {@link Ressort} represents the TopTeaser, that is
	 * if the title equals to TopTeaser (case insensitive).
	 * 
	 * @return {@code true} if the title equals to TopTeaser, {@code false}
	 *         otherwise.
	 */
	public boolean isTopTeaser() {
		// Tests the formatted, upper-cased title after passing it through MiscUtils.joiner.
		String ressortTitle = getFormatedRessortTitle();
		String st = MiscUtils.joiner(" ", ressortTitle);
		return !TextUtils.isEmpty(st)
				&& (st.equals("TOPTEASER") || st.equals("TopTeaser"));
	}

	public static final String SPECIAL_PATH = "specialressort";

	public boolean isSpecialRessort() {
		// Exact, case-sensitive match; a null path gives false.
		return SPECIAL_PATH.equals(ressortPath);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (obj.getClass() == this.getClass()) {
			Ressort guest = (Ressort) obj;
			boolean pathEquals = false;
			boolean searchItemEquals = false;
			// A null or empty path on this object skips the path comparison.
			if (!TextUtils.isEmpty(ressortPath)) {
				pathEquals = ressortPath.equals(guest.getRessortPath());
			}

			if (!TextUtils.isEmpty(searchItem)) {
				searchItemEquals = searchItem.equals(guest.getSearchItem());
			}

			// Equal when both share the same non-empty path or the same non-empty search item: two
			// ressorts with null paths and search item "Berlin" are equal, while two with neither
			// field set are equal only when they are the same instance.
			result = pathEquals || searchItemEquals;
		}

		return result;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean getOptional() {
		return optional;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean getOfflineAvaliable() {
		return offline;
	}
}
