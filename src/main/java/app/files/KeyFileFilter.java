package app.files;

import java.io.File;
import java.io.FilenameFilter;

import app.storage2.FileUtils;

/**
 * Accepts the files of a document pool stored under one key ("key.ext", "key.ext.enc").
 */
public class KeyFileFilter implements FilenameFilter {
    private final String key;

    public KeyFileFilter(String key) {
        this.key = key;
    }

    @Override
    public boolean accept(File dir, String name) {
        return key != null && key.equals(FileUtils.keyFromFileName(name));
    }
}
