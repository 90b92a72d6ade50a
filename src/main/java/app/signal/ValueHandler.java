package app.signal;

import remote.RecordStore;

/**
 * Contract keyed by short values; lookup resolves a short id to a RecordStore.
 */
public interface ValueHandler {
   short convert(short value);

   void setMode(short mode);

   void bind(Object key, Object value);

   void setLevel(short level);

   RecordStore lookup(short id);

   void release(Object target);
}
