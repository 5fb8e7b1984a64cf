/*
 * Full-screen WebView that loads a URL passed in its starting intent; show builds that intent, and
 * onCreate reads it back and loads the page.
 */
package com.branetra.epaper.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.branetra.news.R;

/**
 * Helper activity that displays a webpage.
 * <p/>
 * IntentExtra: BroadcastPrefix + "URL" -> URL-String
 */
public class GenericWebView extends Activity {
    /**
     * The key is stored and read with the broadcast_prefix string resource in front of it.
     */
    public static final String INTENT_EXTRAS_KEY_URL = "URL";

    static void show(Context context, String url) {
        Intent intent = new Intent(context, GenericWebView.class);
        intent.putExtra(context.getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_webview);

        Bundle extras = getIntent().getExtras();
        // When the activity is started without extras, nothing is loaded and the WebView stays
        // blank.
        if (extras != null) {
            String url = extras.getString(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_KEY_URL);

            WebView webView = (WebView) findViewById(R.id.webview);
            webView.loadUrl(url);
        }
    }
}
