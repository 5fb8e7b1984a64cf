/*
 * Builds one lazily created Retrofit client for the recommendations endpoint and returns its
 * Plista interface. Every request passes through the interceptor, which adds basic auth built from
 * the domain id and API key resources and fills the {domainId} path segment. It also appends the
 * client id from GlobalSettings and the article and ad counts, so callers of listRecommendations
 * pass only the article id as objectid. The call is synchronous HTTP and so must run off the UI
 * thread.
 */
package com.branetra.news.modules.article.plista;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

public class PlistaRestClient {

    private static final String API_URL = "https://farm.PLISTA.com/api";
    private static PlistaRestClient INSTANCE;
    private static Plista PLISTA;

    /**
     * Returns the shared interface that the constructor stored in PLISTA, not the PlistaRestClient
     * instance. Values read from the first context are kept for all later calls.
     */
    public static Plista getInstance(Context appContext) {
        if (INSTANCE == null) {
            synchronized (PlistaRestClient.class) {
                INSTANCE = new PlistaRestClient(appContext);
            }
        }
        return PLISTA;
    }

    private PlistaRestClient(Context appContext) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(API_URL)
                .setConverter(new GsonConverter(new Gson()))
                .setRequestInterceptor(initInterceptor(appContext))
                .build();

        PLISTA = restAdapter.create(Plista.class);
    }

    private static RequestInterceptor initInterceptor(Context context) {
        final String uniqueIdentifier = GlobalSettings.getInstance(context).getPlistaId();
        final String domainId         = context.getString(R.string.plistaDomainId);
        final String apiKey           = context.getString(R.string.plistaApiKey);
        final String articleCount     = context.getString(R.string.plistaArticleCount);
        final String adcount          = context.getString(R.string.plistaAdCount);

        // The header value is "Basic " followed by the Base64 of domainId:apiKey without line
        // breaks, computed once when the client is built.
        String userpass = domainId + ":" + apiKey;
        final String encoded = new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));

        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "Basic " + encoded);
                request.addHeader("Accept", "application/json");
                // The encoded variants insert values without escaping. count and adcount come from
                // the same resources that PlistaFragment uses for its size check and its ad limit.
                request.addEncodedPathParam("domainId", domainId);
                request.addEncodedQueryParam("clientid", uniqueIdentifier);
                request.addEncodedQueryParam("count", articleCount);
                request.addEncodedQueryParam("adcount", adcount);
            }
        };
    }

    public interface Plista {
        @GET("/recommendation/{domainId}/app/")
        List<PlistaRecommendation> listRecommendations(
                @Query("objectid") String articleNodeId);
    }
}
