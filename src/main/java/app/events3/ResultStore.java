/*
 * Stores an int array per EventSink key and exposes all entries as a Hashtable.
 */
package app.events3;

import java.util.Hashtable;

import app.store3.EventSink;

public interface ResultStore
{

	void storeResult(EventSink key, int[] result);

	Hashtable getResults();

}
