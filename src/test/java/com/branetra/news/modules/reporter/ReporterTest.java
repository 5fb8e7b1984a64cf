/*
 * Drives the reader-reporter screen end to end under Robolectric with a paused main looper. The
 * test opens ReporterActivity, takes the JavaScript interface its WebView registers as "Reporter"
 * and calls its methods directly, as the page would. A gallery pick is simulated by copying a
 * picture file into a temp file and returning its file URI as the activity result. The test then
 * checks that the page is handed a photo path, that sending finishes the activity with a thank-you
 * toast, and that ReporterMail recorded exactly one new message with the text, contact fields and
 * photo bytes.
 */
package com.branetra.news.modules.reporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.ReporterMail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader reporter: the form page, a photo picked from the gallery and handed to the page,
 * the message sent through the newscloud mail API, where the stand-in keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReporterTest {

    /**
     * The Robolectric application, used to build intents; set fresh before each test.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Screens.fresh() runs before the application is read, so every test starts from the state
        // it sets up.
        Screens.fresh();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void messageWithPhotoIsSentToTheNewsroom() throws Exception {
        // as the drawer's reporter row starts it
        ReporterActivity activity = Screens.start(new Intent(mApp, ReporterActivity.class));
        // The title comes from the action bar, so the activity must already be created and its
        // support action bar set.
        assertEquals("Leserreporter", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The form is a bundled asset page, so no network is needed to load it.
        assertEquals("file:///android_asset/reporter.html", shadowOf(webView).getLastLoadedUrl());
        // The page reaches the activity only through this interface object, so calling it here
        // stands in for JavaScript calls from reporter.html.
        ReporterWebInterface page = (ReporterWebInterface) shadowOf(webView).getJavascriptInterface("Reporter");
        // Signals that the page has loaded; the photo and send calls below assume this step came
        // first.
        page.templateReadyToLoadJSON();

        // the page asks for a photo; the reader picks one from the gallery
        page.showDialog();
        // showDialog builds an AlertDialog; Robolectric keeps a reference to the latest one shown.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 is the second entry of the choice list; the next assertion shows that it
        // starts a gallery pick (ACTION_GET_CONTENT).
        shadowOf(choice).clickOnItem(1);
        // The pick is started for a result, so it is read from the started-for-result queue rather
        // than the plain started-activity queue.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A temp file gives the result a file URI, so the activity can read the photo without a
        // content provider.
        File picked = File.createTempFile("hafen", ".png");
        byte[] photo = Files.readAllBytes(new File(
                "stubs/content/s3-eu-west-1.amazonaws.com/oz-live-eu/images/panorama/hafen.png").toPath());
        Files.write(picked.toPath(), photo);
        // Delivers RESULT_OK with the file URI as data, which is how a gallery app returns its
        // pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The activity answers the pick by evaluating addPhotoWithPath('<path>'); in the page; the
        // group captures the path between the quotes, for example /tmp/x.jpg from
        // addPhotoWithPath('/tmp/x.jpg');.
        Matcher added = Pattern.compile("addPhotoWithPath\\('(.+)'\\);").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        // The evaluated script is the failure message, so a mismatch shows what was actually sent
        // to the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), added.matches());

        // Messages are counted before sending, so the check below holds however many messages are
        // already stored.
        int before = ReporterMail.messages().size();
        // The path handed to the page is passed back unchanged, as the page would post it with the
        // form fields.
        page.postImageToServer("Am Hafen ist ein Baum umgestürzt.", added.group(1), "leser@example.org", "0421 123456");
        // Sending runs off the test thread; the activity finishing is taken as the sign that it
        // completed, with a 30 second limit.
        assertTrue(AppProcess.runUntil(() -> activity.isFinishing(), 30000));
        assertEquals("Vielen Dank! Ihre Nachricht wurde gesendet.", ShadowToast.getTextOfLatestToast());
        List<ReporterMail.Message> messages = ReporterMail.messages();
        assertEquals(before + 1, messages.size());
        // The newest message is the last one in the list.
        ReporterMail.Message message = messages.get(messages.size() - 1);
        assertEquals("Am Hafen ist ein Baum umgestürzt.", message.body);
        assertEquals("leser@example.org", message.email);
        assertEquals("0421 123456", message.telefon);
        // Compares bytes, so the photo must arrive unchanged, not re-encoded or resized.
        assertArrayEquals(photo, message.file);
    }
}
