/*
 * Declares read accessors for a storage location's flags, levels and path, plus setOption, which
 * takes a boolean and a path.
 */
package settings;

public interface StorageSettings {

    public boolean isEnabled();

    public byte getSpeedClass();

    public byte getNetworkType();

    public byte getSignalLevel();

    public boolean isReadOnly();

    public boolean isHidden();

    public boolean isMounted();

    public String getPath();

    public boolean isConnected();

    public boolean isWritable();

    public void setOption(boolean readWinFs, String path);

}
