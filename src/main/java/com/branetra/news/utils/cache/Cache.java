/*
 * Stores content as files named by the MD5 of a source URL plus ".cache", and records each
 * URL-to-path pair in CachePreferences so later lookups can find the file. One instance, built
 * from the application context, picks a starting cache directory. The writeToCache overloads then
 * put files in the external files directory when storage is mounted, or in internal files
 * otherwise, and reassign the shared directory field as they go. Reads go through
 * getFileFromCache, which asks an optional Finder first and otherwise uses the recorded path.
 * Helpers report file age and format timestamps.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.branetra.news.model.PlainJsonObject;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Cache {
    private static final String TAG = "Cache";

    /**
     * Set by the constructor, then replaced by getExternalFilesDir(null) on any write made while
     * external storage is writable, so getCacheDir can return a different directory after the
     * first write.
     */
    File mCacheDirectory;
    private Context mContext;
    private static Cache INSTANCE;

    private DateTimeFormatter mDateFormat;
    /**
     * Null by default; once set, it replaces the preferences lookup in getFileFromCache entirely.
     */
    private Finder mFinder = null;
    /**
     * Tries <external root>/Android/data/<package>/cache first and falls back to
     * context.getCacheDir() when storage is not mounted, the root is null, or mkdirs fails.
     */
    private Cache(Context context) {
        this.mContext = context;
        // Produces a local date and time with a literal 'T' separator, followed by a short zone
        // name; used only by toHTTPDateFormat.
        mDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss z");

        // If external storage is mounted, create the managed cache directory in the correct place
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalRoot = Environment.getExternalStorageDirectory();
            File appCacheDirectory = null;

            if (externalRoot != null) {
                appCacheDirectory = new File(
                        externalRoot.getAbsolutePath() + File.separator + "Android" + File.separator + "data" +
                                File.separator + context.getPackageName()
                );
            }

            if (appCacheDirectory != null) {

                mCacheDirectory =
                        new File(appCacheDirectory.getAbsolutePath() + File.separator + "cache");

                // Starts true so that an already existing directory counts as usable; only a
                // failed mkdirs clears it.
                boolean dirsOK = true;

                if (!mCacheDirectory.exists()) {
                    dirsOK = mCacheDirectory.mkdirs();
                }

                if (!dirsOK) {
                    mCacheDirectory = null;
                }
            }
        }

        // If, for whatever reason, the attempt at the external directory split above comes back empty, get the app cache
        // directory from the Android API.
        if (mCacheDirectory == null) {
            mCacheDirectory = context.getCacheDir();
        }
    }

    /**
     * Double-checked locking creates one instance. It keeps the application context rather than
     * the caller's, so the singleton does not hold an Activity alive. The context passed on later
     * calls is ignored.
     */
    public static Cache getInstance(Context context) {
        if(INSTANCE == null) {
            synchronized (Cache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Cache(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public File getCacheDir() {
        return mCacheDirectory;
    }

    /**
     * Copies the stream in 8024-byte chunks and returns the file's absolute path, or null on any
     * failure. The caller's stream is closed only when closeStream is true; the output file is
     * always closed.
     */
    public String writeToCache(InputStream data, String completeCloudUrl, boolean closeStream) {
        final int BUFF_SIZE = 8024;
        String filePath = null;
        int n = 0;

        byte[] buff = new byte[BUFF_SIZE];

        // The same URL always hashes to the same name, so caching a URL again overwrites its
        // earlier copy instead of adding a second file.
        String fileName = MiscUtils.md5(completeCloudUrl) + ".cache";
        File newFile = preconfigureCache(fileName);

        BufferedOutputStream fos = null;

        try {
            fos = new BufferedOutputStream(new FileOutputStream(newFile));

            // read returns -1 at end of stream, so the loop stops only there; a zero-length read
            // just writes nothing and continues.
            while ((n = data.read(buff, 0, buff.length)) >= 0) {
                fos.write(buff, 0, n);
            }
            // The URL is recorded as downloaded only after the whole stream has been copied. A
            // read error skips this, leaves the path null and deletes the partial file.
            CachePreferences.getInstance(mContext).markAsDownloaded(completeCloudUrl, newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            newFile.delete();
        } finally {
            if (closeStream && data != null) {
                try {
                    data.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error while closing input");
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error while closing fos");
                }
            }
        }
        return filePath;
    }

    /**
     * Writes the text through an OutputStreamWriter using the platform default charset. On failure
     * it returns an empty string, not null as the stream overload does, so callers must check for
     * both.
     */
    public String writeToCache(String completeCloudUrl, String serializedJsonData) {
        String fileName = MiscUtils.md5(completeCloudUrl) + ".cache";
        OutputStream fos = null;
        Writer writer=null;
        String filePath = null;

        File newFile = preconfigureCache (fileName);

        try {
            fos = new BufferedOutputStream(new FileOutputStream(newFile));
            writer = new OutputStreamWriter(fos);
            writer.write(serializedJsonData);
            CachePreferences.getInstance(mContext)
                    .markAsDownloaded(completeCloudUrl, newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Error while writing"+completeCloudUrl+" to cache", e);
            filePath = "";
        } finally {
            try {
                if(writer!=null) {
                    // Closing the writer also closes the underlying stream; the later close of fos
                    // then acts on an already closed stream.
                    writer.close();
                }
                if(fos!=null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while closing "+fileName+" in cache", e);
            }
        }
        return filePath;
    }

    /**
     * Hands serialization to object.toJson, which writes straight to the buffered file stream.
     * Like the string overload, it returns an empty string on failure.
     */
    public String writeToCache(String completeCloudUrl, PlainJsonObject object) {
        String fileName = MiscUtils.md5(completeCloudUrl) + ".cache";
        OutputStream fos = null;
        String filePath = null;

        File newFile = preconfigureCache (fileName);

        try {
            fos = new BufferedOutputStream(new FileOutputStream(newFile));
            object.toJson(fos);
            CachePreferences.getInstance(mContext)
                    .markAsDownloaded(completeCloudUrl, newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Error while writing"+completeCloudUrl+" to cache", e);
            filePath = "";
        }

        return filePath;
    }

    /**
     * Picks the directory the same way the other writers do and returns a File that is not yet
     * created; the caller opens it for writing.
     */
    private File preconfigureCache(String fileName) {
        File newFile;
        if(isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            newFile = new File(mCacheDirectory, fileName);
        } else {
            newFile = new File(mContext.getFilesDir(),fileName);
        }
        // An existing file is deleted so the new content starts empty. The parent is created only
        // when the file is absent, because an existing file implies its directory already exists.
        if(newFile.exists()) {
            newFile.delete();
        }  else {
            File dir = newFile.getParentFile();
            if(dir!=null) {
                dir.mkdirs();
            }
        }
        return newFile;
    }

    /**
     * Downloads the URL itself over HttpURLConnection and returns the path, or null on failure.
     * For an error status, getInputStream throws, so control reaches the catch block with nothing
     * marked as downloaded. FileOutputStream truncates any earlier file, so no prior delete is
     * needed.
     */
    public String writeToCache(String completeCloudUrl) {
        String filePath;
        HttpURLConnection connection = null;
        InputStream is = null;
        int n = 0;
        String fileName = MiscUtils.md5(completeCloudUrl) + ".cache";
        File newFile;
        if(isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            newFile = new File(mCacheDirectory, fileName);
        } else {
            newFile = new File(mContext.getFilesDir(),fileName);
        }
        final int BUFF_SIZE = 8024;
        byte[] buff = new byte[BUFF_SIZE];
        BufferedOutputStream fos = null;

        try {
            URL url = new URL(completeCloudUrl);
            connection = (HttpURLConnection) url.openConnection();
            is = connection.getInputStream();
            fos = new BufferedOutputStream(new FileOutputStream(newFile));
            while ((n = is.read(buff, 0, buff.length)) >= 0) {
                fos.write(buff, 0, n);
            }
            CachePreferences.getInstance(mContext)
                    .markAsDownloaded(completeCloudUrl, newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // A file opened for writing is deleted, so no partial copy stays at its path.
            if (fos != null) newFile.delete();
            filePath = null;
        } finally {
            if (connection != null) {
                // Closes the error stream before disconnecting, so both streams of the connection
                // are released even when the request failed.
                InputStream err = connection.getErrorStream();
                if (err != null) {
                    try {
                        err.close();
                    } catch (IOException e) {

                    }
                }
                connection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error while closing input");
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error while closing fos");
                }
            }
        }
        return filePath;
    }


    /**
     * Writes the whole array in one call and flushes before marking, so the bytes are in the file
     * stream before the URL is recorded. Returns an empty string on failure.
     */
    public String writeToCache(String completeCloudUrl, byte[] data) {
        String fileName = MiscUtils.md5(completeCloudUrl) + ".cache";
        File newFile;
        String filePath;

        if(isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            newFile = new File(mCacheDirectory, fileName);
        } else {
            newFile = new File(mContext.getFilesDir(), fileName);
        }
        if(newFile.exists()) {
            newFile.delete();
        }  else {
            newFile.getParentFile().mkdirs();
        }

        OutputStream fos = null;

        try {
            fos = new BufferedOutputStream(new FileOutputStream(newFile));
            fos.write(data);
            fos.flush();
            CachePreferences.getInstance(mContext).markAsDownloaded(completeCloudUrl, newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Error while writing"+completeCloudUrl+" to cache", e);
            filePath = "";
        } finally {
            try {
                if(fos!=null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while closing "+fileName+ " in cache", e);
            }
        }
        return filePath;
    }

    /**
     * Saves the bitmap as a JPEG at quality 100, so any alpha channel is lost. Returns an empty
     * string on failure. The file is written under the URL's hash whatever its format.
     */
    public String writeToCache(Bitmap bitmap, String url) {
        String fileName = MiscUtils.md5(url) + ".cache";
        File newFile;
        String filePath = null;

        if(isExternalStorageWritable() == true) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            newFile = new File(mCacheDirectory, fileName);
        } else {
            newFile = new File(mContext.getFilesDir(),fileName);
        }
        FileOutputStream fos = null;

        try {
            if(newFile.exists()) {
                newFile.delete();
            }  else {
                newFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(newFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            // Closing bos also closes fos; the finally block closes fos again, which has no
            // further effect on an already closed stream.
            bos.close();
            CachePreferences.getInstance(mContext).markAsDownloaded(url,
                    newFile.getAbsolutePath());
            filePath = newFile.getAbsolutePath();
        } catch (Exception ioe) {
            Log.w("TAG", "Error saving image file: " + ioe.getMessage());
            filePath = "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException io) {
                    Log.e("Cache", "io closing error!", io);
                }
            }
        }

        return filePath;
    }

    /**
     * Returns null when no path is recorded (null or empty) and otherwise a File that may no
     * longer exist on disk. Callers that need the file must check exists().
     */
    public File getFileFromCache(String completeCloudUrl) {
        File file;
        if(mFinder!=null) {
            file = mFinder.getFileByUri(completeCloudUrl);
        } else {
            String path = CachePreferences.getInstance(mContext).getLocalPath(completeCloudUrl);
            file = TextUtils.isEmpty(path)?null:new File(path);
        }
        return file;
    }

    /**
     * Reads the file line by line, and readLine drops line terminators, so "a\nb" comes back as
     * "ab". Returns null when no file is recorded, when it is missing (FileNotFoundException is an
     * IOException), or on any read error.
     */
    public String readData(String completeCloudUrl) {
        StringBuilder builder = null;
        File file = getFileFromCache(completeCloudUrl);
        String data = null;
        if(file == null) {
            return data;
        }
        BufferedReader reader = null;
        try {
            InputStream is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));
            builder = new StringBuilder();
            String line;
            while((line=reader.readLine())!=null) {
                builder.append(line);
            }
            data = builder.toString();
        } catch (IOException io) {
            Log.w(TAG, "Error while reading file"+file.getAbsolutePath());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error while closing reader of " + file.getAbsolutePath(), e);
                }
            }
        }
        return data;
    }


    /**
     * Returns the file's modification time in milliseconds since the epoch, or -1 when no file is
     * recorded or it no longer exists.
     */
    public long getLastModified(String completeCloudUrl) {
        long lastModified = -1;
        File file = getFileFromCache(completeCloudUrl);

        if(file!=null && file.exists()) {
            lastModified = file.lastModified();
        }

        return lastModified;
    }

    public boolean lastModificationWithinMinutes(int minutes, long lastModification) {
        // Adds one extra minute. For example, with minutes = 5 and a modification at time T, the
        // result stays true until T plus 6 minutes. A lastModification of -1 from getLastModified
        // is treated as a moment near the epoch, so the result is false.
        return new DateTime(lastModification).plusMinutes(minutes+1).isAfterNow();
    }

    public String  toHTTPDateFormat(long time) {
        // The milliseconds are converted to the device's default zone before formatting, so the
        // same instant prints differently on devices set to different zones.
        DateTime dateTime = new DateTime(time);
        dateTime = dateTime.withZone(DateTimeZone.getDefault());
        return dateTime.toString(mDateFormat);
    }

    /**
     * Only a full read-write mount counts; a read-only mount makes the writers fall back to
     * internal storage.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public void setFinder(Finder finder) {
        mFinder = finder;
    }

    /**
     * A lookup hook that lets a caller map a URL to a file without going through CachePreferences.
     */
    public interface Finder {
        public File getFileByUri(String cloudUri);
    }
}
