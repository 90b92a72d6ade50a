package storage2;

/**
 * Path-based file access; every method except getName and getPath may throw.
 */
public interface FileSpi {
  boolean exists(String path) throws Exception;

  void write(byte[] value, String path) throws Exception;

  String getName();

  String read(String path) throws Exception;

  boolean delete(String path) throws Exception;

  String getPath();

  String readAll() throws Exception;

  void rename(String previousAbsolutePath, String absolutePath) throws Exception;

  void copy(String srcPath, String destPath) throws Exception;

  String getRoot() throws Exception;
}
