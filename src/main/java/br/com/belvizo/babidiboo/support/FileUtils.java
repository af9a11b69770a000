/*
 * Static helpers around the application context: reading bundled assets as text, checking and
 * deleting paths, measuring free space on the data partition, and rewriting CDN URLs from a stored
 * preference.
 */
package br.com.belvizo.babidiboo.support;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import br.com.belvizo.babidiboo.ZUApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

  public static String getFilesDirPath() {
    return ZUApplication.getAppContext().getFilesDir().getAbsolutePath();
  }

  public static String readAssetText(String filename) {
    try {
      InputStream is = ZUApplication.getAppContext().getAssets().open(filename);
      // available() sets the buffer size and one read() fills it; any IOException while opening,
      // reading or closing ends in a null return.
      int size = is.available();

      // Read the entire asset into a local byte buffer.
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();

      // Convert the buffer into a string.
      return new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static boolean deleteFile(final String f) {
    File info = new File(f);
    // For a directory only its direct entries are deleted and the method then returns false; a
    // missing path also returns false.
    if (info.isDirectory()) {
      String[] children = info.list();
      for (int i = 0; i < children.length; i++) {
        new File(info, children[i]).delete();
      }
    } else if (info.exists()) {
      return info.delete();
    }
    return false;
  }

  public static boolean fileExists(final String f) {
    File info = new File(f);
    return info.exists();
  }

  public static long getFreeSpaceMb() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // Both factors are widened to long before multiplying. For example, 4096-byte blocks times
    // 25600 free blocks is 104857600 bytes, which is 100 MB, just enough for hasEnoughStorage.
    long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    return bytesAvailable / (1024 * 1024);
  }

  /** The "cdnBaseUrl" setting, when stored, replaces the scheme and host of the CDN URL. */
  public static String cdnUrl(String url) {
    Context context = ZUApplication.getAppContext();
    String base = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("cdnBaseUrl", null);
    // The regex matches the scheme plus the host up to the first slash, so only that prefix is
    // swapped and the path, including any format placeholder, stays intact.
    return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
  }

  public static boolean hasEnoughStorage() {
    return getFreeSpaceMb() >= 100;
  }
}
