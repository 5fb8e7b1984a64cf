/*
 * Gson TypeAdapter that writes an Intent as one JSON string made by Intent.toUri(0) and reads it
 * back with Intent.parseUri. A JSON null maps to a null Intent in both directions.
 */
package com.branetra.news.model;

import android.content.Intent;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Stores the intent of an action tile (Ressort.intentToCast) in the saved configuration as its
 * intent URI. Gson cannot walk android.content.Intent field by field.
 */
public class IntentTypeAdapter extends TypeAdapter<Intent> {

	@Override
	public void write(JsonWriter out, Intent intent) throws IOException {
		if (intent == null) {
			out.nullValue();
		} else {
			out.value(intent.toUri(0));
		}
	}

	@Override
	public Intent read(JsonReader in) throws IOException {
		// A null token must be consumed with nextNull; otherwise the reader would be left
		// positioned on it.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		try {
			return Intent.parseUri(in.nextString(), 0);
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as an IOException, the only checked exception that read
			// may throw.
			throw new IOException(e);
		}
	}
}
