/*
 * Base for background tasks that send a GET to a URL, optionally with extra headers, and parse the
 * body as a JSON object. A subclass supplies doInBackground and calls fetch() there. fetch()
 * returns null, after logging, for a non-200 status, an I/O error, or a body that is not a JSON
 * object, so null is the only failure signal.
 */
package com.zenbevio.unitysocial.communication;

import android.os.AsyncTask;

import com.zenbevio.unitysocial.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object with a GET request; subclasses run {@link #fetch} in the background.
 */
public abstract class JsonFetchTask extends AsyncTask {
    private final URL url;
    private final Map<String, String> headers;

    public JsonFetchTask(URL url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    /**
     * Returns the parsed body on HTTP 200, otherwise null.
     */
    protected JSONObject fetch(Void... params) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Headers may be null, meaning none; each entry replaces any earlier value set for the
            // same header name.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.error("Fetching %s failed with HTTP status %d", url, status);
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', which normalizes line endings without changing how
                // the JSON parses; an empty body fails to parse and yields null.
                body.append(line).append('\n');
            }
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            Logger.error("Fetching %s failed: %s", url, e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
