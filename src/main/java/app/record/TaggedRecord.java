/*
 * Sets a Variable's name, order, timestamp and raw value from key, menu, rank and bytes.
 */
package app.record;

import app.model.Variable;

public class TaggedRecord extends Variable {

    public TaggedRecord(String key, short menu, long rank, byte[] bytes) {
        name = key;
        order = menu;
        timestamp = rank;
        rawValue = bytes;
    }
}
