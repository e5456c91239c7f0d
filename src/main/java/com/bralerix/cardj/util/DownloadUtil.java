/*
 * download spawns a new thread per call that opens the URL, checks for HTTP 200, makes the target
 * folder if needed and streams the body into saveDir/fileName in 8 KB pieces. Every listener
 * callback runs on that worker thread, so UI work in them must be posted to the main thread. Any
 * failure deletes the file and goes to onDownloadFailed; success gives the written file.
 */
package com.bralerix.cardj.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a folder on a thread of its own, reporting progress in percent.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    public static synchronized DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(final String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(saveDir, fileName);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any final status other than 200 fails the download.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                        }
                        File dir = new File(saveDir);
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            throw new IOException("cannot create " + dir);
                        }
                        // -1 when the server sends no length.
                        long total = connection.getContentLengthLong();
                        long done = 0;
                        byte[] buffer = new byte[8192];
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = new FileOutputStream(file)) {
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                                done += n;
                                // Percent of the known length, e.g. 50,000 of 200,000 bytes gives
                                // 25; with no length it stays 0. Called once per read, so the same
                                // percent may repeat.
                                listener.onDownloading(total > 0 ? (int) (done * 100 / total) : 0);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Removes whatever part was written, or an older file of the same name if the
                    // failure came before writing.
                    file.delete();
                    listener.onDownloadFailed(e);
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        }).start();
    }
}
