package settings;

/**
 * Read-only view of one storage location's flags and path; setOption is the only method here that
 * takes input.
 */
public interface StorageSettings {

    public boolean isEnabled();

    public byte getMode();

    public byte getLevel();

    public byte getType();

    public boolean isReadOnly();

    public boolean isHidden();

    public boolean isMounted();

    public String getPath();

    public boolean isSecure();

    public boolean isWritable();

    public void setOption(boolean readWinFs, String path);

}
