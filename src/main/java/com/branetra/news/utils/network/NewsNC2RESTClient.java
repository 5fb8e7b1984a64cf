/*
 * Builds one shared Retrofit proxy on first use for the server at
 * CommonUriUtils.getNewscloudServerUri. It covers flip-view start data, search, reporter messages
 * with an optional file, and push category registration. Every request carries Accept:
 * application/json and typed results are converted with Gson. Errors reach callers as the
 * RetrofitError itself rather than its cause. StringConverter turns a response body into text line
 * by line.
 */
package com.branetra.news.utils.network;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.CommonUriUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class NewsNC2RESTClient {

  public static final String BASE_URL = CommonUriUtils.getNewscloudServerUri();
  private static final String TAG = "NewsRestNC2Client";
  private static News INSTANCE;

  public static News getInstance() {
    if (INSTANCE == null) {
      // The second check inside the lock stops a thread that waited on the lock from building
      // another adapter.
      synchronized (NewsNC2RESTClient.class) {
        if (INSTANCE == null) {
          RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(BASE_URL)
            .setConverter(new GsonConverter(new Gson()))
            .setRequestInterceptor(initInterceptor())
            .setErrorHandler(new CustomErrorHandler())
            .build();
          INSTANCE = restAdapter.create(News.class);
        }
      }
    }

    return INSTANCE;
  }

  private static RequestInterceptor initInterceptor() {
    RequestInterceptor requestInterceptor = new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {
        request.addHeader("Accept", "application/json");
      }
    };

    return requestInterceptor;
  }

  /**
   * Reads a response body into a String no matter what type is requested; it offers no way to
   * encode request bodies.
   */
  static class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
      String text = null;
      try {
        // A read failure is swallowed, so the result is null rather than an exception, and any
        // partly read text is discarded.
        text = fromStream(typedInput.in());
      } catch (IOException ignored) {/*NOP*/ }

      return text;
    }

    @Override
    public TypedOutput toBody(Object o) {
      // Returning null means this converter cannot write request bodies.
      return null;
    }

    public static String fromStream(InputStream in) throws IOException {
      // InputStreamReader without a charset decodes with the platform default.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder out = new StringBuilder();
      // Each line is followed by the platform separator, the last line included, so "a\r\nb" comes
      // back as "a", separator, "b", separator.
      String newLine = System.getProperty("line.separator");
      String line;
      while ((line = reader.readLine()) != null) {
        out.append(line);
        out.append(newLine);
      }
      return out.toString();
    }
  }

  private static class CustomErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
      // Returning the RetrofitError unchanged keeps its kind, URL and any HTTP response available
      // to callers of the blocking methods.
      return cause;
    }
  }

  public interface News {
    /**
     * A List query repeats the parameter once per element, e.g. ["a","b"] gives
     * ressortPath=a&ressortPath=b.
     */
    @POST("/flipapi/getflipview")
    Response getStartData(@Query("ressortPath") List<String> ressortPaths);

    @POST("/flipapi/getflipview")
    Response getStartData(@Query("ressortPath") List<String> ressortPaths, @Query("searchItem") List<String> searchItems);

    @GET("/flipapi/reloadSearchItem")
    Ressort reloadSearchItem(@Query("searchItem") String searchItems);

    @GET("/search/searchJSON")
    Ressort search(@Query("q") String searchString);

    /**
     * Text parts are sent under the names body, telefon and email; the second overload adds the
     * attachment as the part named file.
     */
    @Multipart
    @POST("/mailAPI/send")
    String sendReporterMessage(@Part("body") TypedString body,
                               @Part("telefon") TypedString telefon,
                               @Part("email") TypedString mail);

    @Multipart
    @POST("/mailAPI/send")
    String sendReporterMessage(@Part("body") TypedString body,
                               @Part("telefon") TypedString telefon,
                               @Part("email") TypedString mail,
                               @Part("file") TypedFile attachment);


    @FormUrlEncoded
    @POST("/pushNotification/addDeviceToPushCategories/")
    void addDeviceToPushChannel(@Field("categoryNames") String categoryName, @Field("deviceToken") String deviceToken
      , @Field("deviceType") String deviceType, @Field("androidId") String androidId, Callback<String> callback);

    @FormUrlEncoded
    @POST("/pushNotification/addDeviceToPushCategories/")
    void addDeviceToPushChannels(@Field("categoryNames") List<String> categoryNames, @Field("deviceToken") String deviceToken
      , @Field("deviceType") String deviceType, @Field("androidId") String androidId, Callback<String> callback);

    @FormUrlEncoded
    @POST("/pushNotification/removeDeviceFromPushCategories/")
    void removeDeviceFromPushChannel(@Field("categoryNames") String categoryName, @Field("deviceToken") String deviceToken
      , @Field("deviceType") String deviceType, Callback<String> callback);


    /**
     * The argument goes out as the query parameter token, and the callback gets the raw Response,
     * so the caller must read its body, for example with StringConverter.fromStream.
     */
    @GET("/pushNotification/pushCategories")
    void getPushChannelsRegisteredFor(@Query("token") String android_id, Callback<Response> callback);
  }
}
