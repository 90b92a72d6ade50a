package app.core2;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import app.events3.EventOptions;
import app.events3.StartupHooks;

/**
 * The application properties (SyncURL, Version, Build, Vendor, SplashScreen colours, ...): the
 * class path resource res/raw/properties.properties, overridden by the app's private file
 * "properties.properties" where a device (or a test run) sets its own values, e.g. SyncURL, and
 * where the client keeps the settings it writes (writeSetting).
 */
public class PropertyStore implements StartupHooks {

    private static final String RESOURCE = "res/raw/properties.properties";

    /** The app's private file whose values override the resource's. */
    public static final String OVERRIDES = "properties.properties";

    private final EventOptions config;
    private final Context context;
    private Properties properties = new Properties();

    /** The store of the running client, for the static settings access. */
    private static PropertyStore current;

    public PropertyStore(EventOptions config, Context context) {
        this.config = config;
        this.context = context;
        reload();
        current = this;
    }

    public static String readSetting(String key) {
        PropertyStore store = current;
        return store != null ? store.getString(key, null) : null;
    }

    /**
     * Keeps a setting of the client in the overrides file, so it is read back after a restart.
     */
    public static void writeSetting(String key, String value) {
        PropertyStore store = current;
        if (store != null) {
            store.write(key, value);
        }
    }

    private synchronized void write(String key, String value) {
        Properties overrides = new Properties();
        try (InputStream in = context.openFileInput(OVERRIDES)) {
            overrides.load(in);
        } catch (Exception e) {
            // first setting
        }
        overrides.setProperty(key, value);
        try (OutputStream out = context.openFileOutput(OVERRIDES, Context.MODE_PRIVATE)) {
            overrides.store(out, null);
        } catch (Exception e) {
            // kept for this run only
        }
        properties.setProperty(key, value);
    }

    /**
     * Reads the resource and the overrides again.
     */
    public synchronized void reload() {
        Properties loaded = new Properties();
        try (InputStream in = PropertyStore.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (Exception e) {
            // a broken resource leaves the defaults of the callers
        }
        try (InputStream in = context.openFileInput(OVERRIDES)) {
            loaded.load(in);
        } catch (Exception e) {
            // no overrides
        }
        properties = loaded;
    }

    public synchronized String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public String lookupValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    @Override
    public void prepare() throws Exception {
        reload();
    }

    /** The token property handed to the server, if the properties name one. */
    @Override
    public String fetchToken() throws Exception {
        return getString("Token", null);
    }

    @Override
    public void finish() throws Exception {
        reload();
    }

    @Override
    public String getExternalPropertiesPath() {
        return context.getFileStreamPath(OVERRIDES).getParent();
    }
}
