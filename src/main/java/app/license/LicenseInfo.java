package app.license;

/**
 * Getter-only metadata, including the attached License entries and an integer priority.
 */
public interface LicenseInfo {
    String getName();

    String getDescription();

    String getVersion();

    String getVendor();

    License[] getLicenses();

    String getCopyright();

    String getHomepage();

    int getPriority();

    String getCategory();

    String getAuthor();

    String getDate();

    String getStatus();
}
