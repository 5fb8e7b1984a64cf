/*
 * Shows the reporter form in a web view and links it to native code through a JavaScript interface
 * registered as Reporter. The page asks for a photo via openDialog. The camera or gallery result
 * arrives in onActivityResult, which stores the file path on CustomApplication and, once the
 * template has loaded, hands the path to the page through handleTemplateState. On submit the page
 * calls postData, which runs ReporterSender: it shows a loading overlay, uploads the text and an
 * optional image, and closes the activity on success. The path lives on the application object so
 * it outlasts this fragment while the camera runs.
 */
package com.branetra.news.modules.reporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Web fragment for the reader reporter form (reporter template). The page asks for a photo
 * through showDialog(); the photo taken or picked is kept in CustomApplication.currentPhotoPath
 * and handed to the page with addPhotoWithPath(path). postImageToServer() sends the message
 * through the newscloud mail API.
 */
public class ReporterFragment extends WebFragment implements ReporterWebInterface.Callback {

    private static final String TAG = "ReporterFragment";
    /**
     * Must match the authority of a FileProvider whose paths include the cache directory, because
     * createPhotoFile puts photos there and getUriForFile throws for files it cannot map.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.branetra.news.fileprovider";
    /**
     * These request codes tell the camera and gallery results apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    public static Fragment newInstance() {
        ReporterFragment f = new ReporterFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty, because nothing is passed in at creation.
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new form starts without a photo
        if (savedInstanceState == null) {
            CustomApplication.getInstance().currentPhotoPath = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        // initWebView must run before loadUrl so the Reporter interface already exists when the
        // page's script starts.
        initWebView();
        mWebView.loadUrl(getString(R.string.reporter_template));
        return rootView;
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // The page reaches this object as Reporter. WebView calls interface methods off the UI
        // thread, hence the runOnUiThread calls in openDialog and postData.
        mWebView.addJavascriptInterface(new ReporterWebInterface(getActivity(), this), "Reporter");
    }

    @Override
    public void setTemplateLoaded(boolean state) {
        // Stored for handleTemplateState, which calls into the page only while this flag is true.
        mTemplateLoaded = state;
    }

    /**
     * Hands the current photo to the page, once the template is ready.
     */
    @Override
    public void handleTemplateState() {
        String photoPath = CustomApplication.getInstance().currentPhotoPath;
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", photo: " + photoPath);
        // Both checks are needed: the page's function is only usable after the template is loaded,
        // and without a path there is nothing to add. onActivityResult calls this again once a
        // photo arrives.
        if (mTemplateLoaded && photoPath != null) {
            // The path is placed inside single quotes in the script. For example, a cache file
            // reporter_123.jpg gives addPhotoWithPath('<cache dir>/reporter_123.jpg').
            loadUrl("javascript:addPhotoWithPath('" + photoPath + "');");
        }
    }

    /**
     * Offers the camera or the gallery for the photo. Called from the page's script thread.
     */
    @Override
    public void openDialog() {
        // The page may call in after the fragment has been detached. In that case no dialog is
        // shown.
        if (getActivity() == null) return;
        // The dialog has to be built on the UI thread, not on the thread the page used to call in.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] choices = {"Foto aufnehmen", "Foto aus der Galerie"};
                new AlertDialog.Builder(getActivity())
                        .setTitle("Foto hinzuf\u00fcgen")
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the first choice, the camera. Any other index opens
                                // the gallery picker.
                                if (which == 0) {
                                    takePhoto();
                                } else {
                                    pickPhoto();
                                }
                            }
                        })
                        .setNegativeButton("Abbrechen", null)
                        .show();
            }
        });
    }

    private void takePhoto() {
        try {
            File photo = createPhotoFile();
            // Kept in the application, as the camera may outlive this activity
            CustomApplication.getInstance().currentPhotoPath = photo.getAbsolutePath();
            // The camera app gets a content URI from the FileProvider instead of a file path. The
            // write-permission flag lets it store the image at that URI.
            Uri uri = FileProvider.getUriForFile(getActivity(), FILE_PROVIDER_AUTHORITY, photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The result returns with REQUEST_CAMERA. By then the file at the stored path holds
            // the photo, so no copying is needed.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (IOException e) {
            Log.e(TAG, "Could not create the photo file", e);
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The URI of the picked image comes back as the result intent's data.
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CustomApplication app = CustomApplication.getInstance();
        // On cancel or failure, a camera request drops the path that takePhoto stored in advance,
        // since that file holds no photo. A cancelled gallery pick leaves any earlier photo in
        // place.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                app.currentPhotoPath = null;
            }
            return;
        }
        // For the camera, the path was set before launch, so only gallery results are copied.
        // copyPhoto returns null on error, and handleTemplateState then sends nothing to the page.
        if (requestCode == REQUEST_GALLERY) {
            app.currentPhotoPath = copyPhoto(data.getData());
        }
        handleTemplateState();
    }

    private File createPhotoFile() throws IOException {
        // Creates a uniquely named reporter_*.jpg file in the app's cache directory, and throws
        // IOException if the file cannot be made.
        return File.createTempFile("reporter_", ".jpg", getActivity().getCacheDir());
    }

    /**
     * Copies the picked image into a file of its own, as the mail API sends files.
     */
    private String copyPhoto(Uri uri) {
        try {
            File photo = createPhotoFile();
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(photo);
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // The copy's path replaces the content URI, so the sender can open it as a plain File.
            return photo.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not copy the picked photo", e);
            // A null result means no photo, as if none had been picked.
            return null;
        }
    }

    /**
     * Sends the form. Called from the page's script thread.
     */
    @Override
    public void postData(final String bodyText, final String imagePath, final String emailAddress, final String telNum) {
        // The page may call in after the fragment has been detached. In that case nothing is sent.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // AsyncTask must be created and executed on the UI thread, so the send is posted
                // there instead of being started from the page's thread.
                new ReporterSender(bodyText, imagePath, emailAddress, telNum).execute();
            }
        });
    }

    private class ReporterSender extends AsyncTask<Void, Void, Boolean> {
        /**
         * Copied from the page's call. The image path sent is the one the page passes, not read
         * from CustomApplication.
         */
        private final String mBody, mImagePath, mEmail, mTel;

        ReporterSender(String body, String imagePath, String email, String tel) {
            mBody = body;
            mImagePath = imagePath;
            mEmail = email;
            mTel = tel;
        }

        /**
         * Runs on the UI thread before the upload. It casts the host to DialogActionBarActivity to
         * show the overlay, so the host must be one.
         */
        @Override
        protected void onPreExecute() {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                NewsNC2RESTClient.News client = NewsNC2RESTClient.getInstance();
                String result;
                // An empty or null image path selects the text-only call. Otherwise the file is
                // attached with the type image/jpeg.
                if (TextUtils.isEmpty(mImagePath)) {
                    result = client.sendReporterMessage(new TypedString(mBody), new TypedString(mTel),
                            new TypedString(mEmail));
                } else {
                    result = client.sendReporterMessage(new TypedString(mBody), new TypedString(mTel),
                            new TypedString(mEmail), new TypedFile("image/jpeg", new File(mImagePath)));
                }
                Log.d(TAG, "reporter message sent: " + result);
                return true;
            } catch (RetrofitError e) {
                Log.e(TAG, "Sending the reporter message failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // If the activity is gone when the upload ends, no UI is touched.
            if (getActivity() == null) return;
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            if (sent) {
                // Success clears the stored photo so the next form starts without one, then closes
                // the activity.
                CustomApplication.getInstance().currentPhotoPath = null;
                Toast.makeText(getActivity(), "Vielen Dank! Ihre Nachricht wurde gesendet.", Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else {
                // On failure the activity stays open with the form still loaded.
                Toast.makeText(getActivity(), "Die Nachricht konnte nicht gesendet werden.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
