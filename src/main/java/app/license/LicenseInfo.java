package app.license;

/**
 * Getter-only device data, including the attached License entries and an integer device hash.
 */
public interface LicenseInfo {
    String getBuildDisplay();

    String getSerial();

    String getLanguage();

    String getOsVersion();

    License[] getLicenses();

    String getCopyright();

    String getTelephonyDeviceId();

    int getDeviceHash();

    String getDeviceModel();

    String getAndroidId();

    String getCpuArchitecture();

    String getPlatformName();
}
