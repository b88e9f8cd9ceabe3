/*
 * Static helpers for files under the app's internal files directory, which they find through the
 * activity that ActivityTracker reports as current. The unitysocial directory path is resolved
 * once and cached, and getPrefetchDirectory builds a prefetch folder under it that holds an empty
 * .nomedia file. The write, read and copy helpers report failure as false or null plus a log line
 * rather than throwing, while copyStream lets IOException propagate.
 */
package com.zenbevio.unitysocial.data;

import android.app.Activity;

import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.internal.annotation.Keep;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Keep
public class UnitySocialFileUtils {

  /**
   * Once set, unitySocialDir is never recomputed, so it keeps the first files path found.
   */
  private static boolean unitySocialDirSet = false;
  private static String unitySocialDir = null;
  private static boolean prefetchDirReady = false;

  private static File toFile(String filepath) { return new File(filepath); }

  private static String getApplicationFilesDir() {
    Activity activity = ActivityTracker.getCurrentActivity();
    if (activity == null
        || activity.getApplicationContext() == null
        || activity.getApplicationContext().getFilesDir() == null) {
      return null;
    }

    return activity.getApplicationContext().getFilesDir().getPath();
  }

  @Keep
  private static String getApplicationFilesUnitySocialDirectory() {
    String dir = getApplicationFilesDir();
    // While no activity is available, dir is null and nothing is cached, so null is returned and a
    // later call can still resolve the path.
    if (!unitySocialDirSet && dir != null) {
      unitySocialDir = dir + "/unitysocial";
      unitySocialDirSet = true;
    }
    return unitySocialDir;
  }

  private static String getPrefetchPath() {
    return getApplicationFilesUnitySocialDirectory() + File.separator + "prefetch";
  }

  public static String getPrefetchDirectory() {
    if (!prefetchDirReady) {
      // prefetchDirReady becomes true only when mkdirs actually creates the directory. If it
      // already existed, createDirectory returns false and this check runs again on later calls,
      // while prepareDirectory below still ensures the directory exists.
      prefetchDirReady = createDirectory(getPrefetchPath());
    }
    return prepareDirectory(getPrefetchPath());
  }

  private static String prepareDirectory(String directoryPath) {
    createDirectory(directoryPath);
    // The .nomedia file is written empty, and only when absent, so an existing one is left as is.
    String noMediaPath = directoryPath + File.separator + ".nomedia";
    if (!fileExists(noMediaPath)) {
      writeFile(noMediaPath, "");
    }
    return directoryPath;
  }

  /** Creates a directory (and parents if necessary), returning true only if it was created. */
  private static boolean createDirectory(String absolutePath) {
    File file = toFile(absolutePath);
    // Already exists (we don't care if it's a directory or not).
    if (file.exists()) {
      return false;
    }
    return file.mkdirs();
  }

  /** Ensure the parent directory of the file "f" exists. */
  public static boolean ensureContainingDirectory(File f) {
    // getParent returns null for a bare name with no directory part, and new File(null) throws, so
    // callers must pass a path that has a parent.
    File parent = new File(f.getParent());
    if (!parent.exists()) {
      if (!parent.mkdirs()) {
        Logger.error("Failed to create directory: " + parent);
        return false;
      }
    }
    return true;
  }

  private static boolean fileExists(String fileName) {
    File file = toFile(fileName);
    return file.exists();
  }

  /** Write string "text" to file "filepath", returning true on success. */
  public static boolean writeFile(String filepath, String text) {
    File f = toFile(filepath);
    try (FileOutputStream stream = new FileOutputStream(f)) {
      // getBytes encodes with the platform default charset.
      stream.write(text.getBytes());
      stream.flush();
    } catch (Exception e) {
      Logger.debug("Could not write file: " + e.getMessage());
      return false;
    }
    return true;
  }

  public static boolean copyFile(String from, String to) {
    return copyFile(new File(from), new File(to));
  }

  public static boolean copyFile(File from, File to) {
    // try-with-resources closes both streams even when copying throws; FileOutputStream truncates
    // an existing target before writing.
    try (InputStream rawFrom = new FileInputStream(from); OutputStream rawTo = new FileOutputStream(to)) {
      copyStream(rawFrom, rawTo);
    } catch (IOException e) {
      Logger.debug("Problem copying file: " + e.getMessage());
      return false;
    }
    return true;
  }

  public static long copyStream(InputStream input, OutputStream output) throws IOException {
    return copyStreamBuffered(input, output, 16 * 1024);
  }

  private static long copyStreamBuffered(InputStream input, OutputStream output, int bufferSize)
      throws IOException {
    byte[] buffer = new byte[bufferSize];

    long count = 0;
    int n = 0;
    // read returns -1 only at end of stream. Writing exactly n bytes stops a short final read from
    // also writing leftover buffer data, so a 20480-byte file is copied as 16384 and then 4096
    // bytes.
    while ((n = input.read(buffer)) != -1) {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

  public static String readFile(String filePath, boolean addLineBreaks) {
    String result = null;
    File file = toFile(filePath);
    StringBuilder fileContents = new StringBuilder();
    if (file.exists() && file.canRead()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(file));
        // readLine strips line terminators. With addLineBreaks, every line gets a trailing
        // newline, so a\r\nb reads back as a\nb\n; without it, the result is ab.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          fileContents.append(line);
          if (addLineBreaks) {
            fileContents.append('\n');
          }
        }
      } catch (Exception e) {
        Logger.debug("Problem reading file: " + e.getMessage());
        // A read error returns null, the same result as a missing or unreadable file, rather than
        // the partial contents.
        return result;
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
        }
      }
      result = fileContents.toString();
    } else {
      Logger.debug("File not found");
    }
    return result;
  }

  public static void removeFile(File file) {
    if (file.exists()) {
      file.delete();
    }
  }

  public static void removeDirectory(String folderName) {
    removeDirectory(toFile(folderName));
  }

  public static void removeDirectory(File folder) {
    // Children are removed before the folder itself, since File.delete only removes empty
    // directories. A plain file passed in skips the loop and is deleted by the final call.
    if (folder.exists() && folder.isDirectory()) {
      File[] files = folder.listFiles();
      for (File file : files) {
        if (file.isDirectory()) {
          removeDirectory(file);
        } else {
          removeFile(file);
        }
      }
    }
    folder.delete();
  }
}
