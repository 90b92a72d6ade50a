package app.core;

import android.content.Context;

import app.error.Connection;
import app.transport.ConfigStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Each name is a properties file in the app's private file storage.
 */
public class PropertiesStore implements ConfigStore {
    private final Context context;

    public PropertiesStore(Context context, Connection connection) {
        this.context = context;
    }

    /**
     * Never returns null. A missing or unreadable file gives an empty set, and read errors are not
     * reported.
     */
    private Properties loadProperties2(String str) {
        Properties properties = new Properties();
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(this.context.openFileInput(str));
            try {
                properties.load(bufferedInputStream);
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                }
            } catch (Exception e2) {
                bufferedInputStream.close();
            } catch (Throwable th) {
                bufferedInputStream.close();
                throw th;
            }
        } catch (Exception e3) {
        }
        return properties;
    }

    private Properties loadForUpdate(String str) throws IOException {
        Properties properties = new Properties();
        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(this.context.openFileInput(str));
        } catch (FileNotFoundException e) {
            return properties;
        }
        try {
            properties.load(bufferedInputStream);
        } finally {
            bufferedInputStream.close();
        }
        return properties;
    }

    @Override
    public void saveProperties(String str, Hashtable hashtable) throws FileNotFoundException, IOException {
        try {
            Properties properties = new Properties();
            properties.putAll(hashtable);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(this.context.openFileOutput(str, 0));
            try {
                properties.store(bufferedOutputStream, "");
                bufferedOutputStream.flush();
            } finally {
                bufferedOutputStream.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }
    }

    @Override
    public Hashtable loadProperties(String str) {
        return loadProperties2(str);
    }

    @Override
    public void saveValue(String str, String str2, String str3) throws FileNotFoundException, IOException {
        try {
            // Read, change one key, then rewrite the whole file. If an existing file cannot be
            // read, nothing is written.
            Properties loadProperties2 = loadForUpdate(str);
            loadProperties2.put(str2, str3);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(this.context.openFileOutput(str, 0));
            try {
                loadProperties2.store(bufferedOutputStream, "");
                bufferedOutputStream.flush();
            } finally {
                bufferedOutputStream.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        }
    }

    @Override
    public String getValue(String str, String str2) {
        Hashtable loadProperties2 = loadProperties2(str);
        if (loadProperties2 != null) {
            return (String) loadProperties2.get(str2);
        }
        return null;
    }
}
