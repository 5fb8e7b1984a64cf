package com.branetra.news;

public class Constants {

    // ######
    // START OF THE FLAVOR - SPECIFIC CODE
    // ######
    public static final String NewscloudServerUri = "http://newscloud.example/oz";
    // THE LINK TO THE S3 SERVER
    public static final String S3Uri = "http://s3-eu-west-1.amazonaws.com/";
    public static final String S3Bucket = "oz-live-eu";

    /**
     * Flavor switch for the metered paywall. The day and article limits below stay set even while
     * it is false.
     */
    public static final boolean METERED_PAYWALL_ACTIVE = false;
    public static final int PAYWALL_NUMBER_OF_DAYS = 30;
    public static final int PAYWALL_MAX_ALLOWED_ARTICLES = 10;

    // ######
    // END OF THE FLAVOR - SPECIFIC CODE
    // ######

    // Authorization mode.
    public static final int AUTH_MODE = 1;

    // CUSTOM SETTINGS
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
