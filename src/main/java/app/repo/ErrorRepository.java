package app.repo;

import app.form.ErrorRecord;

/**
 * The error records of a version 14 store.
 */
public interface ErrorRepository {
    ErrorRecord[] readAllErrors() throws Exception;
}
