package com.branetra.news;

/**
 * Permission for the C2D messages.
 */
public final class Manifest {
    /**
     * Lowercase nested name, matching the Android Manifest.permission pattern.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.branetra.news.oz.push.permission.C2D_MESSAGE";
    }
}
