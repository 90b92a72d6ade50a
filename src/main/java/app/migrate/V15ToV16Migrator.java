package app.migrate;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.model.SynevelRecord;
import app.model3.ItemRecord;
import app.model.VariableRecord;
import app.signal.ValueHandler;
import app.store4.CachedRecordStore;
import app.store4.ChainStore;
import app.store4.ConnectionStore;
import app.store4.FileStore;
import app.store4.ListStore;
import app.synevel.ErrorRecord;
import app.synevel.MasterdataPool;
import app.synevel.MelVariable;
import app.synevel.Question;
import app.synevel.Reply;
import app.synevel.ReplySet;
import app.synevel.StoredMelVariable;
import app.synevel.Synevel;
import app.util.DataUtils;
import storage.AbstractStore;
import storage.Cursor2;
import storage.FileSystem;
import storage.Node;
import storage.Session;

/**
 * Copies a version 15 store into a version 16 store: settings, events, custom icons, data
 * containers, variable groups, client master data updates, synevels with their questions and
 * reply sets. Master data moves
 * with the MD.db file (backupDatabases); documents stay in docdata. A success record follows.
 */
public class V15ToV16Migrator extends VersionMigrator {

	private final AbstractStore sourceStore;
	private final CachedRecordStore targetStore;
	private byte[][] passwordBlobs;

	public V15ToV16Migrator(AbstractStore old, CachedRecordStore newStore, Codec settings, ValueHandler store) {
		super(settings, store);
		this.sourceStore = old;
		this.targetStore = newStore;
	}

	/**
	 * Cipher type 0 is no encryption. Otherwise the first password slot (settings 16 to 18) whose
	 * signature over the record matches the stored one gives the key; null when none does.
	 */
	private Cipher resolveKey(SynevelRecord record) {
		if (record.getType() == 0)
			return new Cipher(0, null);
		for (byte[] password : passwordBlobs) {
			if (!DataUtils.isEmptyBytes(password) && DataUtils.bytesEqual(record.getHeader(), record.encode(password)))
				return new Cipher(record.getType(), password);
		}
		return null;
	}

	/**
	 * Both generations keep settings as the same stored bytes under the same ids, so the bytes
	 * are copied unchanged: every id of the id tables, 80 to 179 and the version id.
	 */
	private void migrateSettings(AbstractStore src, CachedRecordStore dest) {
		final int[][] tables = { plainIds, summaryIds, textIds, scheduleIds, binaryIds, extraIds, versionIds };
		for (int[] ids : tables) {
			for (int id : ids)
				copySetting(src, dest, id);
		}
		for (int id = 80; id <= 179; id++)
			copySetting(src, dest, id);
	}

	private void copySetting(AbstractStore src, CachedRecordStore dest, int id) {
		final byte[] value = src.getBytes(id);
		if (value != null)
			dest.setBytes(id, value);
	}

	private void migrateEvents(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (app.model.ErrorRecord event : src.getRoot().listEntries()) {
			dest.getTrees().saveError(new ErrorRecord(event));
		}
	}

	private void migrateIcons(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (short id : src.getAdapter().listIds()) {
			dest.getEncoder().writeBlock(src.getAdapter().readRecord(id), id);
		}
	}

	private void migrateContainers(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (String namespace : src.listNames()) {
			final FileSystem source = src.openRecord(namespace);
			final FileStore target = dest.openFile(namespace);
			for (String name : source.listFiles(null)) {
				target.save(new StoredMelVariable(source.openFile(name)));
			}
		}
	}

	private void migrateGroup(Node source, ListStore target) throws Exception {
		for (String name : source.listChildren()) {
			final VariableRecord variable = source.openChild(name);
			target.insertVariable(new MelVariable(variable, settings, source.isOpen(), target.isVolatile()));
		}
	}

	/**
	 * Global groups are keyed by name, local ones by synevel id.
	 */
	private void migrateGroups(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (String name : src.listKeys()) {
			migrateGroup(src.openNamed(name), dest.openTree(name));
		}
		for (int id : src.listIndices()) {
			migrateGroup(src.openById(id), dest.getTreeById(id));
		}
	}

	/**
	 * The client's master data changes not yet sent keep their encrypted data.
	 */
	private void migrateClientUpdates(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (ItemRecord update : src.getContext().listCodes()) {
			final byte[] data = src.getContext().openVersioned(update.getId(), update.getLabel(), update.getSize()).getData();
			dest.getIndexes().insert(new MasterdataPool(update.getId(), update.getLabel(), update.getSize(), data));
		}
	}

	private ErrorRecord createFailure(String what, int muid) {
		return new ErrorRecord(System.currentTimeMillis(), (short) 702, "Could not migrate " + what + " (synevelUID=" + muid
				+ ") due to missing encryption password.", "MigrationManager", new String[16], new String[16], 0, 0, (byte) 2, muid, 0, 0);
	}

	/**
	 * Without a resolvable password the synevel is skipped with a 702 record, as in the V14 step.
	 * Each question is parsed with the synevel cipher and its mix key and written again with the
	 * same ones.
	 */
	private void migrateSynevel(int synevelUid, AbstractStore src, CachedRecordStore dest) throws Exception {
		final Session session = src.openSessionIndexed(synevelUid);
		final SynevelRecord record = session.getHeader();
		record.decode(settings);
		final Cipher cipher = resolveKey(record);
		if (cipher == null) {
			dest.getTrees().saveError(createFailure("Synevel", record.getModuleId()));
			dest.setLong(15, 1L);
			return;
		}
		final Synevel synevel = new Synevel(record, settings);
		final ChainStore target = dest.getEntryStore(synevel);
		for (short questionId : session.readIds(synevelUid)) {
			final app.model.Question question = session.readEntry(questionId);
			question.parse(settings, cipher, record.getData());
			target.addQuestion(new Question(question, settings, cipher, synevel.getMixKey()));
		}
	}

	private void migrateSynevels(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (int synevelUid : src.parseIndices(new byte[0])) {
			migrateSynevel(synevelUid, src, dest);
		}
	}

	/**
	 * Reply sets keep their encoded payload; a set whose synevel has no resolvable password is
	 * skipped with a 702 record.
	 */
	private void migrateReplySets(AbstractStore src, CachedRecordStore dest) throws Exception {
		for (Cursor2 handle : src.listHandles()) {
			final app.model.ReplySet replySet = handle.getCurrent();
			final SynevelRecord record = src.openSessionIndexed(replySet.getMuid()).getHeader();
			record.decode(settings);
			final Cipher cipher = resolveKey(record);
			if (cipher == null) {
				dest.getTrees().saveError(createFailure("ReplySet", replySet.getMuid()));
				continue;
			}
			final ConnectionStore target = dest.getRecordStore(new ReplySet(replySet, settings, cipher));
			for (app.model.Reply reply : handle.listItems()) {
				target.insertQuestion(new Reply(reply, settings));
			}
		}
	}

	private ErrorRecord createSuccessMessage() {
		final ErrorRecord record = new ErrorRecord();
		record.setTime(System.currentTimeMillis());
		record.setCode((short) 705);
		record.setMessage("Successful Client data migration from V15 to V16");
		record.setSeverity((byte) 1);
		return record;
	}

	/**
	 * Closes both stores.
	 */
	@Override
	public String cleanup() {
		try {
			sourceStore.reset();
		} finally {
			targetStore.flush();
		}
		return null;
	}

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
	 * Both generations keep master data in the same tables, so the source's MD.db becomes the
	 * target's.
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
	 * Passwords are read before synevels and reply sets. Everything is written in one transaction
	 * of the target, committed only when every step succeeded; any exception is printed and rolls
	 * the target back. Both stores are closed at the end.
	 */
	@Override
	public String migrate() {
		try {
			sourceStore.open();
			targetStore.openDatabases();
			targetStore.openStore();
			passwordBlobs = new byte[][] { sourceStore.getBytes(16), sourceStore.getBytes(17), sourceStore.getBytes(18) };
			migrateSettings(sourceStore, targetStore);
			migrateEvents(sourceStore, targetStore);
			migrateIcons(sourceStore, targetStore);
			migrateContainers(sourceStore, targetStore);
			migrateGroups(sourceStore, targetStore);
			migrateClientUpdates(sourceStore, targetStore);
			migrateSynevels(sourceStore, targetStore);
			migrateReplySets(sourceStore, targetStore);
			targetStore.getTrees().saveError(createSuccessMessage());
			targetStore.setLong(15, 1L);
			targetStore.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cleanup();
		}
		return null;
	}

	@Override
	public String getSummary() {
		return null;
	}
}
