package app.menu.model;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.customization.CustomizationManager;
import app.data.DataAccessManager;
import delegates.ViewDelegate;
import app.error.ProtocolException;
import app.events3.ClientContext;
import app.events3.ClientContext2;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.EventSink;
import app.events3.Step2;
import app.index.Sorter;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.mel.KeyIndex;
import app.mel.MainMenuRunner;
import app.synevel.ExtendedRecord;
import app.synevel.Synevel;
import app.reply.SynevelState;
import app.store4.CachedRecordStore;
import app.store4.ChainStore;
import app.store4.ObjectStore;
import app.util.DataUtils;
import app.util.StringUtil;
import services.ServiceLocator;

/**
 * Holds the installed movelets, the category tree built from them, the push-sync queue and the
 * unlisted ids. It also holds the per-muid timers, the references used by data events and the
 * perform stack.
 */
public class ListManager {
	private DataAccessManager currentPerformManager = null;
	private boolean _changed;
	private CategoryTree _baseholder;
	private final Hashtable _listAll = new Hashtable();
	private Integer _nextTimeoutId;
	private long _nextTimeout;
	private boolean _needRefresh;
	private int _depth = 0;
	private final Stack _performStack;
	private Boolean _missingPassword;
	private Boolean _pendingRefresh;
	private final Hashtable _timeouts;
	private boolean _lastConfigFlag;
	private final Hashtable _stringRefs;
	private final Hashtable _longRefs;
	private final boolean _enableCache;
	private MainMenuRunner _runner;
	private final Hashtable _cache;
	private final ManagerFactory _misc;
	private long _lastUpdateTime;
	private final EventOptions _settings;
	private final boolean _debug;
	private final ServiceLocator _timeSupplier;
	private final CachedRecordStore _stores;
	private final ErrorLog _errorLogger;
	private final Hashtable _shadowList;
	private final Vector _unlistedMuids;
	private int _selectedIndex;
	private final Vector _pendingMuids;
	private final EventSink _queue;
	private final ClientContext2 _application;
	private final KeyIndex _hidden;
	private final AppSettings _state;
	private final CustomizationManager _manager;

	public ListManager(ManagerFactory bundle, CachedRecordStore stores, ErrorLog errorLogger, EventOptions misc2, ServiceLocator bundle2, EventSink queue, ClientContext2 application, ClientContext misc) {
		_needRefresh = true;
		_pendingRefresh = null;
		_changed = true;
		_timeouts = new Hashtable();
		_nextTimeoutId = null;
		// A null id together with MAX_VALUE means no timer is pending.
		_nextTimeout = java.lang.Long.MAX_VALUE;
		_missingPassword = null;
		_pendingMuids = new Vector();
		_stringRefs = new Hashtable();
		_longRefs = new Hashtable();
		_misc = bundle;
		_settings = misc2;
		misc2.getClient();
		_debug = false;
		_timeSupplier = bundle2;
		_stores = stores;
		_errorLogger = errorLogger;
		_shadowList = new Hashtable();
		_unlistedMuids = new Vector();
		_queue = queue;
		_application = application;
		_hidden = bundle.getCache();
		_state = bundle.getOptionStore();
		_manager = bundle.getCustomizationManager();
		_lastConfigFlag = _state.getConfigFlag();
		// Entry caching is enabled only when the runtime mode is 2.
		_enableCache = bundle.getPlatform().getNetworkInfo().getSpeedClass() == 2;
		_cache = new Hashtable();
		_performStack = new Stack();
	}

	public Stack getPerformStack() {
		// Returns the live stack, or null instead of an empty one, so callers must check for null.
		return _performStack.isEmpty()?null:_performStack;
	}

	// posts event 248 to the sink unless the last update was too recent
	private void scheduleRedraw() {
		final int target = _queue.getStateId();
		// A post happens only when more than 750 of sequence time (50 in fast mode) have passed
		// since markTime. The post is delayed by 1000 (60 in fast mode). The password dialog check
		// runs either way.
		if ((_settings.nextSequence() - _lastUpdateTime) > (_settings.isTimed() ? 50L : 750L)) {
			_queue.enqueue(target, 248, null, _settings.isTimed() ? 60 : 1000);
		}

		showMissingPasswordDialog();
	}

	/**
	 * Without a cipher only the runner is released and the tree keeps the item.
	 */
	private void executeSynevel(Synevel synevel, Cipher cipher) {
		if (cipher == null) {
			releaseRunner();

			return;
		}

		try {
			synevel.decodeData(_timeSupplier.getCompressionCodec(), false);

			String[] keys = synevel.decodeSubKeys(cipher);
			_baseholder.removeItem(keys,synevel);
		} finally {
			releaseRunner();
		}
	}

	/**
	 * Each list is replaced by a filtered copy. The key stays mapped even when its list becomes
	 * empty.
	 */
	private void removeFromRefs(Synevel synevel) {
		if ((synevel.getKeys() != null) && DataUtils.hasBytes(synevel.getTail())) {
			final long[] keys = synevel.getKeys();
			for (int i = 0, len = keys.length; i < len; i++) {
				final Long handle = new Long(keys[i]);
				Vector refs = new Vector();
				if (_stringRefs.containsKey(handle)) {
					refs = (Vector) _stringRefs.get(handle);
					final Vector destination = new Vector();
					for (int j = 0; j < refs.size(); j++) {
						final NamedItemRef ref = (NamedItemRef) refs.get(j);
						if (ref.getIndex() != synevel.getMuid()) {
							destination.add(ref);
						}
					}

					_stringRefs.put(handle, destination);
				}
			}
		}

		if ((synevel.getTimeStamps() != null) && DataUtils.hasBytes(synevel.getRawTail())) {
			final long[] keys = synevel.getTimeStamps();
			for (int i = 0, len = keys.length; i < len; i++) {
				final Long handle = new Long(keys[i]);
				Vector refs = new Vector();
				if (_longRefs.containsKey(handle)) {
					refs = (Vector) _longRefs.get(handle);
					final Vector destination = new Vector();
					for (int j = 0; j < refs.size(); j++) {
						final ItemRef ref = (ItemRef) refs.get(j);
						if (ref.getIndex() != synevel.getMuid()) {
							destination.add(ref);
						}
					}

					_longRefs.put(handle, destination);
				}
			}
		}
	}

	private void resetTimeouts() {
		_timeouts.clear();
		_nextTimeoutId = null;
		_nextTimeout = java.lang.Long.MAX_VALUE;
	}

	private void releaseRunner() {
		if (_runner != null) {
			_runner.releaseState();
			_runner = null;
		}
	}

	private void releasePerformer() {
		if (currentPerformManager != null) {
			currentPerformManager.close();
		}
	}

	private Cipher resolveSynevel(Synevel synevel, boolean markAsProtected) {
		final Cipher decoder = _misc.cipherFor(synevel);
		// Only the first miss raises the flag. null means not flagged yet, TRUE means the dialog
		// is due, FALSE means it was shown. updateEntry sets TRUE directly.
		if ((decoder == null) && markAsProtected && (_missingPassword == null)) {
			_missingPassword = Boolean.TRUE;
		}

		return decoder;
	}

	private PreparedSynevel createListEntry(Integer muid, boolean bUpdateCache) {
		try {
			final Synevel m = (Synevel) _listAll.get(muid);
			// Unknown and extended movelets give no list entry; createLeafEntry builds the
			// extended ones.
			if ((m == null) || m.isExtended()) {
				return null;
			} else if (_enableCache && !bUpdateCache && _cache.containsKey(muid)) {
				return (PreparedSynevel) _cache.get(muid);
			} else {
				final Cipher key = _misc.cipherFor(m);
				final String name = readTitle(m, key);
				final String desc = readSubtitle(m, key);
				final String tag = m.decodeDisplayName(key);
				// Narrowed to byte, so a property of 300 is stored as 44.
				final byte kind = (byte) readLongProperty(m, key);
				final long ts = readCode(m, key);
				final String meleC = m.decodeSummary(key);
				final Short recordLength = new Short((short) (m.getPower()));
				final String meleC2 = readSummary(m, key);
				final boolean unique = m.isTrailerFlag();
				final DataStore ds = new DataStore(_manager, _misc.getPlatform().getProfile());
				final String[] keys = m.getSubMoveNames();
				final String[] data = m.decodeSubMoveData(key);
				final byte[][] selectors = m.getSubMoveExtra();
				for (int i = 0, len = (keys == null) ? 0 : keys.length; i < len; i++) {
					// Without selectors the value is encoded with the platform default charset;
					// with selectors encodeLabel may run a script. data needs an entry for every
					// key.
					final byte[] bytes = (selectors == null) ? data[i].getBytes() : encodeLabel(m, key, selectors[i], data[i]);
					ds.put(keys[i], bytes);
				}

				final PreparedSynevel dest = new PreparedSynevel(m.getMuid(), name, desc, tag, kind, ts, 100, ds, meleC, recordLength, meleC2, unique);
				if (_enableCache) {
					_cache.put(muid, dest);
				}

				return dest;
			}
		} finally {
			// All the script reads above may share one runner for this muid; it is released once
			// here.
			releaseRunner();
		}
	}

	private void applyPendingRefresh() {
		if ((_pendingRefresh != null) || _state.isRefreshRequired()) {
			// The pending value selects init mode, and the state's refresh-required flag selects
			// preserveRecovery.
			rebuild((_pendingRefresh == null) ? false : _pendingRefresh.booleanValue(), _state.isRefreshRequired());
			_pendingRefresh = null;
			_changed = true;
		}
	}

	private PreparedSynevel[] buildEntries(Vector vIds, boolean forceDecode) {
		if (vIds != null) {
			final Vector filtered = new Vector(vIds.size());
			for (int i = 0, len = vIds.size(); i < len; i++) {
				final PreparedSynevel pm = createListEntry((Integer) vIds.elementAt(i), forceDecode);
				if (pm != null) {
					filtered.addElement(pm);
				}
			}

			final PreparedSynevel[] reply = new PreparedSynevel[filtered.size()];
			filtered.copyInto(reply);

			Sorter.sortArray(reply);

			return reply;
		} else {
			return new PreparedSynevel[0];
		}
	}

	private PreparedSynevelWithFlags createLeafEntry(Integer muid) {
		try {
			final Synevel m = (Synevel) _listAll.get(muid);
			if (m == null) {
				return null;
			}

			if (!m.isExtended()) {
				return null;
			}

			final Cipher key = _misc.cipherFor(m);
			final String name = readTitle(m, key);
			final String desc = readSubtitle(m, key);
			final String tag = m.decodeDisplayName(key);
			final byte kind = (byte) readLongProperty(m, key);
			final long ts = readCode(m, key);
			final String meleC = readSummary(m, key);
			final boolean unique = m.isTrailerFlag();
			return new PreparedSynevelWithFlags(m.getMuid(), name, desc, tag, kind, ts, 100, new CategoryFlags(m), meleC, unique);
		} finally {
			releaseRunner();
		}
	}

	private CategoryTree findNode(String[] idx) {
		CategoryTree ch = _baseholder;
		if (idx != null) {
			for (int i = 0; i < idx.length; i++) {
				ch = ch.getChild(idx[i]);
				if (ch == null) {
					return null;
				}
			}
		}

		return ch;
	}

	private PreparedEntry[] collectChildren(byte type, String[] idx) {
		final CategoryTree ch = findNode(idx);
		if (ch != null) {
			final Integer[] movelets = ch.getItemIdsAtLevel(type);
			final CategoryTree[] children = ch.getChildrenAtLevel(type);
			final int items = movelets.length;
			final int catItems = children.length;
			final PreparedEntry[] dest = new PreparedEntry[items + catItems];
			int j = 0;
			for (int i = 0; i < items; i++) {
				dest[j++] = createListEntry(movelets[i], false);
			}

			for (int i = 0; i < catItems; i++) {
				final CategoryTree child = children[i];
				String pa = child.getPath();
				// A blank category path shows the quicklaunch-label resource instead.
				if (StringUtil.isBlank(pa)) {
					pa = _misc.getResourceProvider().strip("quicklaunch-label");
				}

				dest[j++] = new PreparedCategory(child.getName(), child.getSubtext(), child.getTag(), child.getKind(), new Integer(child.countItems()), child.getVersion(), pa, child.getIcon(), child.getHint(), child.isExpanded());
			}

			Sorter.sortArray(dest);
			return dest;
		} else {
			return null;
		}
	}

	private void ensureRunner(Synevel synevel, Cipher cipher, boolean errors) {
		try {
			if (_runner == null) {
				_runner = new MainMenuRunner(_misc, cipher, synevel, errors);
			} else if (_runner.getCount() != synevel.getMuid()) {
				_runner.releaseState();
				_runner = new MainMenuRunner(_misc, cipher, synevel, errors);
			}
		} catch (Exception e) {
			throw new ProtocolException((short) 52, synevel + "/" + cipher + "/" + errors, e, (byte) 3, new Integer(synevel.getMuid()));
		}
	}

	private PreparedMenuHierarchy addSubtree(CategoryTree ch, PreparedMenuHierarchy sub, String[] ctx, String[] path, Integer performId, boolean isMainMenu) {
		// Read once before the recursion. releasePerformer only closes the manager, so a closed
		// but not cleared performer still counts here.
		final Integer preTaskMuid = (currentPerformManager == null) ? null : new Integer(currentPerformManager.getSynevel().getMuid());
		final Enumeration children2 = ch.getTopLevelChildren().elements();
		final Vector entries = new Vector();
		PreparedMenuHierarchy result = sub;
		while (children2.hasMoreElements()) {
			final CategoryTree child = (CategoryTree) children2.nextElement();
			final String name = child.getName();
			final String desc = child.getSubtext();
			final String tag = child.getTag();
			final byte kind = child.getKind();
			final int count = child.countItems();
			final long ts = child.getVersion();
			final String lab = child.getHint();
			final boolean b = child.isExpanded();
			String[] ctxChild;
			if (ctx != null) {
				ctxChild = new String[ctx.length + 1];
				System.arraycopy(ctx, 0, ctxChild, 0, ctx.length);
			} else {
				ctxChild = new String[1];
			}

			ctxChild[ctxChild.length - 1] = name;
			String[] pathChild = null;
			// pathChild is the rest of the path below this child, or null when the child is off
			// the path, so matching only continues along the path.
			if ((path != null) && (path.length > 0) && path[0].equals(name)) {
				pathChild = new String[path.length - 1];
				System.arraycopy(path, 1, pathChild, 0, pathChild.length);
			}

			final PreparedMenuHierarchy pmChild = new PreparedMenuHierarchy(_manager, new ItemKey(ctxChild), name, desc, new Integer(count), tag, kind, ts, lab, b);
			// Children whose id is null or not positive are skipped together with their whole
			// subtree.
			if ((pmChild.getId() != null) && (pmChild.getId().intValue() > 0)) {
				final PreparedMenuHierarchy pmResult = addSubtree(child, pmChild, ctxChild, pathChild, performId, isMainMenu);
				entries.addElement(pmChild);
				// With no performer, the node for the last path element is the one marked as
				// loaded.
				if (preTaskMuid == null) {
					if ((path != null) && (path.length == 1) && path[0].equals(name)) {
						pmChild.markLoaded();
					}
				}

				// Only levels within _depth become the returned node. With path {"A","B"} and
				// _depth 1 the node for A is returned, since B's context has length 2. With _depth
				// 2 the node for B is returned.
				if ((path != null) && (path.length > 0) && path[0].equals(name) && (_depth >= (ctxChild.length))) {
					result = pmResult;
				}
			}
		}

		if (isMainMenu) {
			final Vector preparedMuids = ch.getVisibleItemIds();
			final Vector preparedEntries = new Vector();
			for (int i = 0; i < preparedMuids.size(); i++) {
				PreparedSynevel prepared;
				final Integer muid = (Integer) preparedMuids.get(i);
				// The performer's synevel bypasses the cache and is rebuilt; it is also the entry
				// marked loaded below.
				if ((preTaskMuid != null) && preTaskMuid.equals(muid)) {
					prepared = createListEntry(muid, true);
				} else {
					prepared = createListEntry(muid, false);
				}

				if (prepared != null) {
					preparedEntries.add(prepared);
				}
			}

			final PreparedSynevel[] dest = new PreparedSynevel[preparedEntries.size()];
			preparedEntries.copyInto(dest);
			Sorter.sortArray(dest);
			for (int i = 0; i < dest.length; i++) {
				final ItemKey key = new ItemKey(ctx, (Integer) dest[i].getData());
				final PreparedMenuHierarchy child = new PreparedMenuHierarchy(_manager, key, dest[i].formatName(false), dest[i].getSubtext(), dest[i].getId(), dest[i].getHotkey(), dest[i].getIcon(), dest[i].getPriority(), dest[i].getSpokenName(), dest[i].isUseNameAsVoiceCommand());
				if (dest[i].getData().equals(preTaskMuid)) {
					child.markLoaded();
				}

				entries.addElement(child);
			}
		}

		final PreparedMenuHierarchy[] array = new PreparedMenuHierarchy[entries.size()];
		entries.copyInto(array);
		Sorter.sortArray(array);
		sub.setChildren(array);
		return result;
	}

	private void renderSynevel(Synevel synevel, Cipher cipher) {
		// Without a cipher nothing is decoded and the tree is left as it is.
		if (cipher == null) {
			return;
		}

		try {
			synevel.decodeData(_timeSupplier.getCompressionCodec(), false);
			final String[] keys = synevel.decodeSubKeys(cipher);
			final String[] data = synevel.decodeSubValues(cipher);
			final String[] targets = synevel.decodeSubTargets(cipher);
			final byte[] types = synevel.getSubTypes();
			final byte[] fonts = synevel.getSubFlags();
			final byte[] levels = synevel.getSubLevels();
			final String[] options = synevel.decodeSubParams(cipher);
			final String[] prompts = synevel.getSubNames();
			final boolean[] required = synevel.getSubEnabled();
			final Integer muid = new Integer(synevel.getMuid());
			boolean active = !(_settings.getPushSyncMode() > 0 && _unlistedMuids.contains(muid));
			final boolean exec = active && (synevel.getFlag() == 0);
			// A synevel is shown only if all of these hold: it is not unlisted under push-sync,
			// and it has flag 0. It must also pass its visibility script, or, when it has none,
			// report hasEffect.
			active = exec ? (DataUtils.hasBytes(synevel.getExtraD()) ? isVisible(synevel, cipher) : synevel.hasEffect()) : false;
			if (active) {
				_baseholder.merge(keys, data, targets, types, fonts, levels, options, prompts, required,synevel, readCode(synevel, cipher));
			} else {
				_baseholder.removeItem(keys,synevel);
			}

			// The synevel stops being pending whether it was merged or removed.
			_pendingMuids.remove(muid);
		} finally {
			releaseRunner();
		}
	}

	private void refreshEntries(Enumeration muids, boolean updateCachedEntries) {
		try {
			// The method returns early only when no refresh is flagged and the given enumeration
			// is empty. A null enumeration still runs the push-sync pass.
			if (!_needRefresh && (muids != null) && !muids.hasMoreElements()) {
				return;
			}

			if (muids != null) {
				Synevel m;
				while (muids.hasMoreElements()) {
					final Integer muid = (Integer) muids.nextElement();
					m = (Synevel) _listAll.get(muid);
					if (m != null) {
						final Cipher key = resolveSynevel(m, false);
						renderSynevel(m, key);
						if (_enableCache && (key != null) && updateCachedEntries) {
							createListEntry(new Integer(m.getMuid()), true);
						}
					} else if ((_settings.getPushSyncMode() <= 0) || !_unlistedMuids.contains(muid)) {
						releasePerformer();
						final ChainStore entry = _stores.getIndexEntry(muid);
						if (entry == null) {
							continue;
						}

						m = entry.getSynevel();
						renderSynevel(m, resolveSynevel(m, true));
						// Only movelets with flag 0 join _listAll. Others are still rendered,
						// which removes them from the tree.
						if (m.getFlag() == 0) {
							_listAll.put(new Integer(m.getMuid()), m);
						}

						entry.close();
					}
				}
			}

			if (_settings.getPushSyncMode() > 0) {
				ExtendedRecord cached;
				for (final Enumeration enq = _shadowList.elements(); enq.hasMoreElements();) {
					cached = (ExtendedRecord) enq.nextElement();
					final Integer muid = cached.getMuid();
					if (!_unlistedMuids.contains(muid) && !_listAll.containsKey(muid)) {
						// Queued records join the list only at version 2, and only if they are
						// neither unlisted nor already listed.
						if (cached.getVersion() == 2) {
							_listAll.put(muid, cached);
							renderSynevel(cached, resolveSynevel(cached, false));
						}
					}
				}

				for (final Enumeration enq = _unlistedMuids.elements(); enq.hasMoreElements();) {
					final Integer muid = (Integer) enq.nextElement();
					Synevel m = (Synevel) _listAll.get(muid);
					if (m == null) {
						releasePerformer();
						final ChainStore entry = _stores.getIndexEntry(muid);
						if (entry == null) {
							continue;
						}

						m = entry.getSynevel();
						entry.close();
					}

					// renderSynevel treats unlisted ids as inactive, so this removes them from the
					// tree. The id then leaves _listAll and the queue but stays in _unlistedMuids.
					renderSynevel(m, resolveSynevel(m, false));
					_listAll.remove(muid);
					_shadowList.remove(muid);
				}
			}
		} catch (Exception e) {
			throw new ProtocolException((short) 56, this, e, (byte) 3);
		} finally {
			// Cleared even on failure, so a failed refresh does not run again until something sets
			// the flag.
			_needRefresh = false;
		}
	}

	/**
	 * Names are parallel to keys. Every call appends new refs, so registering the same synevel
	 * twice leaves duplicates.
	 */
	private void registerRefs(Synevel synevel) {
		if ((synevel.getKeys() != null) && DataUtils.hasBytes(synevel.getTail())) {
			final long[] handles = synevel.getKeys();
			final String[] refs = synevel.getNames();
			for (int i = 0, len = handles.length; i < len; i++) {
				final Long key = new Long(handles[i]);
				final String name = refs[i];
				Vector dest;
				if (_stringRefs.containsKey(key)) {
					dest = (Vector) _stringRefs.get(key);
				} else {
					dest = new Vector();
					_stringRefs.put(key, dest);
				}

				dest.add(new NamedItemRef(synevel.getMuid(), key, name));
			}
		}

		if ((synevel.getTimeStamps() != null) && DataUtils.hasBytes(synevel.getRawTail())) {
			final long[] handles = synevel.getTimeStamps();
			for (int i = 0, len = handles.length; i < len; i++) {
				final Long key = new Long(handles[i]);
				Vector dest;
				if (_longRefs.containsKey(key)) {
					dest = (Vector) _longRefs.get(key);
				} else {
					dest = new Vector();
					_longRefs.put(key, dest);
				}

				dest.add(new ItemRef(synevel.getMuid(), key));
			}
		}
	}

	private long readLongProperty(Synevel synevel, Cipher key) {
		final byte[] scriptC = synevel.getExtraC();
		if (DataUtils.hasBytes(scriptC)) {
			releasePerformer();
			ensureRunner(synevel, key, false);
			try {
				return _runner.evalToLong(scriptC);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 353, synevel + "/" + StringUtil.byteArrayToString(scriptC), e, (byte) 2, new Integer(synevel.getMuid())));
			}
		}

		// Used when there is no script C or when it fails.
		return synevel.getCategory();
	}

	/**
	 * Preloads every non-empty script of the synevel into a runner kept for its muid. When there
	 * are no scripts, no cipher is resolved.
	 */
	private void syncRunnerValues(Synevel synevel) {
		final byte[] pi = synevel.getExtraA();
		final byte[] version = synevel.getExtraB();
		final byte[] actions = synevel.getExtraC();
		final byte[] row = synevel.getExtraE();
		final byte[][] steps = synevel.getSubMoveExtra();
		final byte[] error = synevel.getTrailer();
		try {
			final boolean loadTitle = DataUtils.hasBytes(pi);
			final boolean loadSub = DataUtils.hasBytes(version);
			final boolean loadProperty = DataUtils.hasBytes(actions);
			final boolean loadCode = DataUtils.hasBytes(row);
			boolean loadSteps = false;
			for (int i = 0; i < steps.length; i++) {
				if (DataUtils.hasBytes(steps[i])) {
					loadSteps = true;

					break;
				}
			}

			final boolean loadSummary = DataUtils.hasBytes(error);
			if (!loadTitle && !loadProperty && !loadSub && !loadCode && !loadSteps && !loadSummary) {
				return;
			}

			final Cipher key = _misc.cipherFor(synevel);
			ensureRunner(synevel, key, false);
			if (loadTitle) {
				_runner.loadScript(pi, synevel.getMuid());
			}

			if (loadSub) {
				_runner.loadScript(version, synevel.getMuid());
			}

			if (loadProperty) {
				_runner.loadScript(actions, synevel.getMuid());
			}

			if (loadCode) {
				_runner.loadScript(row, synevel.getMuid());
			}

			if (loadSteps) {
				for (int i = 0; i < steps.length; i++) {
					if (DataUtils.hasBytes(steps[i])) {
						_runner.loadScript(steps[i], synevel.getMuid());
					}
				}
			}

			if (loadSummary) {
				_runner.loadScript(error, synevel.getMuid());
			}
		} catch (Exception e) {
		}
	}

	private void runScriptWithTime(Synevel m, Long key, String data, long ts) {
		byte[] mel = m.getRawTail();
		if (DataUtils.hasBytes(mel)) {
			// The tail script is evaluated to bytes, which are then called as a function with the
			// key, the data and the flag. The inner ProtocolExceptions are caught by the outer
			// handler and only reported.
			try {
				ensureRunner(m, _misc.cipherFor(m), true);
				try {
					try {
						mel = _runner.evalToBytes(mel);
					} catch (Exception e) {
						throw new ProtocolException((short) 368, "mel=" + StringUtil.byteArrayToString(mel), e, (byte) 2, new Integer(m.getMuid()));
					}

					try {
						final Object[] params = { key, data, new Long(ts) };
						_runner.callFunction(mel, params);
					} catch (Exception e) {
						throw new ProtocolException((short) 368, "melFunction=" + StringUtil.byteArrayToString(mel), e, (byte) 2, new Integer(m.getMuid()));
					}
				} finally {
					releaseRunner();
				}
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 368, key + "/" + data + "/" + ts, e, (byte) 2, new Integer(m.getMuid())));
			}
		}
	}

	private void syncDisplayScript(Synevel synevel) {
		final byte[] title = synevel.getExtraD();
		try {
			if (DataUtils.hasBytes(title)) {
				ensureRunner(synevel, _misc.cipherFor(synevel), false);
				_runner.loadScript(title, synevel.getMuid());
			}
		} catch (Exception e) {
			_errorLogger.handleException(new ProtocolException((short) 350, synevel + "/" + StringUtil.byteArrayToString(title), e, (byte) 2, new Integer(synevel.getMuid())));
		}
	}

	private void runScriptWithTwoArgs(Synevel m, Long key, String data1, String data2, long ts) {
		byte[] mel = m.getTail();
		if (DataUtils.hasBytes(mel)) {
			try {
				ensureRunner(m, _misc.cipherFor(m), true);
				try {
					try {
						mel = _runner.evalToBytes(mel);
					} catch (Exception e) {
						throw new ProtocolException((short) 367, "mel=" + StringUtil.byteArrayToString(mel), e, (byte) 2, new Integer(m.getMuid()));
					}

					try {
						final Object[] params = { key, data1, data2, new Long(ts) };
						_runner.callFunction(mel, params);
					} catch (Exception e) {
						throw new ProtocolException((short) 367, "melFunction=" + StringUtil.byteArrayToString(mel), e, (byte) 2, new Integer(m.getMuid()));
					}
				} finally {
					releaseRunner();
				}
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 367, key + "," + data1 + "/" + data2 + "/" + ts, e, (byte) 2, new Integer(m.getMuid())));
			}
		}
	}

	/**
	 * Script A supplies the title when present. On its absence or failure decodeLabel is used, and
	 * the runner is left open for later reads.
	 */
	private String readTitle(Synevel synevel, Cipher key) {
		final byte[] scriptA = synevel.getExtraA();
		if (DataUtils.hasBytes(scriptA)) {
			releasePerformer();
			ensureRunner(synevel, key, false);
			try {
				return _runner.evalToString(scriptA);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 355, synevel + "/" + StringUtil.byteArrayToString(scriptA), e, (byte) 2, new Integer(synevel.getMuid())));
			}
		}

		return synevel.decodeLabel(key);
	}

	private long readCode(Synevel synevel, Cipher key) {
		final byte[] scriptE = synevel.getExtraE();
		if (DataUtils.hasBytes(scriptE)) {
			releasePerformer();
			ensureRunner(synevel, key, false);
			try {
				// The script result is narrowed to short before widening back to long, so 70000
				// comes out as 4464.
				return ((short) _runner.evalToLong(scriptE));
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 354, synevel + "/" + StringUtil.byteArrayToString(scriptE), e, (byte) 2, new Integer(synevel.getMuid())));
			}
		}

		return synevel.getTimeStamp();
	}

	private void runInitScript(Synevel synevel, Cipher cipher) {
		final byte[] scriptG = synevel.getExtraG();
		if (DataUtils.hasBytes(scriptG)) {
			ensureRunner(synevel, cipher, true);
			try {
				_runner.runBytes(scriptG);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 351, synevel + "/" + StringUtil.byteArrayToString(scriptG), e, (byte) 2, new Integer(synevel.getMuid())));
			} finally {
				releaseRunner();
			}
		}
	}

	private String readSubtitle(Synevel synevel, Cipher key) {
		final byte[] scriptB = synevel.getExtraB();
		if (DataUtils.hasBytes(scriptB)) {
			releasePerformer();
			ensureRunner(synevel, key, false);
			try {
				return _runner.evalToString(scriptB);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 369, synevel + "/" + StringUtil.byteArrayToString(scriptB), e, (byte) 2, new Integer(synevel.getMuid())));
			}
		}

		return synevel.decodeText(key);
	}

	private byte[] encodeLabel(Synevel m, Cipher key, byte[] sel, String label) {
		// A null or empty selector yields the label's UTF-8 bytes, or null for a null label. A
		// failing selector script falls through to the same UTF-8 result.
		if ((sel == null) || (sel.length <= 0)) {
			try {
				return ((label != null) ? label.getBytes("UTF-8") : null);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 50, "encoding not supported. falling back to system default enconding", (byte) 2));
				return label.getBytes();
			}
		}

		if (DataUtils.hasBytes(sel)) {
			releasePerformer();
			ensureRunner(m, key, false);
			try {
				return _runner.evalToBytes(sel);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 419, m + "/" + StringUtil.byteArrayToString(sel), e, (byte) 2, new Integer(m.getMuid())));
			}
		}

		try {
			return ((label != null) ? label.getBytes("UTF-8") : null);
		} catch (Exception e) {
			_errorLogger.handleException(new ProtocolException((short) 50, "encoding not supported. falling back to system default enconding", (byte) 2));
			return label.getBytes();
		}
	}

	private boolean isVisible(Synevel m, Cipher key) {
		final byte[] scriptD = m.getExtraD();
		if (DataUtils.hasBytes(scriptD)) {
			releasePerformer();
			ensureRunner(m, key, false);
			try {
				return _runner.evalToBool(scriptD);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 350, m + "/" + StringUtil.byteArrayToString(scriptD), e, (byte) 2, new Integer(m.getMuid())));
			} finally {
				releaseRunner();
			}
		}

		// Also reached when the visibility script throws, so a failing script leaves the synevel
		// visible.
		return true;
	}

	private String readSummary(Synevel synevel, Cipher key) {
		final byte[] scriptH = synevel.getTrailer();
		if (DataUtils.hasBytes(scriptH)) {
			releasePerformer();
			ensureRunner(synevel, key, false);
			try {
				return _runner.evalToString(scriptH);
			} catch (Exception e) {
				_errorLogger.handleException(new ProtocolException((short) 355, synevel + "/" + StringUtil.byteArrayToString(scriptH), e, (byte) 2, new Integer(synevel.getMuid())));
			}
		}

		return synevel.getExtraName();
	}

	private void showMissingPasswordDialog() {
		if (isMissingPassword()) {
			_application.notifyUser(_manager.getUpdater().getIcon(false), _misc.getResourceProvider().strip("info-title"), _misc.getResourceProvider().strip("missing-password"), true, _misc.getResourceProvider().strip("command-ok"), new ViewDelegate(_manager, _state));

			// Set to FALSE rather than null, so resolveSynevel does not raise the flag again until
			// clearMissingPassword or setPendingRefresh(true) resets it.
			_missingPassword = Boolean.FALSE;
		}
	}

	public void resetSelection() {
		if (_settings.getPushSyncMode() > 0) {
			_selectedIndex = 0;
		}
	}

	public void cancelQueued(int muid) {
		if (_settings.getPushSyncMode() > 0) {
			final Integer id = new Integer(muid);
			// Only queued muids are cancelled; if the synevel is also listed, it is removed fully.
			if (_shadowList.remove(id) != null) {
				final Synevel synevel = (Synevel) _listAll.get(id);
				if (synevel != null) {
					removeItem(synevel);
				}

				_changed = true;
			}
		}
	}

	public void refreshAll() {
		applyPendingRefresh();
		// The pending rebuild is applied first, so the drained ids render into the new tree.
		refreshEntries(_hidden.drainPending().keys(), true);
		showMissingPasswordDialog();
	}

	public void clearQueued() {
		if (_settings.getPushSyncMode() > 0) {
			// Iterate over a copy of the keys, because removeItem also removes from _shadowList
			// during the loop.
			for (final Enumeration enq = DataUtils.copyEnumeration(_shadowList.keys()); enq.hasMoreElements();) {
				final Integer id = (Integer) enq.nextElement();
				if (_shadowList.remove(id) != null) {
					final Synevel synevel = (Synevel) _listAll.get(id);
					if (synevel != null) {
						removeItem(synevel);
					}

					_changed = true;
				}
			}

			_shadowList.clear();
			_unlistedMuids.removeAllElements();
			resetSelection();
		}
	}

	public void clearPerformer() {
		if (currentPerformManager != null) {
			releasePerformer();
			currentPerformManager = null;
			_performStack.removeAllElements();
			_changed = true;
		}
	}

	public Synevel[] getAllMovelets() {
		final Enumeration idx = _listAll.keys();
		final Synevel[] all = new Synevel[_listAll.size()];
		int i = 0;
		while (idx.hasMoreElements()) {
			all[i++] = (Synevel) _listAll.get(idx.nextElement());
		}

		return all;
	}

	public short[] getCodes(String[] index) {
		if (index != null) {
			CategoryTree ch = _baseholder;
			final short[] all = new short[index.length];
			for (int i = 0; i < index.length; i++) {
				ch = ch.getChild(index[i]);
				// The walk stops at the first missing name, and the remaining slots stay 0.
				// getKind is a byte, so the sum stays within short range.
				if (ch == null) {
					break;
				} else {
					all[i] = (short) (ch.getKind() + 228);
				}
			}

			return all;
		} else {
			return new short[0];
		}
	}

	public int getDepth() {
		return _depth;
	}

	public String[] getNames(String[] index) {
		if (index != null) {
			CategoryTree ch = _baseholder;
			final String[] all = new String[index.length];
			for (int i = 0; i < index.length; i++) {
				ch = ch.getChild(index[i]);
				// The walk stops at the first missing name, and the remaining slots stay null.
				if (ch == null) {
					break;
				} else {
					all[i] = ch.getHint();
				}
			}

			return all;
		} else {
			return new String[0];
		}
	}

	public PreparedSynevelWithFlags[] getUniqueChildren(String[] index) {
		final CategoryTree ch = findNode(index);
		if (ch == null) {
			return null;
		}

		final Vector leafs = ch.getPinnedIds();
		// A node without a pinned list gives null rather than an empty array.
		if (leafs == null) {
			return null;
		}

		int count = leafs.size();
		final Hashtable table = new Hashtable();
		for (int i = 0; i < count; i++) {
			final PreparedSynevelWithFlags pm = createLeafEntry((Integer) leafs.elementAt(i));
			if (pm != null) {
				final String name = pm.getFlags().getName();
				if (table.containsKey(name)) {
					final PreparedEntry px = (PreparedSynevelWithFlags) table.get(name);
					// With >=, a later leaf of equal priority replaces the earlier one under the
					// same flags name.
					if (pm.getPriority() >= px.getPriority()) {
						table.put(name, pm);
					}
				} else {
					table.put(pm.getFlags().getName(), pm);
				}
			}
		}

		count = table.size();
		final PreparedSynevelWithFlags[] dest = new PreparedSynevelWithFlags[count];
		int j = 0;
		final Enumeration enq = table.elements();
		while (enq.hasMoreElements()) {
			dest[j] = (PreparedSynevelWithFlags) enq.nextElement();
			j++;
		}

		Sorter.sortArray(dest);
		return dest;
	}

	public PreparedMenuHierarchy buildTree(String[] path, Integer performId, boolean runPerform) {
		refreshAll();
		// Cleared after refreshAll, which may itself set it, so hasChanged afterwards reports only
		// later changes.
		_changed = false;
		PreparedMenuHierarchy start = new PreparedMenuHierarchy(_manager, new ItemKey(new String[0]), _state.getRootName(), null, null, null, (short) 60, 0L, null, false);
		start = addSubtree(_baseholder, start, new String[0], path, performId, runPerform);
		return start;
	}

	public ExtendedRecord getQueuedSynevel(int muid) {
		return (ExtendedRecord) _shadowList.get(muid);
	}

	public Integer remainingTime(boolean add) {
		if (_nextTimeoutId != null) {
			// Milliseconds until the earliest deadline, narrowed to int. With add the value is
			// padded by 60000, so a deadline 5000 ms away yields 65000.
			int value = (int) (_nextTimeout - System.currentTimeMillis());
			return new Integer(add ? (value + 60000) : value);
		} else {
			return null;
		}
	}

	public PreparedCategory[] getLeafMovelets(String[] categories) {
		try {
			final CategoryTree ch = findNode(categories);
			if (ch == null) {
				return new PreparedCategory[0];
			}

			final Enumeration allChildren = ch.getTopLevelChildren().keys();
			final Vector subCatst = new Vector();
			String name;
			while (allChildren.hasMoreElements()) {
				name = (String) allChildren.nextElement();
				// Blank names and subcategories without items are left out.
				if (StringUtil.isBlank(name)) {
					continue;
				}

				final CategoryTree chch = ch.getChild(name);
				if (chch.countItems() > 0) {
					subCatst.addElement(new PreparedCategory(chch.getName(), chch.getSubtext(), chch.getTag(), chch.getKind(), new Integer(chch.countItems()), chch.getVersion(), chch.getHint(), chch.isExpanded()));
				}
			}

			final PreparedCategory[] dest = new PreparedCategory[subCatst.size()];
			subCatst.copyInto(dest);
			Sorter.sortArray(dest);
			return dest;
		} catch (Exception e) {
			throw new ProtocolException((short) 55, _baseholder, e, (byte) 3);
		}
	}

	public PreparedEntry[] getAllChildren(String[] index) {
		final PreparedCategory[] cat = getLeafMovelets(index);
		final PreparedSynevel[] mel = getVisibleMovelets(index);
		// Movelets are placed before categories, but the final order comes from the sort.
		final PreparedEntry[] all = new PreparedEntry[mel.length + cat.length];
		for (int i = 0; i < mel.length; i++) {
			all[i] = mel[i];
		}

		for (int i = 0; i < cat.length; i++) {
			all[mel.length + i] = cat[i];
		}

		Sorter.sortArray(all);
		return all;
	}

	public PreparedSynevel[] getVisibleMovelets(String[] dir) {
		try {
			final CategoryTree ch = findNode(dir);
			if (ch == null) {
				return new PreparedSynevel[0];
			}

			return buildEntries(ch.getVisibleItemIds(), false);
		} catch (Exception e) {
			throw new ProtocolException((short) 53, _baseholder, e, (byte) 3);
		}
	}

	public PreparedEntry[] getAppItems(String[] categories) {
		return collectChildren((byte) 2, categories);
	}

	public PreparedEntry[] getFolderItems(String[] categories) {
		return collectChildren((byte) 1, categories);
	}

	public int getDepthSelected() {
		// The selected index only applies while push-sync is on and something is queued.
		return (_settings.getPushSyncMode() > 0) && (_shadowList.size() > 0) ? _selectedIndex : 0;
	}

	public int[] getQueuedIds() {
		if ((_settings.getPushSyncMode() > 0) && (_shadowList.size() > 0)) {
			// The order follows Hashtable enumeration and is not stable.
			final Enumeration idx = _shadowList.keys();
			final int[] all = new int[_shadowList.size()];
			for (int i = 0; i < all.length; i++) {
				all[i] = ((Integer) idx.nextElement()).intValue();
			}

			return all;
		} else {
			return null;
		}
	}

	public ItemKey[] buildPaths(String[] categories, Integer id) {
		if (categories == null) {
			return new ItemKey[0];
		}

		// With fewer categories than _depth no keys are built.
		final int catLength = categories.length - _depth;
		if (catLength < 0) {
			return new ItemKey[0];
		}

		// Example: categories {"A","B","C"} with _depth 1 give {A,B} and {A,B,C}, plus {A,B,C}
		// with the id when one is given.
		final ItemKey[] out = new ItemKey[catLength + ((id == null) ? 0 : 1)];
		for (int i = 0; i < catLength; i++) {
			final String[] prefix = new String[_depth + i + 1];
			System.arraycopy(categories, 0, prefix, 0, _depth + i + 1);
			out[i] = new ItemKey(prefix);
		}

		if (id != null) {
			out[out.length - 1] = new ItemKey(categories, id);
		}

		return out;
	}

	public void updateEntry(ExtendedRecord record, boolean initMode) {
		try {
			final Cipher cipher = resolveSynevel(record, false);
			final ObjectStore movelets = _stores.getRecordLists();
			final Codec codec = _misc.getPlatform().getCompressionCodec();
			if ((_settings.getPushSyncMode() > 0) && !record.isReady()) {
				final Integer id = new Integer(record.getMuid());
				_unlistedMuids.removeElement(id);
				if (!_shadowList.containsKey(id) && !_listAll.containsKey(id)) {
					if (initMode) {
						try {
							record.decodeData(codec, false);
						} catch (Exception e) {
							record = ExtendedRecord.recoverEntry(record, codec, movelets, e);
						}
					}

					final byte version = record.getVersion();
					// Version 1 is queued only. Version 2 is queued and also listed. Versions 4
					// and 5 are queued and become the selected index. Any other version stores
					// nothing but still sets _changed below.
					switch (version) {
						case 1:
							_shadowList.put(id, record);
						break;
						case 2:
							_shadowList.put(id, record);
							_listAll.put(id, record);
							if (!record.isExtended()) {
								renderSynevel(record, cipher);
							}

							_needRefresh = true;
						break;
						case 4:
						case 5:
							_selectedIndex = version;
							_shadowList.put(id, record);
						break;
					}

					_changed = true;

					// A record is persisted only if the store has none for it, and never during
					// init.
					if ((movelets.getEvent(record.getMuid()) == null) && !initMode) {
						record.encode(codec);
						movelets.saveEvent(record);
					}

					if (!initMode) {
						if (cipher == null) {
							_missingPassword = Boolean.TRUE;
						}

						scheduleRedraw();
					}
				}

				// Update requests go out outside init, or during init only when sync is disabled.
				// They are sent only for records that have a cipher, are already stored and are
				// not modified.
				if ((!initMode || !_misc.getPlatform().getNetworkInfo().isEnabled())) {
					if (cipher != null) {
						if (movelets.eventExists(id)) {
							if (!record.getModified()) {
								try {
									record.bindTo(_misc.getPlatform().getCompressionCodec(), false);
								} catch (Exception e) {
									record = ExtendedRecord.recoverEntry(record, codec, movelets, e);
								}

								final ItemDescriptor request = new ItemDescriptor(record, cipher);
								_application.submit(request);
							}
						}
					}
				}
			} else {
				// When push-sync is off or the record is ready, only an init pass submits a
				// request. The record must be ready, encrypted and unmodified and must have a
				// cipher; the request's flag is set to false.
				if (initMode && record.isReady() && (cipher != null)) {
					if (record.getEncrypted()) {
						if (!record.getModified()) {
							try {
								record.bindTo(_misc.getPlatform().getCompressionCodec(), false);
							} catch (Exception e) {
								record = ExtendedRecord.recoverEntry(record, codec, movelets, e);
							}

							final ItemDescriptor request = new ItemDescriptor(record, cipher);
							request.setFlagged(false);
							_application.submit(request);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in this method is reported and not rethrown.
			_errorLogger.handleException(new ProtocolException((short) 59, record.getMuid(), e, (byte) 3, new Integer(record.getMuid())));
		}
	}

	public void hideSynevel(int muid, boolean initMode) {
		if (_settings.getPushSyncMode() > 0) {
			final Integer id = muid;
			// hide only installed movelets
			final Synevel synevel = (Synevel) _listAll.get(id);
			if (synevel != null) {
				_unlistedMuids.addElement(id);
				_shadowList.remove(id);
				renderSynevel(synevel, resolveSynevel(synevel, false));
				if (!initMode) {
					_needRefresh = true;
					_changed = true;
					scheduleRedraw();
				}
			}

			// Progress is reported even when the muid was not installed.
			_application.cancelNotification(muid);
		}
	}

	public boolean isMissingPassword() {
		return (_missingPassword != null) && _missingPassword.booleanValue();
	}

	public boolean isOnStack(int muid) {
		return _performStack.isEmpty() ? false : (_performStack.search(new Integer(muid)) != -1);
	}

	public boolean isListed(int muid) {
		boolean result = false;
		if (_settings.getPushSyncMode() > 0) {
			final Integer id = new Integer(muid);
			result = _shadowList.containsKey(id) || _unlistedMuids.contains(id);
		}

		return result;
	}

	public boolean hasChanged() {
		// The snapshot is refreshed on every call, so a config change is reported only once.
		// _changed is not cleared here; buildTree clears it.
		final boolean configChanged = (_lastConfigFlag != _state.getConfigFlag());
		// compute the result
		final boolean returningValue = configChanged || _changed || _needRefresh || ((_pendingRefresh != null) && _pendingRefresh.booleanValue());
		// cache it
		_lastConfigFlag = _state.getConfigFlag();
		return returningValue;
	}

	public void reloadAll(boolean initMode, boolean preserveRecovery) {
		try {
			rebuild(initMode, preserveRecovery);
		} catch (Exception e) {
			throw new ProtocolException((short) 50, initMode && preserveRecovery, e, (byte) 3);
		}
	}

	public void fireDataEvent(final long handle, final String string, final int event) {
		final Long key = new Long(handle);
		if (_longRefs.containsKey(key)) {
			final Vector refs = (Vector) _longRefs.get(key);
			for (int i = 0; i < refs.size(); i++) {
				final ItemRef ref = (ItemRef) refs.get(i);
				if (ref.matchesId(key)) {
					final Synevel synevel = (Synevel) _listAll.get(new Integer(ref.getIndex()));
					// The flag is passed as the time argument. Event 68 gives 1; event 70 gives 2,
					// or 3 when string is null; other events give 0.
					long flag = 0;
					switch (event) {
						case 68:
							flag = 1;
						break;
						case 70:
							flag = (string == null) ? 3 : 2;
						break;
					}

					runScriptWithTime(synevel, key, string, flag);
				}
			}
		}
	}

	public void fireNamedEvent(long handle, String name, String data, int event) {
		final Long key = new Long(handle);
		if (_stringRefs.containsKey(key)) {
			final Vector refs = (Vector) _stringRefs.get(key);
			for (int i = 0; i < refs.size(); i++) {
				final NamedItemRef ref = (NamedItemRef) refs.get(i);
				if (ref.matches(key, name)) {
					final Synevel synevel = (Synevel) _listAll.get(new Integer(ref.getIndex()));
					// Events 60, 62 and 64 map to 1, 2 and 3; other events give 0.
					long flag = 0;
					switch (event) {
						case 60:
							flag = 1;
						break;
						case 62:
							flag = 2;
						break;
						case 64:
							flag = 3;
						break;
					}

					runScriptWithTwoArgs(synevel, key, name, data, flag);
				}
			}
		}
	}

	public void refreshIfCached(Integer muid) {
		if (_enableCache && _listAll.containsKey(muid)) {
			final Synevel synevel = (Synevel) _listAll.get(muid);
			final Cipher key = _misc.cipherFor(synevel);
			// Without a cipher the cached entry is left as it is.
			if (key != null) {
				createListEntry(muid, true);
			}
		}
	}

	/**
	 * Pops the perform stack first, then re-renders only this muid and updates its cached entry.
	 */
	public void showSingle(Integer muid) {
		popPerform();
		final Vector v = new Vector();
		v.addElement(muid);
		refreshEntries(v.elements(), true);
		_changed = true;
	}

	public Integer popPerform() {
		return _performStack.isEmpty() ? null : (Integer) _performStack.pop();
	}

	public void rebuild(boolean initMode, boolean preserveRecovery) {
		try {
			_needRefresh = true;
			_baseholder = new CategoryTree();
			// With neither flag set, the existing movelets are re-rendered into the fresh tree and
			// the store is not read.
			if (!preserveRecovery && !initMode) {
				refreshEntries(_listAll.keys(), false);
				return;
			}

			final byte[] data = _state.getEncodedSettings();
			releasePerformer();
			final int[] ids = _stores.decodeInts(data);
			// The encoded settings hold the muid list. The list, the references and the timers are
			// rebuilt from it.
			_listAll.clear();
			_stringRefs.clear();
			_longRefs.clear();
			_timeouts.clear();
			for (int i = 0; i < ids.length; i++) {
				final int muid = ids[i];
				final Integer id = new Integer(muid);
				if (_settings.getPushSyncMode() > 0) {
					_shadowList.remove(id);
				}

				final ChainStore idxEntryM = _stores.getIndexEntry(muid);
				if (idxEntryM != null) {
					try {
						final Synevel synevel = idxEntryM.getSynevel();
						if (synevel != null) {
							// Data is decoded before any script runs. Init scripts run only in
							// init mode.
							synevel.decodeData(_timeSupplier.getCompressionCodec(), true);
							if (initMode) {
								runInitScript(synevel, _misc.cipherFor(synevel));
							}

							syncDisplayScript(synevel);
							if (_enableCache) {
								syncRunnerValues(synevel);
							}

							_listAll.put(id, synevel);
							// Must follow the put, because updateTimeout looks the synevel up in
							// _listAll.
							updateTimeout(id, true);
							registerRefs(synevel);
						}
					} finally {
						// Released in finally so that a failing synevel does not keep its store
						// entry open.
						idxEntryM.close();
					}
				}

				_stores.isOpen();
			}

			refreshEntries(_listAll.keys(), false);
		} catch (Exception e) {
			throw new ProtocolException((short) 50, initMode && preserveRecovery, e, (byte) 3);
		}
	}

	public void pushPerform(Integer id) {
		// Null and duplicate ids are rejected with code 60, so each muid appears at most once on
		// the stack.
		if ((id != null) && !_performStack.contains(id)) {
			_performStack.push(id);
		} else {
			throw new ProtocolException((short) 60, StringUtil.vectorToString(_performStack) + " + " + id, (byte) 4, id);
		}
	}

	public void removeSynevel(int muid) {
		if (_debug) {
			new StringBuilder().append("removeSynevel(muid=").append(muid).append(")");
			throw null;
		}

		try {
			final Synevel synevel = (Synevel) _listAll.get(new Integer(muid));
			if (synevel != null) {
				removeItem(synevel);
			}
		} catch (Exception e) {
			throw new ProtocolException((short) 57, muid, e, (byte) 3);
		}
	}

	/**
	 * Removes a synevel from the tree, the list, the timers, the hidden keys, the cache, the queue
	 * and the references. The tree is only touched when a cipher resolves, and the
	 * missing-password flag may be raised here.
	 */
	public void removeItem(Synevel synevel) {
		// decode synevel and remove from catalog
		executeSynevel(synevel, resolveSynevel(synevel, true));

		// remove from listAll
		final Integer muid = synevel.getMuid();
		// This must come before resetTimeout, because updateTimeout only drops the timer once the
		// synevel is no longer found in _listAll.
		_listAll.remove(muid);

		// remove eventual timeouts
		resetTimeout(muid);

		// remove from hidden items
		_hidden.removeKey(muid);

		_changed = true;

		if (_enableCache) {
			_cache.remove(muid);
		}

		if (_settings.getPushSyncMode() > 0) {
			_unlistedMuids.removeElement(muid);
			_shadowList.remove(muid);
		}

		_application.cancelNotification(synevel.getMuid());

		removeFromRefs(synevel);
	}

	public void clearTimeoutFor(int muid) {
		resetTimeout(new Integer(muid));
	}

	public void resetTimeout(Integer id) {
		updateTimeout(id, false);
	}

	public void updateTimeout(Integer id, boolean initMode) {
		final Synevel synevel = (Synevel) _listAll.get(id);
		if (synevel == null) {
			_timeouts.remove(id);
		} else {
			final short timeout = synevel.getRecordLength();
			// No timer is kept for a synevel without a cipher, with a zero length, with flag 1, or
			// with a negative length outside init.
			if ((_misc.cipherFor(synevel) == null) || (timeout == 0) || ((timeout < 0) && !initMode) || (synevel.getFlag() == 1)) {
				_timeouts.remove(id);
			} else {
				// Only reached with a nonzero length, and with a negative one only during init.
				// The magnitude is taken as seconds, so -30 gives a deadline 30000 ms from now.
				// The 1000L keeps the multiplication in long.
				final long millis = Math.abs(timeout) * 1000L;
				final long tmp = System.currentTimeMillis() + millis;
				_timeouts.put(id, new Long(tmp));
			}
		}

		// Rescan every remaining deadline so _nextTimeoutId and _nextTimeout always name the
		// earliest one. With no entries left they fall back to null and Long.MAX_VALUE. On a tie,
		// whichever key the enumeration yields first is kept.
		Integer temp = null;
		long result = java.lang.Long.MAX_VALUE;
		final Enumeration idx = _timeouts.keys();
		while (idx.hasMoreElements()) {
			final Integer key = (Integer) idx.nextElement();
			final Long value = (Long) _timeouts.get(key);
			if (result > value.longValue()) {
				result = value.longValue();
				temp = key;
			}
		}

		_nextTimeoutId = temp;
		_nextTimeout = result;
	}

	@Override
	public String toString() {
		return "ListManager=[ _baseholder=" + _baseholder + "; _listAll.size=" + _listAll.size() + "; _currentPerformManager=" + currentPerformManager + "]";
	}

	public void clearMissingPassword() {
		_missingPassword = null;
	}

	public void setDepth(int value) {
		_depth = value;
	}

	public void markTime() {
		_lastUpdateTime = _settings.nextSequence();
	}

	public Integer takeNextTimeout() {
		final Integer key = _nextTimeoutId;
		// updateTimeout runs with initMode false. It rearms the returned id from now if its length
		// is positive and drops it if the length is negative or the synevel is gone. The earliest
		// deadline is then recomputed.
		resetTimeout(key);
		return key;
	}

	public void addSynevel(Synevel synevel) {
		Synevel toAdd = synevel;
		try {
			toAdd.decodeData(_timeSupplier.getCompressionCodec(), true);
			// The synevel is accepted unless both the stored settings bytes and its name bytes are
			// non-empty and differ. An empty value on either side accepts it.
			if (!DataUtils.isEmptyBytes(_state.getEncodedSettings()) && !DataUtils.isEmptyBytes(toAdd.getNameBytes())) {
				if (!DataUtils.bytesEqual(_state.getEncodedSettings(), toAdd.getNameBytes())) {
					return;
				}
			}

			final Cipher key = resolveSynevel(toAdd, true);
			final Integer imuid = new Integer(toAdd.getMuid());
			_listAll.put(imuid, toAdd);
			if (toAdd.isReady() && !_shadowList.contains(imuid)) {
				final ObjectStore movelets = _stores.getRecordLists();
				final ExtendedRecord record = new ExtendedRecord((byte) 0, false, true, true, true, toAdd);

				if (movelets.getEvent(imuid) == null) {
					record.encode(_timeSupplier.getCompressionCodec());
					_stores.getRecordLists().saveEvent(record);
				}

				if (key != null) {
					final ItemDescriptor request = new ItemDescriptor(record, key);
					_application.submit(request);
				}
			}

			if (_settings.getPushSyncMode() > 0) {
				_unlistedMuids.removeElement(imuid);
				_shadowList.remove(imuid);
			}

			// Must follow the put into _listAll, for the same lookup reason as in rebuild.
			updateTimeout(imuid, true);
			_needRefresh = true;

			_changed = true;

			syncDisplayScript(toAdd);
			if (_enableCache) {
				syncRunnerValues(toAdd);
			}

			renderSynevel(toAdd, key);
			registerRefs(toAdd);
		} catch (Exception e) {
			// Every failure while adding surfaces as code 58 with the muid.
			throw new ProtocolException((short) 58, toAdd, e, (byte) 3, toAdd != null ? new Integer(toAdd.getMuid()) : null);
		}
	}

	public SynevelState startSynevel(int muid, Step2 state) {
		// Set before anything else, so the next refresh runs even if starting fails.
		_needRefresh = true;
		if (_debug) {
			new StringBuilder().append("startSynevel(muid=").append(muid).append(")");
			throw null;
		}

		try {
			// Drops any previous performer and empties the perform stack before the new one is
			// created.
			clearPerformer();
			currentPerformManager = new DataAccessManager(_misc, muid, 0, 0, new byte[64][]);
			SynevelState m;
			try {
				m = new SynevelState(_misc, state, state, state, _settings, currentPerformManager, _errorLogger, _timeSupplier, (byte) 0, null);
				// pushPerform throws when the muid is already on the stack; that reaches the
				// caller as code 51.
				pushPerform(muid);
				_application.cancelNotification(muid);
				_stores.getRecordLists().setEventStatus(muid, false);
			} finally {
				// The performer is closed and the runner released even on success. The closed
				// manager stays referenced until clearPerformer.
				currentPerformManager.close();
				releaseRunner();
			}

			return m;
		} catch (Exception e) {
			throw new ProtocolException((short) 51, muid, e, (byte) 3);
		}
	}

	public void reset() {
		_cache.clear();
		resetTimeouts();
		_pendingMuids.clear();
		clearQueued();
		clearMissingPassword();
	}

	public void setPendingRefresh(boolean refresh) {
		if (refresh) {
			// A true refresh clears the missing-password state so the dialog can show again.
			_missingPassword = null;
		}

		// Once a true request is pending, a later false does not downgrade it. applyPendingRefresh
		// consumes it.
		if ((_pendingRefresh == null) || !_pendingRefresh.booleanValue()) {
			_pendingRefresh = new Boolean(refresh);
		}
	}
}
