/*
 * Downloads one image URL on a new thread into a fresh, uniquely named temporary file in the cache
 * directory. It then reports on the activity's main thread with the URL and either the file's path
 * or failure code 1. The file is left in place on success; removing it is up to whoever receives
 * the path.
 */
package com.veldanix.promotion;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread into a new temporary file in the app's cache dir, and
 * reports on the main thread.
 */
public class PhotoLoader {

    Activity activity;
    String url;
    Listener listener;

    public PhotoLoader(Activity activity, String url, Listener listener)
    {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
    }

    public void load()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = File.createTempFile("promotion", ".img", activity.getCacheDir());
                    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // read may return fewer bytes than the buffer holds, so only n bytes are
                        // written; -1 marks the end of the stream.
                        for (int n; (n = in.read(buffer)) != -1; )
                            out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // file is still null when creating the temporary file itself failed; otherwise
                    // the partial download is removed.
                    if (file != null)
                        file.delete();
                    // Clearing file makes the null path below report the failure.
                    file = null;
                }
                final String tmpPath = file == null ? null : file.getPath();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tmpPath != null)
                            listener.onPhotoLoaded(url, tmpPath);
                        else
                            listener.onPhotoFailedToLoad(url, 1);
                    }
                });
            }
        }).start();
    }

    public interface Listener
    {
        void onPhotoLoaded(String photoUrl, String tmpPath);
        void onPhotoFailedToLoad(String photoUrl, int errorCode);
    }
}
