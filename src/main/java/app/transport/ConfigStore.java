/*
 * Declares a persistent store of string settings grouped by a type name: whole Hashtables are
 * saved and loaded, or single keys are read and written.
 */
package app.transport;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Interface for implementing persistent configuration storages.
 */

public interface ConfigStore {
	public abstract void saveProperties(final String type, final Hashtable newProperties) throws IOException;
	public abstract Hashtable loadProperties(final String type);
	public abstract String getValue(final String type, final String key);
	public abstract void saveValue(final String type, final String key, final String value) throws IOException;
}
