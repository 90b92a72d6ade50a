/*
 * A container of VariableRecord children opened by name, listed or attached; AbstractStore's open
 * methods return it.
 */
package storage;

import app.model.VariableRecord;

public interface Node {
    VariableRecord openChild(String fileName) throws Exception;

    boolean isOpen();

    String[] listChildren() throws Exception;

    VariableRecord attach(VariableRecord child) throws Exception;
}
