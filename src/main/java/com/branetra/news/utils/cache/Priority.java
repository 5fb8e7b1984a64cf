package com.branetra.news.utils.cache;

/**
 * Priority values for queued jobs.
 * The higher the number, the higher the priority.
 */
public class Priority {
    /**
     * Passed to job Params. RessortFetcherJob serves a fresh cache only at HIGH or above.
     */
    public static int LOW =  0;
    public static int MID = 500;
    public static int HIGH = 1000;

}
