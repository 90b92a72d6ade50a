package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files of one document key: named "&lt;key&gt;.&lt;extension&gt;".
 */
public class KeyFileFilter implements FileFilter {
    private final String prefix;

    public KeyFileFilter(String key) {
        this.prefix = key + ".";
    }

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith(prefix);
    }
}
