package com.branetra.news.modules.weather;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The weather screen (M13): its page, which loads the forecast itself, and the bridge it reports to. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WeatherTest {

    @Test
    public void weatherPageLoadsTheForecastAndReportsBack() throws Exception {
        Screens.fresh();
        WeatherActivity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeatherActivity.class));
        assertEquals("Wetter", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        String template = activity.getString(R.string.weather_template);
        assertEquals(template, shadowOf(webView).getLastLoadedUrl());

        // the forecast the page fetches is served
        Matcher source = Pattern.compile("var FORECAST = \"(http[^\"]+)\"").matcher(new String(Files.readAllBytes(
                Paths.get("src/main/assets", template.substring("file:///android_asset/".length()))), "UTF-8"));
        assertTrue(source.find());
        HttpURLConnection forecast = (HttpURLConnection) new URL(source.group(1)).openConnection();
        assertEquals(200, forecast.getResponseCode());
        assertTrue(new Scanner(forecast.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"tage\""));

        WeatherWebInterface bridge = (WeatherWebInterface) shadowOf(webView).getJavascriptInterface("Weather");
        bridge.templateReadyToLoadJSON();
        bridge.complete();
        assertTrue(((CustomApplication) activity.getApplication()).startTemplateLoadingComplete.get());
    }
}
