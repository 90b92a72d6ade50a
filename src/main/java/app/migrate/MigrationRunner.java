/*
 * Brings stored client data to version 16, one version at a time. migrate detects the stored
 * version and returns at 16 or below 14. Otherwise it shows a message themed by ThemeScheme, then
 * upgrade or downgrade recurse one version per call. Each step builds a VersionMigrator with
 * createMigrator and calls its methods in a fixed order. The shared instance's migrate is
 * synchronized, so concurrent callers run one after another.
 */
package app.migrate;

import app.codec2.Codec;
import app.events3.ClientContext2;
import app.repo.DataStore;
import app.signal.ValueHandler;
import app.store3.Profile;
import app.store4.CachedRecordStore;
import app.text2.TextCodec;
import storage.AbstractStore;

public class MigrationRunner {

	private short currentVersion;
	/**
	 * Eager singleton: created once in the static block, and the constructor is private.
	 */
	private static final MigrationRunner instance;

	static {
		instance = new MigrationRunner();
	}

	private MigrationRunner() {
	}

	/**
	 * Steps down one version per call. From 17 it asks createMigrator for 16; a non-null migrator
	 * gets getSummary, cleanup, store.downgradeFrom(17) and deleteNewDatabases, and the recursion
	 * continues until targetVersion.
	 */
	private void downgrade(short fromVersion, short targetVersion, Codec settings, ValueHandler store) {
		if (fromVersion == targetVersion)
			return;
		final short nextVersion = (short) (fromVersion - 1);
		final VersionMigrator migrator = createMigrator(nextVersion, settings, store);
		if (migrator != null) {
			migrator.getSummary();
			migrator.cleanup();
			store.downgradeFrom(fromVersion);
			migrator.deleteNewDatabases();
		}
		downgrade(nextVersion, targetVersion, settings, store);
	}

	public static MigrationRunner getInstance() {
		return instance;
	}

	/**
	 * Only 14 and 15 have migrators; any other version returns null, and the caller just moves on
	 * by one version.
	 */
	private VersionMigrator createMigrator(short newVersion, Codec settings, ValueHandler store) {
		switch (newVersion) {
			case 14: {
				final DataStore old = (DataStore) store.openStore((short) 14);
				final AbstractStore newStore = (AbstractStore) store.openStore((short) 15);
				return new V14ToV15Migrator(old, newStore, settings, store);
			}

			case 15: {
				final AbstractStore old = (AbstractStore) store.openStore((short) 15);
				final CachedRecordStore newStore = (CachedRecordStore) store.openStore((short) 16);
				return new V15ToV16Migrator(old, newStore, settings, store);
			}
		}
		return null;
	}

	private void upgrade(short fromVersion, short targetVersion, Codec settings, ValueHandler store) {
		if (fromVersion == targetVersion)
			return;
		// From 14, V14ToV15Migrator runs and upgradeFrom(14) is called; upgrade(15) then runs
		// V15ToV16Migrator, and upgrade(16) returns.
		final VersionMigrator migrator = createMigrator(fromVersion, settings, store);
		if (migrator != null) {
			migrator.backupDatabases();
			migrator.migrate();
			store.upgradeFrom(fromVersion);
			migrator.deleteOldDatabases();
		}
		upgrade((short) (fromVersion + 1), targetVersion, settings, store);
	}

	public synchronized void migrate(ValueHandler valueHandler, Codec settings, ClientContext2 clientContext, TextCodec textCodec,
			Profile profile) {
		if (valueHandler == null || settings == null)
			return;
		currentVersion = valueHandler.detectVersion((short) 14);
		if (currentVersion == 16)
			return;

		if (currentVersion < (short) 14)
			return;

		clientContext.showMessage(textCodec.strip("migration-text"), new ThemeScheme(profile));

		if (currentVersion < 16) {
			upgrade(currentVersion, (short) 16, settings, valueHandler);
		} else if (currentVersion > 16) {
			downgrade(currentVersion, (short) 16, settings, valueHandler);
		}
	}
}
