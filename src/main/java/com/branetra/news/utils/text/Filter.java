/*
 * Strips line separators, paragraph separators and soft hyphens (U+00AD) from a string one
 * character at a time, and returns null for null or empty input.
 */
package com.branetra.news.utils.text;

import android.text.TextUtils;

public class Filter {
    public static String filterString(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        else {
            StringBuilder out = new StringBuilder();
            for (int i = 0, len = str.length(); i < len; i++) {
                char c = str.charAt(i);
                int type = Character.getType(c);
                // Only these three kinds are dropped; every other character, including an ordinary
                // '\n' (a control character), is copied unchanged.
                if ((type == Character.LINE_SEPARATOR)
                        || (type == Character.PARAGRAPH_SEPARATOR)
                        || (c == '\u00ad')) {
                    continue;
                }
                out.append(c);
            }

            return out.toString();
        }
    }
}
