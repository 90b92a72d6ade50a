package app.events3;

/**
 * StartupDelegate receives these hooks and passes them on to ManagerFactory. Three methods may
 * throw.
 */
public interface StartupHooks {

    void prepare() throws Exception;

    String fetchToken() throws Exception;

    void finish() throws Exception;

    String lookupValue(String key, String defaultValue);

    /** The folder of the device's own properties file that overrides the packaged ones (%EXT_PROPERTIES%). */
    String getExternalPropertiesPath();

}
