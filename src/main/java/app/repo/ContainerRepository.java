package app.repo;

import app.form.MelVar;

/**
 * The data containers of one namespace of a version 14 store.
 */
public interface ContainerRepository {
    MelVar getContainer(String name) throws Exception;

    String[] getContainerNames(String prefix) throws Exception;
}
