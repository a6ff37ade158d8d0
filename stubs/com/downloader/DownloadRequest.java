// Working replacement for PRDownloader: downloads one URL into dirPath/fileName on its own thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import com.downloader.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest implements Runnable {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private String userAgent;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        // Each request gets its own new thread with no queue, whereas the library runs downloads
        // through its own executor.
        new Thread(this).start();
        return Utils.getUniqueId(url, dirPath, fileName);
    }

    @Override
    public void run() {
        if (onStartOrResumeListener != null)
            mainThread.post(onStartOrResumeListener::onStartOrResume);
        File temp = new File(dirPath, fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            URL location = new URL(url);
            int code;
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) location.openConnection();
                connection.setConnectTimeout(PRDownloader.config.connectTimeout);
                connection.setReadTimeout(PRDownloader.config.readTimeout);
                if (userAgent != null)
                    connection.setRequestProperty("User-Agent", userAgent);
                code = connection.getResponseCode();
                String redirect = connection.getHeaderField("Location");
                if (code / 100 != 3 || redirect == null || redirects == 5)
                    break;
                connection.disconnect();
                location = new URL(location, redirect);
            }
            if (code >= 400) {
                Error error = new Error(null, "HTTP " + code + " " + connection.getResponseMessage());
                mainThread.post(() -> onDownloadListener.onError(error));
                return;
            }
            long total = connection.getContentLength();
            long current = 0;
            // The temp file is always written from byte zero. The library can resume a partial
            // temp file with a range request, which this stub never sends.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    current += read;
                    Progress progress = new Progress(current, total);
                    if (onProgressListener != null)
                        mainThread.post(() -> onProgressListener.onProgress(progress));
                }
            }
            if (!temp.renameTo(new File(dirPath, fileName)))
                throw new IOException("Could not rename " + temp);
            mainThread.post(onDownloadListener::onDownloadComplete);
        } catch (IOException e) {
            temp.delete();
            mainThread.post(() -> onDownloadListener.onError(new Error(e, null)));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
