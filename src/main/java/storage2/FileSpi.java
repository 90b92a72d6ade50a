package storage2;

/**
 * Path-based file access; every method except getSeparator and getPackageName may throw.
 */
public interface FileSpi {
  boolean fileExists(String path) throws Exception;

  void saveToPictures(byte[] value, String path) throws Exception;

  String getSeparator();

  String readFile(String path) throws Exception;

  boolean deleteFile(String path) throws Exception;

  String getPackageName();

  String getAppDataPath() throws Exception;

  void writeFile(String path, String contents) throws Exception;

  void unzip(String path, String destinationDirPath) throws Exception;

  String getSdCardPath() throws Exception;

  /** The removable card's path, or null when the device has none. */
  String getExtSdCardPath() throws Exception;
}
