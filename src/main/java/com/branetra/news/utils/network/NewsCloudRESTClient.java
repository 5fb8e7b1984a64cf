/*
 * Builds one shared Retrofit proxy for the News interface on first use, against the endpoint from
 * CommonUriUtils.getS3ServerURI. The proxy uses Gson conversion, adds an Accept: application/json
 * header to every request and uses an error handler that unwraps causes. All interface methods
 * block the calling thread except getGalleryAsync. The overloads with an extra string send it as
 * an If-Modified-Since header.
 */
package com.branetra.news.utils.network;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.model.GalleryContainer;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.CommonUriUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public class NewsCloudRESTClient {

  private static final String TAG = "NewsRestCloudClient";
  /**
   * Read once at class initialisation, so the endpoint stays fixed for the life of the process.
   */
  public static final String BASE_URL = CommonUriUtils.getS3ServerURI();
  private static News INSTANCE;

  public static News getInstance() {
    if (INSTANCE == null) {
      synchronized (NewsCloudRESTClient.class) {
        // The second check inside the lock stops a thread that waited on the lock from building
        // another adapter.
        if (INSTANCE == null) {
          RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(BASE_URL)
            .setConverter(new GsonConverter(new Gson()))
            .setRequestInterceptor(initInterceptor())
            .setErrorHandler(new CustomErrorHandler())
            .build();
          // create returns a dynamic proxy that turns each annotated method call into an HTTP
          // request.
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
   * Synchronous calls throw the wrapped cause, e.g. the IOException, rather than the RetrofitError
   * itself. An HTTP error wraps none: it stays the RetrofitError, as Retrofit takes no null here.
   */
  private static class CustomErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
      return cause.getCause() != null ? cause.getCause() : cause;
    }
  }

  public interface News {

    /**
     * Methods returning Response hand back the raw status and body for the caller to parse; the
     * typed methods are parsed by the Gson converter.
     */
    @GET("/start/start.json")
     Response getStartDataList();

    @GET("/start/start.json")
    Response getStartDataList(@Header("If-Modified-Since") String header);

    @GET("/flip/availableFlipRessorts.json")
    List<Ressort> getAvailableCategories();

    @GET("/flip/flipView.json")
    Response getStartDataFlip();

    @GET("/flip/flipView.json")
    Response getStartDataFlip(@Header("If-Modified-Since") String header);

    /**
     * {id} is replaced by the argument, so an argument "x" requests /articles/x under the
     * endpoint.
     */
    @GET("/articles/{id}")
    Article getArticle(@Path("id") String article);

    @GET("/ressorts/{path}")
    public Ressort getRessort(@Path("path") String ressortPath);

    @GET("/ressorts/{path}")
    public Ressort getRessort(@Path("path") String ressortPath, @Header("If-Modified-Since") String header);

    @GET("/galleries/{path}")
    public Response getGallery(@Path("path") String galleryJson);

    @GET("/galleries/{path}")
    public Response getGallery(@Path("path") String galleryJson, @Header("If-Modified-Since") String header);

    /**
     * Returns at once and delivers the parsed GalleryContainer, or the error, to the callback;
     * nodeId "42" requests /galleries/gallery_42.json.
     */
    @GET("/galleries/gallery_{nodeId}.json")
    void getGalleryAsync(@Path("nodeId") String nodeId, Callback<GalleryContainer> callback);

    @GET("/articles/{id}")
    Article getArticle(@Path("id") String article, @Header("If-Modified-Since") String header);

    @GET("/media-center/{path}")
    MediaCenter getMediaCenter(@Path("path") String mediaCenterJson);

    @GET("/media-center/{path}")
    MediaCenter getMediaCenter(@Path("path") String mediaCenterJson, @Header("If-Modified-Since") String header);
  }
}
