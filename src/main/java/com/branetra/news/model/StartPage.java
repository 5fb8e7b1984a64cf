package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * StartPage bundles the start-page tiles with an optional top teaser and breaking news. Both
 * public constructors copy the tiles into a new list, so later changes to the caller's list do not
 * reach it. Parcelling writes the top teaser, the breaking news and then a bundle of tiles, and
 * the private constructor reads them back in that order; the has methods test for the null or
 * empty values the getters can return.
 */
public class StartPage implements Parcelable {

	ArrayList<Ressort> mTiles;
	Ressort mTopTeaser;
	BreakingNews mBreakingNews;

	public StartPage(List<Ressort> tiles) {
		super();
		// The tiles argument must not be null, since addAll would throw.
		mTiles = new ArrayList<Ressort>();
		mTiles.addAll(tiles);
	}

	public StartPage(List<Ressort> tiles, Ressort topTeaser,
			BreakingNews breakingNews) {
		super();
		mTiles = new ArrayList<Ressort>();
		mTiles.addAll(tiles);
		mTopTeaser = topTeaser;
		mBreakingNews = breakingNews;
	}

	private StartPage(Parcel in) {

		// Read in writeToParcel's order; a null written comes back null, so hasTopTeasers and
		// hasBreakingNews still hold after unparcelling.
		mTopTeaser = in.readParcelable(Ressort.class.getClassLoader());
		mBreakingNews = in.readParcelable(BreakingNews.class.getClassLoader());

		mTiles = in.readBundle(Article.class.getClassLoader())
				.getParcelableArrayList("tiles");
	}

	public Ressort getTopTeasers() {
		return mTopTeaser;
	}

	public ArrayList<Ressort> getTiles() {
		return mTiles;
	}

	public boolean hasTopTeasers() {
		return mTopTeaser != null;
	}

	public boolean hasTiles() {
		// False both for a null list and for an empty one.
		return mTiles != null && !mTiles.isEmpty();
	}

	public boolean hasBreakingNews() {
		return mBreakingNews != null;
	}

	public BreakingNews getBreakingNews() {
		return mBreakingNews;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeParcelable(mTopTeaser,
				Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(mBreakingNews,
				Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

		Bundle tilesBundle = new Bundle();

		// Tiles are stored in a bundle under the key "tiles", which the Parcel constructor reads
		// back.
		tilesBundle.putParcelableArrayList("tiles", mTiles);

		dest.writeBundle(tilesBundle);
	}

	public static final Parcelable.Creator<StartPage> CREATOR = new Parcelable.Creator<StartPage>() {
		public StartPage createFromParcel(Parcel in) {
			return new StartPage(in);
		}

		public StartPage[] newArray(int size) {
			return new StartPage[size];
		}
	};
}
