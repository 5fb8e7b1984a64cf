/*
 * Holds string constants for S3 bucket names, S3 regional endpoints and news server base
 * addresses, grouped into NC1 and NC2 sets per site code, plus test and integration entries.
 * Implementing classes such as CommonUriUtils can use the constants without qualification.
 * Interface fields are implicitly public, static and final, so each value is a compile-time
 * constant that referring code embeds directly. CommonUriUtils keeps its own literals equal to
 * NC2_S3BUCKET_OZ and S3_URI_EUROPE, so editing one here does not change the other there.
 */
package com.branetra.news.utils;

public interface IUris {

    // @formatter:off

	String NC1_S3BUCKET_OZ							= "oz-live";
	String NC1_S3BUCKET_HAZ							= "haz_live";
	String NC1_S3BUCKET_SN							= "sn-live";
	String NC1_S3BUCKET_LN							= "ln-live";
	String NC1_S3BUCKET_NP							= "np-live";
	String NC1_S3BUCKET_GT							= "gt-live";
	String NC1_S3BUCKET_KN							= "kn-live";
	String NC1_S3BUCKET_WK							= "wk-live";
	
	/**
	 * Most NC2 bucket names add an -eu suffix to the NC1 names. NC2_S3BUCKET_MAZ has no NC1 bucket
	 * counterpart.
	 */
	String NC2_S3BUCKET_OZ							= "oz-live-eu";
	String NC2_S3BUCKET_MAZ							= "maz-live";
	String NC2_S3BUCKET_HAZ							= "haz-live-eu";
	String NC2_S3BUCKET_SN							= "sn-live-eu";
	String NC2_S3BUCKET_LN							= "ln-live-eu";
	String NC2_S3BUCKET_NP							= "np-live-eu";
	String NC2_S3BUCKET_GT							= "gt-live-eu";
	String NC2_S3BUCKET_KN							= "kn-live-eu";
	String NC2_S3BUCKET_WK							= "wk-live-eu";

	/**
	 * These endpoints end in a slash so a bucket name can be appended directly, as
	 * CommonUriUtils.getS3ServerURI does.
	 */
	String S3UriUS									= "http://s3.amazonaws.com/";
	String S3_URI_EUROPE             	            = "http://s3-eu-west-1.amazonaws.com/";
	String S3_URI_CENTRAL_EUROPE                    = "http://s3-eu-central-1.amazonaws.com/";

	//Test Instances	
	String NC2_S3BUCKET_HAZ_DEV						= "haz-dev-live-eu";
	String NC2_S3BUCKET_HAZ_TEST					= "newsserver2-europe-test";

	String NC1_SERVER_OZ							= "http://news1.example/news_ozproduction";
	String NC1_SERVER_HAZ							= "http://news1.example/news_haz_production";
	String NC1_SERVER_SN							= "http://news1.example/news_snproduction";
	String NC1_SERVER_LN							= "http://news1.example/news_lnproduction";
	String NC1_SERVER_NP							= "http://news1.example/news_npproduction";
	String NC1_SERVER_GT							= "http://news1.example/news_gtproduction";
	String NC1_SERVER_KN							= "http://news1.example/news_knproduction";	
	String NC1_SERVER_WK				            = "http://news4.example/news_wkproduction";
	
	String NC2_SERVER_OZ							= "http://news3.example/oz";
	String NC2_SERVER_MAZ							= "http://news3.example/maz";
	
	String NC2_SERVER_HAZ							= "http://news2.example/haz";
	String NC2_SERVER_SN							= "http://news3.example/sn";
	
	/**
	 * Holds the same address as NC2_SERVER_MAZ.
	 */
	String NC1_SERVER_MAZ							= "http://news3.example/maz";

	String NC2_SERVER_LN							= "http://news3.example/ln";
	String NC2_SERVER_NP							= "http://news3.example/np";
	String NC2_SERVER_GT							= "http://news3.example/gt";
	String NC2_SERVER_KN							= "http://news3.example/kn";
	String NC2_SERVER_WK							= "http://news4.example/wk";
	
	//Test Instances	
	String NC2_SERVER_HAZ_TEST						= "";
	String NC2_SERVER_HAZ_DEV						= "http://staging.example/haz";
	String NewscloudServerUriAuto					= "";
	String NewscloudHazIntegration		            = "http://203.0.113.10:8080/news_hazintegration";
	String S3BucketAuto								= "";
	String S3BucketHazIntegration		            = "haz_test2";
	String S3UriAuto								= "";
    // @formatter:on
}
