/*
 * Builds one shared Retrofit proxy for the Erasmo interface, which maps each server call to a path
 * under BASE_URL with its query or form fields. getInstance creates the proxy on first use with an
 * XML converter and a header interceptor, then returns that same object on every later call.
 * Interface methods that take a Callback return at once and deliver their result later; those that
 * return ErasmoResult block the calling thread until the response is converted. PassHandler
 * obtains the proxy through getInstance rather than building its own adapter.
 */
package com.branetra.auth.erasmo;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.converter.SimpleXMLConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Implementing AuthUris brings its URL constants into scope here.
 */
public class ERASMoRESTClient implements AuthUris {

    public static final String BASE_URL = "https://auth-server.example/webapps/news_app/server.php/";

    /**
     * Stays null until the first getInstance call and is only assigned while the class lock is
     * held.
     */
    private static Erasmo INSTANCE = null;

    // Contains all methods required to communicate with ERASMo Server REST API
    public interface Erasmo {

        // "/gui/login"
        @GET("/gui/login")
        void login(@Query("udid") String udid,
                   @Query("area") String area,
                   @Query("authtoken") String authtoken,
                   Callback<Response> cb);

        // "/gui/login"
        @GET("/gui/login")
        void login(@Query("udid") String udid,
                   @Query("area") String area,
                   Callback<Response> cb);

        // "/user/pass"
        @FormUrlEncoded
        @POST("/user/pass")
        void passIn(@Field("productkey") String productkey,
                    @Field("udid") String udid,
                    @Field("authtoken") String authtoken,
                    @Field("salesmodule") String salesmodule,
                    @Field("receipt") String receipt,
                    Callback<ErasmoResult> cb);

        // "/renewAuthtoken"
        @GET("/renewAuthtoken")
        void renewAuthToken(@Query("udid") String udid,
                            @Query("authtoken") String authToken, Callback<ErasmoResult> cb);

        // "/renewAuthtoken"
        @GET("/renewAuthtoken")
        ErasmoResult renewAuthToken(@Query("udid") String udid,
                                        @Query("authtoken") String authToken);

        // "/authtoken/anonymous"
        @FormUrlEncoded
        @POST("/authtoken/anonymous")
        ErasmoResult anonymous(@Field("uuid") String udid);

        // "/getProfileIds"
        @GET("/getProfileIds")
        void getProfileIds(@Query("udid") String udid, @Query("authtoken") String authToken, Callback<Response> cb);

        // "/getProfileIds"
        @GET("/getProfileIds")
        ErasmoResult getProfileIds(@Query("udid") String udid, @Query("authtoken") String authToken);

        // "/gui/myabo"
        @GET("/gui/myabo")
        void openMyAbo(@Query("udid") String udid, @Query("authtoken") String authToken, Callback<Response> cb);

    }

    public static Erasmo getInstance() {
        // The unlocked check skips locking once the proxy exists; the second check inside the lock
        // stops two threads that both saw null from each building an adapter.
        if (INSTANCE == null) {
            synchronized (ERASMoRESTClient.class) {
                if (INSTANCE == null) {
                    // Methods typed with ErasmoResult get their bodies parsed by the Simple XML
                    // converter, while methods typed with Response receive the raw response
                    // unconverted.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(BASE_URL)
                            .setConverter(new SimpleXMLConverter())
                            .setRequestInterceptor(initInterceptor())
                            .build();

                    INSTANCE = restAdapter.create(Erasmo.class);
                }
            }
        }

        return INSTANCE;
    }

    private static RequestInterceptor initInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Runs on each request this adapter builds, so every Erasmo call carries this
                // Accept header.
                request.addHeader("Accept", "application/json");
            }
        };
    }
}
