package files;

/**
 * The device's file system as the platform hands it out (ServiceLocator.getJobs, implemented by
 * AndroidFileSpi): files by path, the app's data directory, pictures and zip archives.
 */
public interface FileSpi {
	boolean fileExists(String filepath) throws Exception;

	void saveToPictures(byte[] bytes, String filename) throws Exception;

	String getSeparator();

	String readFile(String filepath) throws Exception;

	boolean deleteFile(String filepath) throws Exception;

	String getPackageName();

	String getAppDataPath() throws Exception;

	void writeFile(String filepath, String contents) throws Exception;

	void unzip(String filepath, String destinationDirPath) throws Exception;

	String getSdCardPath() throws Exception;
}
