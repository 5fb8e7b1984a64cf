/*
 * Supplies fixed S3 and news server base addresses through static getters. The S3 endpoint already
 * ends in a slash, so getS3ServerURI appends the bucket name directly.
 */
package com.branetra.news.utils;

public class CommonUriUtils implements IUris {

    private static final String S3Bucket = "oz-live-eu";

    private static final String S3Uri = "http://s3-eu-west-1.amazonaws.com/";

    private static final String NewscloudServerUri = "http://news2.example/oz";

    public static String getS3ServerURI() {
        return S3Uri + S3Bucket;
    }

    public static String getS3Bucket() {
        return S3Bucket;
    }

    public static String getNewscloudServerUri() {
        return NewscloudServerUri;
    }

}
