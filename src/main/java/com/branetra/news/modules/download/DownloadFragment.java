package com.branetra.news.modules.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends WebFragment {

    public static final int FRAGMENT_ID = -1;
    private static final String TAG = "DownloadFragment";


    private static int MAX_DOWNLOAD_FAILES = 30;

    private JobManager mJobManager;

    private AtomicInteger mCountOfRessortsToDownload = new AtomicInteger(0);
    private AtomicInteger mCurrentProgressOfRessorts = new AtomicInteger(0);
    private AtomicInteger mCountOfArticlesToDownload = new AtomicInteger(0);
    private AtomicInteger mCurrentProgressOfArticles = new AtomicInteger(0);
    private AtomicBoolean someDownloadsFailed = new AtomicBoolean(false);
    private int downloadsFailedCount = 0;
    Gson mGson;

    private List<String> mArticlesToDownload;
    private ProgressDialog mProgressDialog;


    public static final int LOAD_NO_IMAGES = 0;
    public static final int LOAD_IMAGES = 1;
    public static final int LOAD_IMAGES_IF_CHANGED = 2;
    private AtomicInteger mLoadImages = new AtomicInteger(LOAD_NO_IMAGES);
    private AtomicBoolean mRessortsDownloadStarted = new AtomicBoolean(false);
    private AtomicBoolean mArticleDownloadStarted = new AtomicBoolean(false);

    private String mRessortsToDownloadJson;

    ConnectivityManager conMgr;


    public static Fragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGson = new Gson();

        conMgr = (ConnectivityManager) getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);

        new FetchFlipRessorts().execute();

        EventBus.getDefault().register(this);
    }


    @Override
    public void handleTemplateState() {
        if (mTemplateLoaded && mActivityLoaded) {

            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
            } else {

                loadUrl("javascript:appendFromJson(" + toJsStringLiteral(mRessortsToDownloadJson) + ");");

                CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
            }
        }
    }


    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("'", "\\u0027")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);

        mWebView = (CustomWebView) view.findViewById(R.id.webview);
        mWebView.setYoutubeHackEnabled(false);

        initWebView();
        mWebView.loadUrl(getString(R.string.offline_template));

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }


    @Override
    protected void initWebView() {
        super.initWebView();
        mWebView.addJavascriptInterface(new DownloadWebInterface(getActivity(), templateCallback), "Download");
    }


    DownloadWebInterface.Callback templateCallback = new DownloadWebInterface.Callback() {

        @Override
        public void loadUrl(String url) {
            DownloadFragment.this.loadUrl(url);
        }


        @Override
        public void setTemplateLoaded(boolean state) {
            DownloadFragment.this.setTemplateLoaded(state);
        }


        @Override
        public void handleTemplateState() {
            DownloadFragment.this.handleTemplateState();
        }


        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }


        @Override
        public void startDownloadProgress(List<String> activeRessorts, int withPic) {

            mCurrentProgressOfRessorts.set(0);
            mCurrentProgressOfArticles.set(0);
            mCountOfRessortsToDownload.set(activeRessorts.size());
            mCountOfArticlesToDownload.set(0);
            mArticleDownloadStarted.set(false);
            mArticlesToDownload = new ArrayList<String>();
            mLoadImages.set(withPic);
            someDownloadsFailed.set(false);
            showProgressDialog();

            mRessortsDownloadStarted.set(true);


            for (String path : activeRessorts) {
                mJobManager.addJobInBackground(new RessortFetcherJob(path, Priority.MID, getActivity()));
            }
        }
    };


    private void showProgressDialog() {

        getActivity().runOnUiThread(new Runnable() {


            public void run() {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setTitle(R.string.progressDialogDownloadingTitle);
                mProgressDialog.setMessage(getString(R.string.progressDialogDownloadingMessageRessorts));
                mProgressDialog.setMax(mCountOfRessortsToDownload.get());

                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int which) {
                                cancelTasks();
                            }
                        });

                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


                    public void onCancel(DialogInterface dialogInterface) {
                        cancelTasks();
                    }
                });
                mProgressDialog.show();
            }
        });

    }


    private void cancelTasks() {

        // Jobs already running still report back: their results must not start the next stage.
        mRessortsDownloadStarted.set(false);
        mArticleDownloadStarted.set(false);
        try {
            mJobManager.clear();

        } catch (Exception e) {
            Log.w(TAG, "Error while canceling download tasks", e);
        }

    }


    public void onEventMainThread(final RessortFetcherJob.OnRessortFetchedEvent event) {
        if (event.getRessort() == null) {
            downloadsFailedCount++;
            if (downloadsFailedCount >= MAX_DOWNLOAD_FAILES) {
                someDownloadsFailed.set(true);
            }
            updateProgress();

        } else {

            List<String> articlesToDownload = new ArrayList<String>();

            for (Article a : event.getRessort().getArticles()) {

                if (!TextUtils.isEmpty(a.getArticleJsonURL()))
                    articlesToDownload.add(a.getArticleJsonURL());
            }

            mArticlesToDownload.addAll(articlesToDownload);

            mCountOfArticlesToDownload.set(mArticlesToDownload.size());

            if (mLoadImages.get() == LOAD_IMAGES) {
                fetchRessortImages(event.getRessort());
            } else {
                updateProgress();
            }

        }
    }


    private void fetchRessortImages(Ressort ressort) {

        if (getActivity() != null) {

            ArrayList<String> ressortImages = getAllRessortImages(ressort);

            SettingsService.startActionCacheImages(getActivity(), ressortImages, OnImageDownloadFinishedEvent.TYPE_RESSORT,
                    ressort.getRessortPath());
        }

    }


    public void onEventMainThread(final ArticleFetcherJob.OnArticleFetchedEvent event) {

        if (event.getId() == FRAGMENT_ID) {

            if (event.getArticle() == null) {


                NetworkInfo mobileInfo = conMgr.getNetworkInfo(0);
                NetworkInfo wifiInfo = conMgr.getNetworkInfo(1);
                if (mobileInfo == null || mobileInfo.getState() == NetworkInfo.State.DISCONNECTED)
                    someDownloadsFailed.set(true);
                else if (wifiInfo == null || wifiInfo.getState() == NetworkInfo.State.DISCONNECTED)
                    someDownloadsFailed.set(true);

                updateProgress();

            } else {
                Log.w(TAG, "Article downloaded: " + event.getArticle().getArticleJsonURL());

                if (mLoadImages.get() == LOAD_IMAGES) {

                    fetchArticleImages(event.getArticle());
                } else {
                    updateProgress();
                }

            }

        }
    }


    public void onEventMainThread(OnImageDownloadFinishedEvent event) {
        updateProgress();
    }


    private void updateProgress() {

        if (mRessortsDownloadStarted.get()) {
            mProgressDialog.incrementProgressBy(1);
            mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d",
                    mCurrentProgressOfRessorts.incrementAndGet(), mCountOfRessortsToDownload.get()));

            if (mCurrentProgressOfRessorts.get() == mCountOfRessortsToDownload.get()) {
                mRessortsDownloadStarted.set(false);
                if (mCountOfArticlesToDownload.get() == 0) {    // kein gültiger Download/kein Internet
                    mProgressDialog.dismiss();
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info,
                            R.string.downloadsNotSuccessful);
                } else {
                    startArticlesDownload();
                }
            }

        } else if (mArticleDownloadStarted.get()) {
            if (mCurrentProgressOfArticles.incrementAndGet() == mCountOfArticlesToDownload.get()) {
                mProgressDialog.dismiss();
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info,
                        (!someDownloadsFailed.get()) ? R.string.downloadsSuccessful : R.string.downloadsNotSuccessful);
                mJobManager.clear();
                mArticleDownloadStarted.set(false);
            } else {


                mProgressDialog.incrementProgressBy(1);
                mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d", mCurrentProgressOfArticles.get(),
                        mCountOfArticlesToDownload.get()));
            }
        }
    }


    public void startArticlesDownload() {
        getActivity().runOnUiThread(new Runnable() {


            public void run() {
                mProgressDialog.setMax(mCountOfArticlesToDownload.get());
                mProgressDialog.setProgress(0);
                mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d", 0, mCountOfArticlesToDownload.get()));
                mProgressDialog.setMessage(getString(R.string.progressDialogDownloadingMessageArticles));
                mProgressDialog.setMax(mCountOfArticlesToDownload.get());

                for (String path : mArticlesToDownload) {
                    mJobManager.addJobInBackground(new ArticleFetcherJob(path, Priority.MID, FRAGMENT_ID, getActivity()));
                }

                mArticleDownloadStarted = new AtomicBoolean(true);
            }
        });

    }


    private void fetchArticleImages(Article article) {

        if (getActivity() != null) {

            ArrayList<String> articleImages = getAllArticlesImages(article);

            SettingsService.startActionCacheImages(getActivity(), articleImages, OnImageDownloadFinishedEvent.TYPE_ARTICLE,
                    article.getArticleNodeId());
        }
    }


    private ArrayList<String> getAllRessortImages(Ressort ressort) {

        ArrayList<String> result = new ArrayList<String>();

        result.add(ressort.getRessortImage());

        List<Article> articles = ressort.getArticles();

        for (Article article : articles) {

            result.add(article.getImageURL());

            result.add(article.getFlipImageURL());
        }

        return result;
    }


    private ArrayList<String> getAllArticlesImages(Article article) {
        ArrayList<String> result = new ArrayList<String>();

        // load leading image if present
        Image leadingImg = article.getLeadingImage();
        if (leadingImg != null) {

            // alias source for thumbnail
            result.add(leadingImg.getAliasSource());

            // large image for fullscreen
            result.add(leadingImg.getLargeImageUrl());
        }

        result.add(article.getArticleImage());
        result.add(article.getFlipImageURL());


        if (article.hasGalleries()) {

            // only the first gallery is cached
            Gallery gallery = article.getGalleries().get(0);

            for (Image img : gallery.getImages()) {

                // alias source for thumbnail
                result.add(img.getAliasSource());

                // large image for fullscreen
                result.add(img.getLargeImageUrl());
            }
        }

        return result;
    }


    class FetchFlipRessorts extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {

            try {
                List<Ressort> ressorts = NewsCloudRESTClient.getInstance().getAvailableCategories();

                JSONObject ressortRootObject = new JSONObject();
                JSONArray jsonArrayRessorts = new JSONArray();

                for (Ressort ressort : ressorts) {
                    if (ressort.getOfflineAvaliable()) {
                        JSONObject actualRessort = new JSONObject();

                        actualRessort.put("id", ressort.getPosition());
                        actualRessort.put("url", ressort.getRessortPath());
                        actualRessort.put("title", ressort.getRessortTitle());
                        jsonArrayRessorts.put(actualRessort);
                    }
                }
                ressortRootObject.put("ressorts", jsonArrayRessorts);

                return ressortRootObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            mRessortsToDownloadJson = response;
            mActivityLoaded = true;
            mJobManager = CustomApplication.getInstance().getJobManager();
            handleTemplateState();
        }
    }
}
