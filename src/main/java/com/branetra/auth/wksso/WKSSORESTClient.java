/*
 * Builds one shared Retrofit client for the sign-on service and hands it out through getInstance.
 * The client points at BASE_URL, logs nothing, and adds an Accept header asking for JSON to every
 * request. Its only call posts credentials and a product code as a form.
 */
package com.branetra.auth.wksso;

import com.branetra.auth.erasmo.AuthUris;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Singleton
 */
public class WKSSORESTClient implements AuthUris {
	public static final String BASE_URL = "https://verlag.publisher.example/tools/services";
	private static WKSSO INSTANCE;

	/**
	 * Builds the client lazily on the first call. The second null check, inside the class lock,
	 * stops two threads that race in from each building one.
	 */
	public static WKSSO getInstance() {
		if (INSTANCE == null) {
			synchronized (WKSSORESTClient.class) {
				if (INSTANCE == null) {
					// request bodies carry the password, so they are not logged
					RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(BASE_URL).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(initInterceptor()).build();

					INSTANCE = restAdapter.create(WKSSO.class);
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * This interceptor asks the service for JSON responses.
	 *
	 * @return the interceptor adding the Accept header to the request.
	 */
	private static RequestInterceptor initInterceptor() {
		return new RequestInterceptor() {
			@Override
			public void intercept(RequestInterceptor.RequestFacade request) {
				request.addHeader("Accept", "application/json");
			}
		};
	}

	public interface WKSSO {

		/**
		 * Retrofit form-encodes the three arguments as the fields name, pass and prod, and
		 * converts the reply into a WKSSOResult.
		 */
		@FormUrlEncoded
		@POST("/mobile-auth-json.php")
		WKSSOResult isValid(@Field("name") String name, @Field("pass") String pass, @Field("prod") String profile);

	}

}
