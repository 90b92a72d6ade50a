/*
 * Holds a name and a path plus a list of pending file names that is created on the first addFile.
 * getFiles returns null until then, and afterwards the live list.
 */
package app.db;

import java.util.ArrayList;
import java.util.List;

public class ImportEntry {
  private final String name;
  private final String path;
  private List<String> pendingFiles;
  
  public ImportEntry(String name, String path) {
    this.name = name;
    this.path = path;
  }
  
  public void addFile(String file) {
    if (pendingFiles == null) {
      pendingFiles = new ArrayList<>();
    }

    pendingFiles.add(file);
  }

  public String getPath() {
    return this.path;
  }

  public List<String> getFiles() {
    return this.pendingFiles;
  }
  
  public String getName() {
    return this.name;
  }
}
