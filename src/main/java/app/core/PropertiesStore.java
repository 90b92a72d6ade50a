/*
 * Reads and writes java.util.Properties files in the app's private file storage, one file per name
 * passed in. Loading is forgiving: a missing or unreadable file gives an empty or partly filled
 * table rather than an error. Writing rewrites the whole file. saveProperties replaces it with the
 * given table, and saveValue first loads the current contents so that other keys survive.
 */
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

public class PropertiesStore implements ConfigStore {
    private final Context context;

    public PropertiesStore(Context context, Connection connection) {
        this.context = context;
    }

    /**
     * Every failure, including a missing file, is swallowed, so the result is never null. Keys
     * loaded before a parse error stay in it.
     */
    private Properties readProperties(String fileName) {
        Properties properties = new Properties();
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(this.context.openFileInput(fileName));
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

    /**
     * Unlike readProperties, this treats only a missing file as empty, and other read errors
     * propagate to saveValue.
     */
    private Properties loadForUpdate(String fileName) throws IOException {
        Properties properties = new Properties();
        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(this.context.openFileInput(fileName));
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
    public void saveProperties(String fileName, Hashtable hashtable) throws FileNotFoundException, IOException {
        try {
            Properties properties = new Properties();
            properties.putAll(hashtable);
            // Mode 0 is private and replaces any existing file.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(this.context.openFileOutput(fileName, 0));
            try {
                // store writes an empty comment line and a timestamp line before the entries,
                // using ISO 8859-1 with escapes.
                properties.store(bufferedOutputStream, "");
                bufferedOutputStream.flush();
            } finally {
                bufferedOutputStream.close();
            }
        } catch (IOException e) {
            // IOException is rethrown to the caller. Any other exception, such as a
            // ClassCastException from a non-string key, is dropped.
            throw e;
        } catch (Exception e) {
        }
    }

    @Override
    public Hashtable loadProperties(String fileName) {
        return readProperties(fileName);
    }

    @Override
    public void saveValue(String fileName, String key, String value) throws FileNotFoundException, IOException {
        try {
            // Read, change one key, then rewrite the whole file. If an existing file cannot be
            // read, nothing is written.
            Properties properties = loadForUpdate(fileName);
            properties.put(key, value);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(this.context.openFileOutput(fileName, 0));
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
    public String getValue(String fileName, String key) {
        // Returns null when the key is absent or the file could not be read.
        Hashtable properties = readProperties(fileName);
        if (properties != null) {
            return (String) properties.get(key);
        }
        return null;
    }
}
