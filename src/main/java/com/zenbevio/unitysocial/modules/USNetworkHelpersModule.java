/*
 * Downloads a remote file with HTTP GET into a temporary file while computing its MD5 and byte
 * count. The file then moves into the requested directory under a name made from that hash and the
 * URL path's extension. The promise resolves with the remote URL, local path, hash, size and
 * joined response headers. It rejects on a malformed URL, a non-200 status or an I/O failure. The
 * temporary file is deleted at the end whenever it still exists.
 */
package com.zenbevio.unitysocial.modules;

import android.os.Bundle;
import android.webkit.URLUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.data.UnitySocialFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class USNetworkHelpersModule extends ReactContextBaseJavaModule {
  /**
   * Raised for any status other than 200, redirects and partial content included, and passed to
   * the promise as the rejection.
   */
  private static class DownloadStatusException extends Exception {
    public DownloadStatusException(int statusCode) {
      super(String.format("Server responded with status %d", statusCode));
    }
  }

  /**
   * Adds the request URL, destination file and response headers to the hash and size; toBundle
   * needs url, localFile and headers set.
   */
  private static class DownloadResult extends FileSummary {
    public URL url;
    public File localFile;
    public Bundle headers;

    public Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putString("remoteFile", this.url.toString());
      bundle.putString("localFile", this.localFile.getAbsolutePath());
      bundle.putString("md5", this.md5);
      bundle.putInt("size", this.size);
      bundle.putBundle("headers", this.headers);
      return bundle;
    }
  }

  private static class FileSummary {
    public String md5;
    public int size;
  }

  public USNetworkHelpersModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USNetworkHelpers";
  }

  @ReactMethod
  public void downloadRemoteFile(String remoteFile, String directory, Promise promise) {
    File preDownloadFile = null;

    new File(directory).mkdirs();

    try {
      URL url = new URL(remoteFile);
      // The temp name is only a prefix guessed from the URL; the final name can be chosen only
      // once the hash is known.
      preDownloadFile = File.createTempFile(URLUtil.guessFileName(remoteFile, null, null), null);
      DownloadResult downloadResult = downloadFileAtURL(url, preDownloadFile);
      String localFileName = generateLocalFileName(downloadResult, directory);
      File localFile = new File(directory, localFileName);
      // Rename is tried first and copying is the fallback, for example across storage volumes.
      // Identical content maps to the same name, so repeat downloads land on the same path.
      if (!preDownloadFile.renameTo(localFile) && !UnitySocialFileUtils.copyFile(preDownloadFile, localFile)) {
        throw new IOException("Failed to move the download to " + localFile);
      }
      downloadResult.localFile = localFile;
      promise.resolve(Arguments.fromBundle(downloadResult.toBundle()));
    } catch (MalformedURLException exception) {
      promise.reject(exception);
    } catch (IOException exception) {
      promise.reject(exception);
    } catch (DownloadStatusException exception) {
      promise.reject(exception);
    } finally {
      try {
        // After a successful rename the temp path no longer exists, so only copied or failed
        // downloads are deleted here.
        if (preDownloadFile != null && preDownloadFile.exists()) {
          preDownloadFile.delete();
        }
      } catch (SecurityException exception) {
        Logger.warn("Failed to delete file: %s", preDownloadFile.getAbsolutePath());
      }
    }
  }

  private DownloadResult downloadFileAtURL(URL url, File localFile) throws MalformedURLException, IOException, DownloadStatusException {
    FileOutputStream fileOutputStream = null;
    InputStream inputStream = null;
    
    try {
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();

      connection.setRequestMethod("GET");
      connection.connect();
      int statusCode = connection.getResponseCode();

      if (statusCode != HttpURLConnection.HTTP_OK) {
        throw new DownloadStatusException(statusCode);
      }

      fileOutputStream = new FileOutputStream(localFile);
      inputStream = connection.getInputStream();

      FileSummary summary = pipeStreamWithSummary(inputStream, fileOutputStream);
      Logger.info("Downloaded file %s from %s", localFile, url);
      DownloadResult downloadResult = new DownloadResult();
      downloadResult.url = url;
      downloadResult.localFile = localFile;
      downloadResult.md5 = summary.md5;
      downloadResult.size = summary.size;
      downloadResult.headers = headersAsBundle(connection.getHeaderFields());

      return downloadResult;
    } finally {
      if (fileOutputStream != null) {
        fileOutputStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Copies in 16 KiB chunks, feeding each chunk to the digest, until read returns -1 at end of
   * stream; the total is an int, so sizes are counted up to Integer.MAX_VALUE bytes.
   */
  private FileSummary pipeStreamWithSummary(InputStream inputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[16384];
    MessageDigest digest;

    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException exception) {
      digest = null;
    }

    int bytes = 0;
    int totalBytes = 0;
    while ((bytes = inputStream.read(buffer)) > 0) {
      outputStream.write(buffer, 0, bytes);
      digest.update(buffer, 0, bytes);
      totalBytes += bytes;
    }

    String md5 = DataUtils.digestToHex(digest);

    FileSummary summary = new FileSummary();
    summary.md5 = md5;
    summary.size = totalBytes;

    return summary;
  }

  /**
   * Repeated header values are joined in order, so two Set-Cookie values a and b become "a, b";
   * the null key HttpURLConnection uses for the status line is skipped.
   */
  private Bundle headersAsBundle(Map<String, List<String>> unconvertedHeaders) {
    Bundle bundle = new Bundle();

    for (Map.Entry<String, List<String>> entry : unconvertedHeaders.entrySet()) {
      String key = entry.getKey();
      for (String value : entry.getValue()) {
        if (key != null && value != null) {
          bundle.putString(key, bundle.containsKey(key) ? bundle.getString(key) + ", " + value : value);
        }
      }
    }

    return bundle;
  }

  private String generateLocalFileName(DownloadResult downloadedFile, String directory) {
    return downloadedFile.md5 + getExtensionFromPath(downloadedFile.url.getPath());
  }
  
  /**
   * Cuts to the last path segment first so dots in directories are ignored: "/v1.2/app.tar.gz"
   * yields ".gz", "/v1.2/readme" yields "", and the dot stays in the result.
   */
  private String getExtensionFromPath(String path) {
    int lastSlash = path.lastIndexOf("/");
    if (lastSlash != -1) {
      path = path.substring(lastSlash);
    }

    int lastDot = path.lastIndexOf(".");
    if (lastDot != -1) {
      return path.substring(lastDot);
    }

    return "";
  }

}
