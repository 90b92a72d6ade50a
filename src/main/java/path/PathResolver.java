package path;

import remote.CredentialStore;

import remote.SettingsStore;

import app.util.StringUtil;

import storage2.FileSpi;

import app.transfer.FileTransfer;

import java.util.Hashtable;

import app.events3.StartupHooks;

import app.store4.CachedRecordStore;

/**
 * Utility class to resolve a path or filepath that contains filepath placeholders (e.g. "%SDCARD%/Temp/Test.log").
 * A filepath placeholder is a string enclosed into %-characters that consists of a reserved word which defines a reference to a commonly used folder, e.g. "%SDCARD%" refers
 * to the folder defined by the sdcard root.
 *
 */
public class PathResolver {

    /**
     * Names that must be resolved. resolvePath throws if any of them is still in the path after
     * substitution. %LOG% can be in the map but is not listed here, so an unresolved %LOG% passes
     * through without error.
     */
    public static String[] PLACEHOLDERS = new String[]{"%SANDBOX%", "%SDCARD%", "%EXT_SDCARD%", "%APP_PACKAGE_NAME%", "%EXT_PROPERTIES%"
            , "%BACKUPS%", "%WEBAPPS%"};

    /**
     * Replace any filepath placeholders with the path they represent for the given placeholder map.
     *
     * @param inputPath          path with filepath placeholder, e.g. "%SDCARD%/Temp/Test.log"
     * @param releativeDefault   <p>
     *                           A relative default path that will be prepended to the result. It is only
     *                           added to the result path if all of the following conditions are true:
     *                           <ul>
     *                           <li>it is not null or empty</li>
     *                           <li>no filepath placeholder has been found</li>
     *                           </ul>
     *                           </p>
     * @param filePathPlaceholdersMap A map of filepath placeholders for which to look up a replacement, e.g. "%SANDBOX%" to "/data/user/0/com.example.app/files/"
     * @param fileSeparator      the file separator to use in the result path
     * @return the path where all filepath placeholders have been substituted with the path they represent.
     * @throws Exception if a known filepath placeholder could not be resolved
     */
    public static String resolvePath(String inputPath, String releativeDefault, Hashtable filePathPlaceholdersMap, String fileSeparator)
            throws Exception {

        // Separators are normalized before substitution so that comparing this value with the
        // substituted result shows whether any placeholder was replaced.
        String normalizedPath = normalizeSeparators(inputPath, fileSeparator);
        String result = StringUtil.replaceWithMap(filePathPlaceholdersMap, normalizedPath);

        // A listed placeholder left in the result means the map had no value for it, for example
        // because buildPlaceholderMap found a blank or failing path.
        for (int i = 0; i < PLACEHOLDERS.length; i++) {
            if (result.contains(PLACEHOLDERS[i])) {
                throw new Exception("Cannot resolve filepath placeholder " + PLACEHOLDERS[i] + " for path " + inputPath + " " +
                        "(The associated media for the filepath placeholder is not available)");
            }
        }

        // if no filepath placeholder was found in the source path and a default relative path is given,
        // the default path will be prepended
        if (StringUtil.equalsNullSafe(normalizedPath, result) && !StringUtil.isBlank(releativeDefault)) {
            // The default is prepended only when substitution changed nothing. The result is
            // normalized again because the default may use other separators, e.g. "logs\\" +
            // "a/b.txt" with "/" gives "logs/a/b.txt".
            result = releativeDefault + normalizedPath;
            result = normalizeSeparators(result, fileSeparator);
        } else {
            // Substituted values come from the map and may use either separator.
            result = normalizeSeparators(result, fileSeparator);
        }

        return result;
    }

    /**
     * Returns a hashtable with all available placeholders and their values
     *
     * @param h  store providing the backups folder
     * @param fs file system providing the sdcard, external sdcard and app package name
     * @param ps store providing the fallback sdcard folders and the sandbox folder
     * @param ns store providing the webapps folder
     * @param fm provider of the log folder, may be null
     * @param sh provider of the external properties folder
     * @return Hashtable with all available placeholders
     */
    public static Hashtable buildPlaceholderMap(CachedRecordStore h, FileSpi fs, CredentialStore ps, SettingsStore ns, FileTransfer fm
            , StartupHooks sh) {
        // Each placeholder is looked up in its own try block, so one failing provider leaves only
        // its own key out. A missing key makes resolvePath throw for that placeholder later.
        Hashtable map = new Hashtable();

        //%SDCARD%
        try {
            // The ps value is only a fallback for a blank result. If fs throws, the catch skips
            // the fallback and %SDCARD% stays unset.
            String sdCard = fs.getSdCardPath();
            if (!StringUtil.isBlank(sdCard)) {
                map.put("%SDCARD%", sdCard);
            } else {
                sdCard = ps.getRefreshToken();
                if (!StringUtil.isBlank(sdCard)) {
                    map.put("%SDCARD%", sdCard);
                }
            }
        } catch (Exception ex) {

        }

        //%EXT_SDCARD%
        try {
            String extSdCard = fs.getExtSdCardPath();
            if (!StringUtil.isBlank(extSdCard)) {
                map.put("%EXT_SDCARD%", extSdCard);
            } else {
                extSdCard = ps.getUserId();

                if (!StringUtil.isBlank(extSdCard)) {
                    map.put("%EXT_SDCARD%", extSdCard);
                }
            }
        } catch (Exception ex) {

        }

        //%APP_PACKAGE_NAME%
        try {
            String appPackageName = fs.getPackageName();
            if (!StringUtil.isBlank(appPackageName)) {
                map.put("%APP_PACKAGE_NAME%", appPackageName);
            }
        } catch (Exception ex) {

        }

        //%SANDBOX%
        try {
            String sandboxFolder = ps.getSandboxPath();
            if (!StringUtil.isBlank(sandboxFolder)) {
                map.put("%SANDBOX%", sandboxFolder);
            }
        } catch (Exception ex) {

        }

        //%WEBAPPS%
        try {
            String webappsFolder = ns.getValue();
            if (!StringUtil.isBlank(webappsFolder)) {
                map.put("%WEBAPPS%", webappsFolder);
            }
        } catch (Exception ex) {

        }

        // %BACKUPS%
        try {
            String backupsFolder = h.getName();
            if (!StringUtil.isBlank(backupsFolder)) {
                map.put("%BACKUPS%", backupsFolder);
            }
        } catch (Exception ex) {

        }

        //%EXT_PROPERTIES%
        try {
            String externalProperties = sh.getExternalPropertiesPath();

            if (!StringUtil.isBlank(externalProperties)) {
                map.put("%EXT_PROPERTIES%", externalProperties);
            }
        } catch (Exception ex) {

        }

        //%LOG%
        try {
            // fm may be null; %LOG% is then left out of the map.
            String log = fm != null ? fm.getLogDirectory() : null;
            if (!StringUtil.isBlank(log)) {
                map.put("%LOG%", log);
            }
        } catch (Exception ex) {

        }
        return map;
    }

    /**
     * Replace any separators(\,/) with the one given.
     *
     * @param sourcePath    path to replace separators in, e.g. "/data/user/0/com.example.app/files/Anotherfile"
     * @param fileSeparator the separator the system uses, e.g. "/"
     * @return the same path with all separators replaced with the separator the system uses.
     */
    public static String normalizeSeparators(String sourcePath, String fileSeparator) {

        // Null or blank input is returned unchanged rather than normalized.
        if (StringUtil.isBlank(sourcePath)) {
            return sourcePath;
        }

        String result = sourcePath;
        // Doubled separators are replaced before single ones so "a//b" becomes one separator, not
        // two. With "/" as separator, "C:\\\\dir\\f" becomes "C:/dir/f".
        result = StringUtil.replaceAllOccurrences(result, "//", fileSeparator);
        result = StringUtil.replaceAllOccurrences(result, "/", fileSeparator);
        result = StringUtil.replaceAllOccurrences(result, "\\\\", fileSeparator);
        result = StringUtil.replaceAllOccurrences(result, "\\", fileSeparator);

        return result;
    }

}
