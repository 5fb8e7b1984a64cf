/*
 * Orders media items by the natural order of their position field.
 */
package com.branetra.news.model;

import java.util.Comparator;

public class MediaItemComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem lhs, MediaItem rhs) {
        return lhs.position.compareTo(rhs.position);
    }
}
