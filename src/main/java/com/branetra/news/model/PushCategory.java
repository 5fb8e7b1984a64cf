/*
 * Parcelable, Gson-mapped push channel with a title, an internal name and two flags, enabled and
 * defaultActive. @SerializedName ties name and defaultActive to JSON keys that differ from the
 * field names, while title and enabled use their own names. The Parcel order is title, name,
 * enabled, defaultActive on both sides.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A push channel the user can subscribe to. GlobalSettings stores the Gson form and reads it back
 * by the keys "pushCategoryName", "title", "enabled" and "default".
 */
public class PushCategory implements Parcelable {
	String title;
	@SerializedName("pushCategoryName")
	String name;
	boolean enabled;
	@SerializedName("default")
	boolean defaultActive;

	/**
	 * Only the title is set here; name stays null and both flags stay false until they are set.
	 */
	public PushCategory(String title) {
		this.title = title;
	}

	public PushCategory(Parcel in) {
		title = in.readString();
		name = in.readString();
		// Booleans travel through the Parcel as ints, 1 for true and 0 for false. On reading, only
		// 1 counts as true.
		enabled = in.readInt() == 1;
		defaultActive = in.readInt() == 1;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDefaultActive() {
		return defaultActive;
	}

	public void setDefaultActive(boolean defaultActive) {
		this.defaultActive = defaultActive;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(name);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(defaultActive ? 1 : 0);
	}

	public static final Parcelable.Creator<PushCategory> CREATOR = new Parcelable.Creator<PushCategory>() {
		public PushCategory createFromParcel(Parcel in) {
			return new PushCategory(in);
		}

		public PushCategory[] newArray(int size) {
			return new PushCategory[size];
		}
	};
}
