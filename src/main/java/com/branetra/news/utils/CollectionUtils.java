/*
 * Joins collection items into one string. Each item goes through StringBuilder.append, so a null
 * item appears as the text null.
 */
package com.branetra.news.utils;

import java.util.Collection;

public class CollectionUtils {

    /**
     * The separator goes only between items: (a, b, c) with ";" gives "a;b;c", and an empty
     * collection gives "".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder result = new StringBuilder();
        // Flag that holds back the separator before the first item.
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                result.append(separator);
            }
            result.append(item);
            first = false;
        }
        return result.toString();
    }
}
