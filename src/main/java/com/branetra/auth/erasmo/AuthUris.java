/*
 * Holds server URL constants in an interface, so a class that implements it, such as
 * ERASMoRESTClient, can use them without qualification. The three base constants share one value.
 */
package com.branetra.auth.erasmo;

public interface AuthUris {
    String HAZ_BASE_PROD                = "https://auth-server.example/webapps/news_app/server.php/";
    String HAZ_BASE_TEST                = "https://auth-server.example/webapps/news_app/server.php/";
    String HAZ_BASE_DEV                 = "https://auth-server.example/webapps/news_app/server.php/";
    String BASE_AUTO = "";

    /**
     * The path and query are percent-encoded, so each %25s decodes to a %s placeholder; the query
     * order is udid, then area, then authtoken in the token variant.
     */
    String LOGIN                        = "https://auth-server.example/webapps/news_app/server.php/gui%2Flogin%3Fudid%3D%25s%26area%3D%25s";
    String LOGIN_WITH_TOKEN             = "https://auth-server.example/webapps/news_app/server.php/gui%2Flogin%3Fudid%3D%25s%26area%3D%25s%26authtoken%3D%25s";

    String MY_ABO       = "https://auth-server.example/webapps/news_app/server.php/gui%2Fmyabo%3Fudid%3D%25s";

    /**
     * Here authtoken comes before udid, the reverse of the order in LOGIN_WITH_TOKEN.
     */
    String MY_ABO_WITH_TOKEN = "https://auth-server.example/webapps/news_app/server.php/gui%2Fmyabo%3Fauthtoken%3D%25s%26udid%3D%25s";

}
