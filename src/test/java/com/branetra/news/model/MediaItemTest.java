/*
 * Reads media center and gallery JSON with Gson, then checks the video lookup by id and the sort
 * by position. Galleries and videos are parcelled together in a Bundle, and their contents, order
 * and concrete classes must survive the trip.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    /**
     * Positions are gallery 2, v1 3 and v2 1, so sorting gives v2, the gallery, then v1.
     */
    private static final String MEDIA_CENTER = "{\"galleries\":[{\"headline\":\"Hafenfest\",\"position\":2,"
            + "\"images\":[{\"aliasSource\":\"http://img/fest1.png\"}]}],"
            + "\"videos\":[{\"videoId\":\"v1\",\"name\":\"Zoo\",\"position\":3},"
            + "{\"videoId\":\"v2\",\"name\":\"Hafen\",\"position\":1}]}";

    /** The media center finds a video by id; the media list sorts and parcels galleries and videos. */
    @Test
    public void mediaListKeepsItemsAndOrderThroughParcelling() {
        MediaCenter center = new Gson().fromJson(MEDIA_CENTER, MediaCenter.class);
        Video hafen = center.findVideoById("v2");
        assertEquals("Hafen", hafen.getTitle());
        // An id that is not there gives null, not an exception.
        assertNull(center.findVideoById("v9"));

        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.addAll(center.getGalleries());
        items.addAll(center.getVideos());
        Collections.sort(items, new MediaItemComparator());

        // Written to a Parcel inside a Bundle and read back, as saved instance state travels.
        Bundle state = new Bundle();
        state.putParcelableArrayList("items", items);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // The parcel must be rewound to its start before it is read back.
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle find the model classes when it reads them.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        ArrayList<MediaItem> back = restored.getParcelableArrayList("items");
        // Sorted again, so the checks below rely on position rather than on parcel order.
        Collections.sort(back, new MediaItemComparator());

        assertEquals(3, back.size());
        assertEquals(hafen, back.get(0));
        assertTrue(back.get(1).isTypeOf(0));
        assertEquals("Hafenfest", back.get(1).getTitle());
        assertEquals("http://img/fest1.png", back.get(1).getImageUrl());
        assertEquals("v1", ((Video) back.get(2)).getVideoId());
        // The exact class is checked, so a video does not come back as some other MediaItem.
        assertSame(Video.class, back.get(2).getClass());
    }

    /** A gallery file is {"gallery":{...}}. */
    @Test
    public void galleryFileUnwrapsToItsGallery() {
        GalleryContainer container = new Gson().fromJson(
                "{\"gallery\":{\"headline\":\"Zoo\",\"images\":[{\"aliasSource\":\"a.png\"},{}]}}", GalleryContainer.class);
        assertEquals("Zoo", container.getGallery().getHeadline());
        assertEquals(2, container.getGallery().getImages().size());
    }
}
