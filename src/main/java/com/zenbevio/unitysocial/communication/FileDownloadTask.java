/*
 * Downloads a URL into a file on an AsyncTask background thread, streaming the body in 16 KB
 * chunks. doInBackground ignores its parameters and returns download()'s Boolean. The task's
 * result is therefore false on any non-200 status, including redirects, and on any I/O error, and
 * each failure is logged.
 */
package com.zenbevio.unitysocial.communication;

import android.os.AsyncTask;

import com.zenbevio.unitysocial.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file; the result is true when the server answered HTTP 200 and the file was written.
 */
public class FileDownloadTask extends AsyncTask {
    private final URL url;
    private final File file;

    public FileDownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return download();
    }

    protected Boolean download(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.error("Downloading %s failed with HTTP status %d", url, status);
                return false;
            }

            in = connection.getInputStream();
            // The file is opened only after a 200 status, so an error response leaves any existing
            // file untouched.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytes);
            }
            // Closed here, and not only in finally, so that a failure while writing out the last
            // bytes is caught below and reported as false instead of true.
            out.close();
            return true;
        } catch (IOException e) {
            Logger.error("Downloading %s failed: %s", url, e.getMessage());
            return false;
        } finally {
            // Runs on every path. Closing the output a second time after the explicit close is
            // harmless, and close errors are swallowed so they cannot replace the returned result.
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
