package app.repo;

import app.form.MelVarEntry;

/**
 * The variables of one global (by name) or local (by synevel id) namespace of a version 14 store.
 */
public interface VariableRepository {
    MelVarEntry readVariable(String name) throws Exception;

    String[] listVariableNames() throws Exception;

    boolean supportsUpdate();
}
