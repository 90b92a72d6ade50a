/*
 * Base for one-step data migrators. It holds the settings codec and value handler given by
 * MigrationRunner, declares the steps the runner calls, and lists setting ids grouped by value
 * type. V14ToV15Migrator.migrateSettings copies each group with the matching typed getter and
 * setter.
 */
package app.migrate;

import app.codec2.Codec;
import app.signal.ValueHandler;

/**
 *   Version Migrator interfaces.
 *
 */
public abstract class VersionMigrator {
    
    protected final Codec settings;
    /**
     * The same ValueHandler the runner reports upgrades to; migrators use it to copy and delete
     * database files.
     */
    protected final ValueHandler store;
    
    protected VersionMigrator(Codec settings, ValueHandler store) {
        this.settings = settings;
        this.store = store;
    }
    public abstract String migrate();
    public abstract String getSummary();
    public abstract String backupDatabases();
    public abstract String cleanup();
    public abstract String deleteOldDatabases();
    public abstract String deleteNewDatabases();
    
    /**
     * Copied as longs. Id 3 is copied only when migrateSettings is given true, and id 15 is later
     * overwritten with 1.
     */
    public static final int[] plainIds = {
        2, 1, 3, 4, 5, 6, 7, 15, 19, 24, 30, 32, 34, 37, 38
    };

    public static final int[] summaryIds = {
        8, 12, 27, 28, 31, 33, 35, 36, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
        55, 56, 57, 58, 59, 60, 61, 62, 64, 65, 66, 67, 68, 69, 70, 72, 74, 76, 78, 181, 182, 210, 211, 213, 214,
        217, 218, 219, 220, 221, 222, 223, 224, 235, 236, 237, 269, 271, 272, 273, 274, 275, 277
    };

    public static final int[] textIds = {
        13, 20, 21, 22, 23, 25, 26, 40, 63, 79, 225, 226, 227, 228, 229, 230, 231, 232, 233,
        234, 247, 248, 249, 250, 251, 252, 254, 255, 257, 268
    };

    /**
     * Copied as raw bytes. Ids 16 to 18 are also read as password blobs, and 39 and 41 are
     * rewritten by the style migration.
     */
    public static final int[] scheduleIds = {
        16, 17, 18, 29, 39, 41
    };

    public static final int[] binaryIds = {
        71, 73, 75, 77, 180, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 183, 184, 185,
        186, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 212, 215, 216, 238, 239, 240, 241, 242, 243, 244,
        245, 246, 253, 256, 258, 259, 260, 261, 262, 263, 9, 264, 265, 266, 267, 276, 282, 283, 284, 285, 286, 287,
        288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307
    };
    
    public static final int[] extraIds = {
        11
    };
    
    public static final int[] versionIds = {
        14
    };

}
