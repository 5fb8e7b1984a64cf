/*
 * Section groups a title with a list of ressorts. It is parcelled as the title followed by a
 * bundle holding the list, and written to JSON as an object with a "ressorts" array, each element
 * serialized by Gson, then "title". The OutputStream variant creates and closes its own writer;
 * the JsonWriter variant writes one object into a caller's writer, which StartData uses to nest
 * sections.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class Section implements Parcelable {
	String title;
	ArrayList<Ressort> ressorts;

	public Section() {

	}

	public Section(Parcel in) {
		title = in.readString();
		// Read in writeToParcel's order: title first, then the bundle under the key "ressorts".
		ressorts = in.readBundle(Section.class.getClassLoader())
				.getParcelableArrayList("ressorts");
	}

	public ArrayList<Ressort> getRessorts() {
		// A missing list yields a fresh, unstored empty list.
		return ressorts == null ? new ArrayList<Ressort>() : ressorts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		Bundle ressortsBundle = new Bundle();

		ressortsBundle.putParcelableArrayList("ressorts", ressorts);

		dest.writeBundle(ressortsBundle);
	}

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel in) {
			return new Section(in);
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};

	/**
	 * Closing the JsonWriter also closes out, so nothing more can be written to that stream
	 * afterwards.
	 */
	public void toJson(OutputStream out) throws IOException {
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out,
				"UTF-8"));
		jsonWriter.beginObject();
		jsonWriter.name("ressorts");
		jsonWriter.beginArray();
		Gson gson = new Gson();

		for (Ressort ressort : getRessorts()) {
			gson.toJson(ressort, Ressort.class, jsonWriter);
		}

		jsonWriter.endArray();
		jsonWriter.name("title");
		jsonWriter.value(title);
		jsonWriter.endObject();
		jsonWriter.close();
	}

	/**
	 * Leaves the writer open; the caller ends the enclosing JSON and closes it.
	 */
	public void toJson(JsonWriter jsonWriter) throws IOException {
		jsonWriter.beginObject();
		jsonWriter.name("ressorts");
		jsonWriter.beginArray();
		Gson gson = new Gson();

		for (Ressort ressort : getRessorts()) {
			gson.toJson(ressort, Ressort.class, jsonWriter);
		}

		jsonWriter.endArray();
		jsonWriter.name("title");
		jsonWriter.value(title);
		jsonWriter.endObject();
	}
}
