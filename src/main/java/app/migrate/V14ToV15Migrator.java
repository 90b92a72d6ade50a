/*
 * Copies a version-14 DataStore into a version-15 AbstractStore. MigrationRunner calls
 * backupDatabases, migrate and deleteOldDatabases when upgrading, and getSummary, cleanup and
 * deleteNewDatabases when stepping down. migrate opens both stores, starts a transaction on the
 * target, reads the password blobs, then copies settings, style data, events, icons, tables,
 * variables, synevels, reply sets and the schedule. It ends by logging a 705 record and setting 15
 * to 1. Synevels and reply sets are decrypted through tryKeys, which tests each password blob
 * against a check value held in the record.
 */
package app.migrate;

import app.crypto.Cipher;
import app.cipher.DecryptedResult;
import app.cipher.NoCipherResult;
import app.codec2.Codec;
import app.crypto.KeyStream;
import app.crypto.LongSeededStream;
import app.form.MelVar;
import app.form.MelVarEntry;
import app.model.ErrorRecord;
import app.model.SynevelRecord;
import app.model.Question;
import app.model.Reply;
import app.model.ReplySet;
import app.model.Variable;
import app.model.VariableRecord;
import app.model2.ColorPair;
import app.scheme.CipherScheme;
import app.scheme.Compressor;
import app.scheme.SchemeFive;
import app.scheme.SchemeFour;
import app.scheme.SchemeThree;
import app.scheme.SchemeTwo;
import app.signal.ValueHandler;
import app.store.EntryTable;
import app.util.DataUtils;
import app.repo.ContainerRepository;
import app.repo.DataStore;
import app.repo.SynevelRepository;
import app.repo.ReplySource;
import app.repo.VariableRepository;
import storage.AbstractStore;
import storage.Cursor2;
import storage.FileSystem;
import storage.Node;
import storage.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;

public class V14ToV15Migrator extends VersionMigrator {

	private final DataStore sourceStore;
	private final AbstractStore targetStore;
	private byte[][] passwordBlobs;
	private final short fromVersion;
	private final short toVersion;

	public V14ToV15Migrator(DataStore old, AbstractStore newStore, Codec settings, ValueHandler store) {
		super(settings, store);
		this.sourceStore = old;
		this.targetStore = newStore;
		fromVersion = 14;
		toVersion = 15;
		// Both fields are fixed just above and 14 + 1 equals 15, so this passes; it throws only if
		// those assignments stop differing by one.
		if (fromVersion + 1 != toVersion) {
			throw new RuntimeException("Difference between versions in Migrator is more than one: V" + fromVersion
					+ " -> V" + toVersion + ". Please check the DataaccessSPI imports used in the Migrator.");
		}
	}

	/**
	 * Needs passwordBlobs, which migrate reads before any synevel or reply set is handled.
	 */
	private Cipher resolveKey(app.store.Codec ref) {
		// A null key makes tryKeys return the key derived with the record's own data as salt.
		return tryKeys(ref, null, passwordBlobs);
	}

	/**
	 * Types 1 to 5 select a scheme; any other type yields a NoCipherResult, so null means only
	 * that no password matched. For each blob, a key of the scheme's size is derived with
	 * ref.getData() as salt and accepted when ref.encode(key) equals ref.getHeader(). With blobs
	 * {empty, p1, p2} where p1 matches, the empty blob gives null and is skipped, p1 is accepted
	 * and p2 is never tried. A non-null key argument rederives the result from the matching
	 * password with that key as salt.
	 */
	private Cipher tryKeys(app.store.Codec ref, byte[] key, byte[][] passwordBlobs2) {
		final byte code = ref.getType();
		switch (code) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				return new NoCipherResult();
		}
		CipherScheme scheme = null;
		switch (code) {
			case 1: scheme = new Compressor(); break;
			case 2: scheme = new SchemeTwo(); break;
			case 3: scheme = new SchemeThree(); break;
			case 4: scheme = new SchemeFour(); break;
			case 5: scheme = new SchemeFive(); break;
		}

		// the first password whose derived key matches the stored check value wins
		byte[] cipherKey = null;
		for (byte[] possibleKey : passwordBlobs2) {
			cipherKey = deriveKey(possibleKey, ref.getData(), scheme.getKeySize());
			if (cipherKey != null && DataUtils.bytesEqual(ref.getHeader(), ref.encode(cipherKey))) {
				if (key != null)
					cipherKey = deriveKey(possibleKey, key, scheme.getKeySize());
				break;
			}
			// Clears a key that failed the check, so it is not returned if no later blob matches.
			cipherKey = null;
		}
		if (cipherKey == null)
			return null;
		return new DecryptedResult(scheme, cipherKey);
	}

	/**
	 * An empty master gives null, which tryKeys treats as a non-matching password. The stream is
	 * seeded with the master bytes directly, uses 10 rounds and is cut to keySize. If the hash
	 * outputs 20 bytes, a 32-byte key is one full block plus 12 bytes of the next.
	 */
	private byte[] deriveKey(byte[] master, byte[] salt, int keySize) {
		if (DataUtils.isEmptyBytes(master))
			return null;
		final KeyStream klu = new LongSeededStream();
		klu.init(master, salt, 10);
		return klu.generate(keySize);
	}

	/**
	 * Settings 16, 17 and 18 are the candidate passwords, tried in that order.
	 */
	private byte[][] readPasswordBlobs(DataStore settings) {
		final byte[][] blobs = new byte[3][];
		for (int i = 0; i < blobs.length; i++)
			blobs[i] = settings.getBytes(i + 16);
		return blobs;
	}

	/**
	 * Copies each icon under its own id. Any exception ends the copy silently, keeps the icons
	 * already written, and migrate carries on.
	 */
	private void migrateKeyRecords(DataStore src, AbstractStore dest) {
		try {
			final short[] ids = src.getIconRepository().getIconIds();
			for (int i = 0; i < ids.length; i++) {
				final byte[] blob = src.getIconRepository().getIcon(ids[i]);
				dest.getAdapter().writeRecord(blob, ids[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each source container namespace gets a named record in the target, and every container in it
	 * is written there wrapped as a Variable.
	 */
	private void migrateTables(DataStore src, AbstractStore dest) throws Exception {
		final String[] names = src.getContainerNamespaces();
		for (String name : names) {
			final ContainerRepository sourceTable = src.getContainerRepository(name);
			final FileSystem targetTable = dest.openNamedRecord(name);
			final String[] keys = sourceTable.getContainerNames(null);
			for (String key2 : keys) {
				final MelVar melVar = sourceTable.getContainer(key2);
				targetTable.closeFile(new Variable(melVar));
			}
		}
	}

	/**
	 * A null entry table leaves the target without a schedule. Otherwise its usage is reset on the
	 * source table before the target factory takes it.
	 */
	private void migrateSchedule(DataStore src, AbstractStore dest) throws Exception {
		final EntryTable schedule = src.getRemoteSession().currentRecord();
		if (schedule != null) {
			schedule.resetUsage();
			dest.getFactory().saveRecord(schedule);
		}
	}

	/**
	 * Old error records are wrapped and appended to the target root, where the 702 and 705 records
	 * also go.
	 */
	private void migrateEvents(DataStore src, AbstractStore dest) throws Exception {
		final app.form.ErrorRecord[] events = src.getErrorRepository().readAllErrors();
		for (app.form.ErrorRecord event : events) {
			dest.getRoot().writeEntry(new ErrorRecord(event));
		}
	}

	/**
	 * Copies global variables by namespace name. Both flags are read once per namespace and passed
	 * to every VariableRecord built from it.
	 */
	private void migrateGroups(DataStore src, AbstractStore dest) throws Exception {
		final String[] ids = src.getGlobalVariableNamespaces();
		for (String id : ids) {
			final VariableRepository group = src.getGlobalVariableRepository(id);
			final Node rootEntry = dest.openNamed(id);
			final boolean sourceSupportsUpdate = group.supportsUpdate();
			final boolean targetIsOpen = rootEntry.isOpen();
			final String[] varNames = group.listVariableNames();
			for (String varName : varNames) {
				final MelVarEntry synevel = group.readVariable(varName);
				rootEntry.attach(new VariableRecord(synevel, settings, sourceSupportsUpdate, targetIsOpen));
			}
		}
	}

	/**
	 * Same copy as migrateGroups, for local namespaces keyed by int id through openById.
	 */
	private void migrateMoveletsById(DataStore src, AbstractStore dest) throws Exception {
		final int[] synevelUids = src.getLocalVariableNamespaces();
		for (int synevelId : synevelUids) {
			final VariableRepository vk = src.getLocalVariableRepository(synevelId);
			final Node rootEntry = dest.openById(synevelId);
			final boolean sourceSupportsUpdate = vk.supportsUpdate();
			final boolean targetIsOpen = rootEntry.isOpen();
			final String[] varNames = vk.listVariableNames();
			for (String varName : varNames) {
				final MelVarEntry synevel = vk.readVariable(varName);
				rootEntry.attach(new VariableRecord(synevel, settings, sourceSupportsUpdate, targetIsOpen));
			}
		}
	}

	/**
	 * Without a resolvable password the synevel is skipped: a 702 record is appended and setting
	 * 15 is set to 1, the same value migrate writes on success. Questions are parsed with the
	 * synevel cipher and key salt before being written.
	 */
	private void migrateSynevel(int synevelUid, DataStore src, AbstractStore dest) throws Exception {
		final SynevelRepository synevelDB = src.getSynevelRepository(synevelUid);
		final app.form.SyneVel synevel = synevelDB.getSynevelInfo();
		synevel.load(settings);

		final Cipher synevelCipher = resolveKey(synevel);

		if (synevelCipher == null) {
			final app.model.ErrorRecord fail = new app.model.ErrorRecord();
			fail.setTime(System.currentTimeMillis());
			fail.setCode((short) 702);
			fail.setMessage("Could not migrate Synevel (synevelUID=" + synevel.getModuleUid()
					+ ") due to missing encryption password.");
			fail.setErrorClass("MigrationManager");
			fail.setModuleId(synevel.getModuleUid());
			fail.setSeverity((byte) 2);
			dest.getRoot().writeEntry(fail);
			dest.setLong(15, 1L);
			return;
		}
		// Questions are written into a session opened for this synevel. synevel.getData() is also
		// the salt that tryKeys derived the key with.
		final Session dbManager = dest.openSession(new SynevelRecord(synevel, settings));
		final short[] questionKeys = synevelDB.listQuestionNums(synevel.getModuleUid());
		for (short questionId : questionKeys) {
			app.form.Question questionDB = synevelDB.readQuestion(questionId);
			questionDB.parse(settings, synevelCipher, synevel.getData());
			dbManager.writeEntry(new Question(questionDB, settings, synevelCipher, synevel.getData()));
		}
	}

	/**
	 * An exception from one synevel propagates out of migrate's steps, so later synevels, reply
	 * sets, the schedule and the success record are skipped.
	 */
	private void migrateMovelets(DataStore src, AbstractStore dest) throws Exception {
		final int[] synevelUids = src.findSynevelUids(new byte[0]);
		for (int i = 0; i < synevelUids.length; i++) {
			migrateSynevel(synevelUids[i], src, dest);
		}
	}

	/**
	 * Each id is copied with the getter and setter of its group's type, and a null value leaves
	 * the target setting unset. bl decides only whether long setting 3 is copied; migrate passes
	 * true.
	 */
	private void migrateSettings(DataStore src, AbstractStore dest, boolean bl) {
		int i;

		for (i = 0; i < textIds.length; i++) {
			String sVal = src.getString(textIds[i], null);
			if (sVal != null)
				dest.setString(textIds[i], sVal);
		}
		for (i = 0; i < summaryIds.length; i++) {
			Boolean bVal = src.getBoolean(summaryIds[i]);
			if (bVal != null)
				dest.setBoolean(summaryIds[i], bVal);
		}
		for (i = 0; i < binaryIds.length; i++) {
			Integer iVal = src.getInt(binaryIds[i]);
			if (iVal != null)
				dest.setInt(binaryIds[i], iVal);
		}
		for (i = 0; i < extraIds.length; i++) {
			int[] iAVal = src.getIntArray(extraIds[i]);
			if (iAVal != null)
				dest.setIntArray(extraIds[i], iAVal);
		}
		for (i = 0; i < plainIds.length; i++) {
			if (bl || plainIds[i] != 3) {
				Long lVal = src.getLong(plainIds[i]);
				if (lVal != null)
					dest.setLong(plainIds[i], lVal);
			}
		}
		for (i = 0; i < scheduleIds.length; i++) {
			byte[] oVal = src.getBytes(scheduleIds[i]);
			if (oVal != null)
				dest.setBytes(scheduleIds[i], oVal);
		}
		// Fixed ranges of 50 ids each: 80 to 129 are copied as bytes, 130 to 179 as booleans.
		for (i = 80; i <= 129; i++) {
			byte[] bVal = src.getBytes(i);
			if (bVal != null)
				dest.setBytes(i, bVal);
		}
		for (i = 130; i <= 179; i++) {
			Boolean oVal = src.getBoolean(i);
			if (oVal != null)
				dest.setBoolean(i, oVal);
		}
	}

	/**
	 * Each reply set resolves its cipher through the synevel found by getMuid. Unlike
	 * migrateSynevel, a missing password here does not set setting 15.
	 */
	private void migrateReplySets(DataStore src, AbstractStore dest) throws Exception {
		ReplySource[] replySets = src.getReplySources();
		for (ReplySource rsv : replySets) {
			final app.form.ReplySet replySet = rsv.getReply();
			replySet.parse(settings);
			final SynevelRepository synevelDB = src.getSynevelRepository(replySet.getMuid());
			final app.form.SyneVel synevel = synevelDB.getSynevelInfo();
			synevel.load(settings);
			final Cipher synevelCipher = resolveKey(synevel);
			if (synevelCipher == null) {
				final app.model.ErrorRecord fail = new app.model.ErrorRecord();
				fail.setTime(System.currentTimeMillis());
				fail.setCode((short) 702);
				fail.setMessage("Could not migrate ReplySet (synevelUID=" + synevel.getModuleUid()
						+ ") due to missing encryption password.");
				fail.setErrorClass("MigrationManager");
				fail.setModuleId(synevel.getModuleUid());
				fail.setSeverity((byte) 2);
				dest.getRoot().writeEntry(fail);
			} else {
				// Replies go through replaceItem on a handle opened for the reply set built with
				// the cipher; each reply is parsed with settings only.
				Cursor2 dbManager = dest.openHandle(new ReplySet(replySet, settings, synevelCipher));
				final app.form.Reply[] replies = rsv.getQuestions();
				for (app.form.Reply oldReply : replies) {
					oldReply.parse(settings);
					dbManager.replaceItem(new Reply(oldReply, settings));
				}
			}
		}
	}

	/**
	 * Setting 39 holds five entries of int, int and byte (45 bytes). They are rewritten unchanged
	 * and kept as ColorPairs for the defaults below. Setting 41 is read as up to 52 ints and
	 * always written back as 52 (208 bytes), replacing the raw copy made by migrateSettings. A
	 * setting 39 shorter than 45 bytes ends in an EOF error, which is rethrown as a bare
	 * RuntimeException and stops migrate's remaining steps.
	 */
	private void migrateStyleData(DataStore src, AbstractStore dest) {
		try {
			final byte[] oldColors = src.getBytes(41);
			final int[] newColors = new int[52];
			final byte[] entryData = src.getBytes(39);
			final ColorPair[] edits = new ColorPair[5];
			final boolean entityExists = !DataUtils.isEmptyBytes(entryData);
			if (entityExists) {
				final ByteArrayInputStream in = new ByteArrayInputStream(entryData);
				final DataInput readBuffer = new DataInputStream(in);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final DataOutput writeBuffer = new DataOutputStream(out);
				for (int i = 0; i < 5; i++) {
					final int color1 = readBuffer.readInt();
					final int color2 = readBuffer.readInt();
					final byte direction = readBuffer.readByte();
					final ColorPair colorPair = new ColorPair(color1, color2, direction, false);
					edits[i] = colorPair;
					writeBuffer.writeInt(color1);
					writeBuffer.writeInt(color2);
					writeBuffer.writeByte(direction);
				}
				dest.setBytes(39, out.toByteArray());
			}
			if (!DataUtils.isEmptyBytes(oldColors)) {
				final ByteArrayInputStream in = new ByteArrayInputStream(oldColors);
				final DataInput readBuffer = new DataInputStream(in);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final DataOutput writeBuffer = new DataOutputStream(out);
				// Once the data runs out, every further readInt fails, so each remaining index
				// takes its default. With 22 stored ints, index 22 gets 0, 23 gets 0xffaa00 and 26
				// copies index 6. Defaults copy only lower indices, which are already filled;
				// indices without a case keep 0.
				for (int i = 0; i < 52; i++) {
					try {
						newColors[i] = readBuffer.readInt();
					} catch (Exception e) {
						// colors missing from older data get defaults
						switch (i) {
							case 22:
								newColors[i] = 0;
								break;
							case 23:
							case 25:
								newColors[i] = 0xffaa00;
								break;
							case 24:
							case 28:
								newColors[i] = 0xd4d4d4;
								break;
							case 26:
							case 33:
							case 36:
								newColors[i] = newColors[6];
								break;
							case 27:
							case 29:
							case 34:
							case 50:
							case 51:
								newColors[i] = newColors[4];
								break;
							case 30:
							case 31:
							case 46:
								newColors[i] = newColors[5];
								break;
							case 32:
								newColors[i] = 0xc7c7c7;
								break;
							case 35:
							case 48:
								// Average of the second color pair from setting 39, or 0xffffff
								// when 39 was empty.
								if (edits[1] != null)
									newColors[i] = edits[1].average();
								else
									newColors[i] = 0xffffff;
								break;
							case 37:
							case 38:
								newColors[i] = 0xadadad;
								break;
							case 39:
							case 49:
								newColors[i] = newColors[3];
								break;
							case 40:
								newColors[i] = 0x858585;
								break;
							case 41:
								newColors[i] = 0xbfbfbf;
								break;
							case 42:
								newColors[i] = 0xe6e6e6;
								break;
							case 43:
							case 44:
							case 45:
								newColors[i] = 0xcccccc;
								break;
							case 47:
								newColors[i] = newColors[15];
								break;
							default:
								break;

						}
					}
				}
				for (int i = 0; i < 52; i++) {
					writeBuffer.writeInt(newColors[i]);
				}
				dest.setBytes(41, out.toByteArray());
			}
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * -1 prints as unknown; migrate passes 14 and 15, which gives "from V14 to V15".
	 */
	private ErrorRecord createSuccessMessage(short dataVersion, short applicationVersion) {
		final ErrorRecord record = new ErrorRecord();
		record.setTime(System.currentTimeMillis());
		record.setCode((short) 705);
		record.setMessage("Successful Client data migration from "
				+ (dataVersion == -1 ? "unknown" : "V" + dataVersion) + " to "
				+ (applicationVersion == -1 ? "unknown" : "V" + applicationVersion));
		record.setSeverity((byte) 1);
		return record;
	}

	/**
	 * Teardown errors are swallowed, but the finally still closes the source and resets the
	 * target.
	 */
	@Override
	public String cleanup() {
		try {
			targetStore.getFactory().disconnect();
			targetStore.getLocator().logout();
			targetStore.getTypeInfo().clear();
		} catch (Exception e) {
		} finally {
			sourceStore.close();
			targetStore.reset();
		}
		return null;
	}

	/**
	 * Both deletes share one try, so if deleting MD.db throws, TS.db is left in place.
	 */
	@Override
	public String deleteNewDatabases() {
		try {
			store.deleteFile(targetStore.readRecord("MD.db"));
			store.deleteFile(targetStore.readRecord("TS.db"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the version-14 files. The runner calls this only after migrate and upgradeFrom,
	 * since migrate reads from these files.
	 */
	@Override
	public String deleteOldDatabases() {
		try {
			store.deleteFile(sourceStore.readRecord("MD.db"));
			store.deleteFile(sourceStore.readRecord("TS.db"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies only MD.db, from the source record onto the target's MD.db path. The runner calls it
	 * before migrate opens either store.
	 */
	@Override
	public String backupDatabases() {
		try {
			store.copyFile(sourceStore.readRecord("MD.db"), targetStore.readRecord("MD.db"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Order matters. passwordBlobs must be set before synevels and reply sets resolve keys,
	 * migrateStyleData must follow migrateSettings to replace 39 and 41, and setting 15 is set
	 * after the copy of long setting 15. flushAll is reached only when every step succeeds; either
	 * way the source is closed and the target reset.
	 */
	@Override
	public String migrate() {
		try {
			sourceStore.open();
			targetStore.open();
			targetStore.getRegistry().initialize();
			targetStore.beginTransaction();
			passwordBlobs = readPasswordBlobs(sourceStore);
			migrateSettings(sourceStore, targetStore, true);
			migrateStyleData(sourceStore, targetStore);
			migrateEvents(sourceStore, targetStore);
			migrateKeyRecords(sourceStore, targetStore);
			migrateTables(sourceStore, targetStore);
			migrateGroups(sourceStore, targetStore);
			migrateMoveletsById(sourceStore, targetStore);
			migrateMovelets(sourceStore, targetStore);
			migrateReplySets(sourceStore, targetStore);
			migrateSchedule(sourceStore, targetStore);
			final ErrorRecord conversionLog = createSuccessMessage(fromVersion, toVersion);
			targetStore.getRoot().writeEntry(conversionLog);
			targetStore.setLong(15, 1L);
			targetStore.flushAll();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sourceStore.close();
			targetStore.reset();
		}
		return null;
	}

	/**
	 * Returns null; the runner calls it while stepping down and ignores the result.
	 */
	@Override
	public String getSummary() {
		return null;
	}
}
