/*
 * Handles a WebView's navigation, load-finish and error callbacks on behalf of a
 * DialogActionBarActivity. shouldOverrideUrlLoading routes each URL by its prefix. The app's
 * newscopenewsapp scheme posts a tracking-toggle event on the EventBus, and http or https links go
 * to an external viewer. Mailto links become an email intent from createEmailIntent whose subject
 * names the app and its version. Any other URL, and any mailto that fails, is left to the base
 * WebViewClient.
 */
package com.branetra.news.utils.network;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "CustomWebViewClient";
    private DialogActionBarActivity mActivity;

    public CustomWebViewClient(DialogActionBarActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        CustomApplication app = ((CustomApplication) mActivity.getApplication());

        // A toast appears only when a video view is open and the error text mentions brightcove;
        // every other load error is ignored without feedback.
        if (app.isVideoViewOpenNow.get() && description.contains("brightcove")) {
            Toast.makeText(mActivity, R.string.webview_error_video, Toast
              .LENGTH_SHORT).show();
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "page loading loading status: 'loaded'");

    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the URL was handled here; only the fallback paths
        // replace it with the base class's answer.
        boolean result = true;
       if (!url.contains("Utils.log")) {
           Log.d(TAG, "shouldOverrideUrlLoading() controlling new url: " + url);
       }


        // Custom-scheme URLs stay handled (result true) even when they carry no recognised
        // command, so the WebView never tries to load them itself.
        if (url.startsWith("newscopenewsapp")) {
           //toggle tracking eventbus notifier
           if (url.contains("TrackCommand.toggleTracking")) {
               //send a toggle track dialog event
               EventBus.getDefault().post(new OnToggleTrackingDialogEvent());
           }
       } else if (url.startsWith("http://") || url.startsWith("https://")) {
           // If no app can view the link, the failure is only logged and the URL still counts as
           // handled.
           Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
           try {
               mActivity.startActivity(urlIntent);
           } catch (ActivityNotFoundException e) {
               Log.w(TAG, "Error while opening " + url, e);
           }
       }


        else {
            // Reached only when the command appears in a URL that does not start with the custom
            // scheme; the dialog is then shown directly rather than through the EventBus.
            if (url.contains("newscopenewsapp://TrackCommand.toggleTracking")) {
                mActivity.createSimpleTrackingDialog();
            } else if (MailTo.isMailTo(url)) {
                try {
                    Intent mailIntent = createEmailIntent(Uri.parse(url));
                    // The subject becomes the app name, then " (Android App Version ", the
                    // versionName and ")", followed by a space and the mailto's own subject when
                    // that is non-empty.
                    StringBuilder subjectBuilder = new StringBuilder();
                    subjectBuilder.append(mActivity.getString(R.string.app_name));
                    subjectBuilder.append(" (Android App Version ");
                    subjectBuilder.append(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName);
                    subjectBuilder.append(")");
                    String extraSubject = mailIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                    if (extraSubject != null) {
                        if (!TextUtils.isEmpty(extraSubject)) {
                            subjectBuilder.append(" ");
                            subjectBuilder.append(extraSubject);
                        }
                    }
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString());
                    mActivity.startActivity(mailIntent);
                } catch (Exception e) {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
        }

        return result;
    }

    // If no app handles SENDTO for the mailto uri, fall back to a chooser
    // for a plain SEND intent filled from the parsed mailto fields.
    public Intent createEmailIntent(Uri uri) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(uri);
        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(emailIntent, 0);

        if (resInfo.isEmpty()) {
            emailIntent = new Intent(Intent.ACTION_SEND);
            // MailTo.parse splits the URI into recipient, subject and body for the SEND extras;
            // the recipient is wrapped in a one-element array because EXTRA_EMAIL takes a String
            // array.
            MailTo mTo = MailTo.parse(uri.toString());
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo.getTo()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mTo.getSubject());
            emailIntent.putExtra(Intent.EXTRA_TEXT, mTo.getBody());
            emailIntent = Intent.createChooser(emailIntent, "E-Mail");
        }

        return emailIntent;
    }

    private void startVideo(String videoID) {
        // Builds a vnd.youtube: URI from the id and starts it in a new task; the handler lookup
        // only decides whether a warning is logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent,
          PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            Log.w(TAG, "Player not supported");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }


}
