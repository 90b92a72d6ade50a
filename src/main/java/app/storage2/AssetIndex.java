/*
 * Reads the "assets.index" asset once, in the constructor, into an in-memory list of entries and
 * answers file or directory listings from that list. The first character of each index line marks
 * the kind, with "D" for a directory, and the rest of the line is the path. listFiles and
 * listDirectories both filter that list through listChildren.
 */
package app.storage2;

import android.content.res.AssetManager;

import app.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public final class AssetIndex {

  /**
   * Stays empty if the index cannot be opened or read.
   */
  private final ArrayList<Entry2> entries = new ArrayList<>();

  public AssetIndex(final AssetManager assetManager) {

    Scanner scanner = null;
    InputStream is = null;

    try {

      is = assetManager.open("assets.index");
      scanner = new Scanner(new BufferedInputStream(is));
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        if (!StringUtil.isBlank(line)) {
          // Any first character other than "D" makes a file entry.
          Entry2 entry = new Entry2(line.substring(1), line.startsWith("D"));
          entries.add(entry);
        }
      }

      scanner.close();

      is.close();

    } catch (IOException e) {
      // no readable asset index, keep the list empty
    } finally {
      // Closes the reader here when an exception skipped the close in the try block.
      if (scanner != null) {
        scanner.close();
      }

      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }

    }

  }


  public class Entry2 {

    private String path;
    private boolean directory;

    public Entry2(String path, boolean directory) {
      this.path = path;
      this.directory = directory;
    }

    public String getPath() {
      return path;
    }

    public boolean isDirectory() {
      return directory;
    }
  }

  private String[] listChildren(final String path, final byte typeFilter) {

    ArrayList<String> result = new ArrayList<>();

    if (entries != null && entries.size() > 0) {
      for (Entry2 e : entries) {

        // Filter 0 keeps only files, and 1 keeps only directories.
        if (e.isDirectory() && typeFilter == 0) {
          continue;
        } else if (!e.isDirectory() && typeFilter == 1) {
          continue;
        }
        String entryPath = e.getPath();
        if (!StringUtil.isBlank(path)) {
          // Keeps direct children only: for path "fonts", "fonts/a.ttf" gives "a.ttf", while
          // "fonts/sub/b.ttf" is dropped because another slash follows.
          if (!StringUtil.isBlank(entryPath) && entryPath.startsWith(path + "/") && entryPath.length() > path.length() + 1
              && entryPath.indexOf('/', path.length() + 1) < 0) {
            result.add(entryPath.substring(path.length() + 1));
          }
        } else {
          // A blank path returns the full paths of all entries of the kind, at any depth.
          result.add(entryPath);
        }

      }
    }

    return result.toArray(new String[0]);

  }

  public String[] listFiles(final String path) {
    return listChildren(path, (byte)0);
  }

  public String[] listDirectories(final String path) {
    return listChildren(path, (byte)1);
  }


}
