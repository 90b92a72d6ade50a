/*
 * Drives one SyncManager run and also serves as the data source for the progress view. advance
 * starts the sync once while holding a lock on the manager, and on later calls refreshes statistic
 * rows. Once the manager stops, it picks the cancel, new-data or no-change target and returns it
 * either directly or wrapped in a ControllerStateSyncDone summary. Rows live in statesByType,
 * keyed by kind byte: orderedTypes keeps their first-seen order, and pendingAdds and
 * pendingUpdates record what apply still has to push to an EventCallback. After the manager stops,
 * transition returns a copy that shares the rows but starts with empty queues.
 */
package app.controller;

import app.kinds.Tier;
import app.layout.ExtendedSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.customization.CustomizationManager;
import app.text2.TextCodec;
import app.events3.StartupHooks;
import app.events3.Step2;
import app.events3.ControllerEvent;
import app.events3.StatusLevel;
import app.events2.ChangeAcceptor;
import app.events2.ChangeTracker;
import app.layout.Reader2;
import app.layout.Slice;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.form3.PositionFactory;
import app.kinds.KindEntry;
import app.data.DataAccessManager;
import app.bluetooth.callback.EventCallback;
import event.EventInfo;
import app.util.DataUtils;
import app.util.StringUtil;
import app.text.TextLayout;
import app.text.TextWidthMeasurer;
import sync.SyncManager;
import delegates.ViewDelegate;

public class ControllerStateSync implements Step2, Reader2, ChangeAcceptor, ExtendedSource {
    /**
     * Three spaces placed in front of both status texts.
     */
    private static final String INDENT = "   ";
    private final ManagerFactory managerFactory;
    private final AppSettings settings;
    private final CustomizationManager resources;
    private final TextCodec strings;
    private final StartupHooks helper;
    private final SyncManager syncManager;
    private final Step2 targetStateNewMovelets;
    private final Step2 targetStateNoChange;
    private final Step2 targetStateCancel;
    /**
     * True until the first advance call has started the sync; copies carry it over, so a copy made
     * before that call still starts the sync.
     */
    private boolean pendingStart;
    private final boolean needsLegacyPath;
    private final byte type;
    private final int[] params;
    private final DataAccessManager extras;
    private final int widthHint;
    private final int heightHint;
    private final boolean immediate;
    /**
     * Set once per sync type in the constructor; when true, a stopped sync always goes through the
     * summary state.
     */
    private final boolean deferred;
    private final Color2 iconNormal;
    private final Color2 iconHover;
    private final Color2 iconDisabled;
    private final Color2 iconSelected;
    private final boolean showBase;
    /**
     * Label per kind byte, built once; getLabels hands every one of them to the column layout,
     * whether or not its row is shown.
     */
    private final Hashtable labels;
    private final boolean showExtended;
    private final boolean showWide;
    private final boolean showCompact;
    /**
     * Rows by kind byte; getStates reads them in orderedTypes order, while getBorders reads them
     * in Hashtable order.
     */
    private final Hashtable statesByType;
    /**
     * Kind bytes whose rows were created since the last apply; apply sends each one as a new
     * indicator and then clears the list.
     */
    private final Vector pendingAdds;
    private final Vector orderedTypes;
    /**
     * Kind bytes whose text changed since the last apply; apply drains this list the same way.
     */
    private final Vector pendingUpdates;
    /**
     * FALSE at start, TRUE after code 242 arrives with the sync completed, and null once apply has
     * sent the back-button label; getLabel picks the cancel message for both TRUE and null.
     */
    private volatile Boolean syncMessageFlag;
    /**
     * Manager state copied at the start of each advance; selectState compares it with 276.
     */
    private int status = 0;
    /**
     * Column widths from the last computeSpacing call, passed on to the summary state.
     */
    private int[] lastPositions;
    /**
     * Starts true, so the first apply on a sync that is not yet completed reports false through
     * setBackButtonEnabled.
     */
    private boolean prevReady = true;
    private String lastTitle;
    /**
     * Number of dots the next getTitleText call appends.
     */
    private int titleDots;

    public ControllerStateSync(ManagerFactory managerFactory, Step2 targetStateNewMovelets, Step2 targetStateNoChange, Step2 targetStateCancel, byte type, boolean needsLegacyPath, DataAccessManager extras, int widthHint, int heightHint, boolean immediate) {
        this(managerFactory, targetStateNewMovelets, targetStateNoChange, targetStateCancel, type, needsLegacyPath, null, extras, widthHint, heightHint, immediate);
    }

    public ControllerStateSync(ManagerFactory managerFactory, Step2 targetStateNewMovelets, Step2 targetStateNoChange, Step2 targetStateCancel, byte type, int[] params, int widthHint, int heightHint, boolean immediate) {
        this(managerFactory, targetStateNewMovelets, targetStateNoChange, targetStateCancel, type, false, params, null, widthHint, heightHint, immediate);
    }

    /**
     * Both public constructors end here: the boolean form passes null params, and the array form
     * passes null extras with needsLegacyPath false.
     */
    private ControllerStateSync(ManagerFactory managerFactory, Step2 targetStateNewMovelets, Step2 targetStateNoChange, Step2 targetStateCancel, byte type, boolean needsLegacyPath, int[] params, DataAccessManager extras, int widthHint, int heightHint, boolean immediate) {
        this.managerFactory = managerFactory;
        this.settings = managerFactory.getOptionStore();
        this.resources = managerFactory.getCustomizationManager();
        this.strings = managerFactory.getResourceProvider();
        this.helper = managerFactory.getStartupHooks();
        this.syncManager = managerFactory.getSyncManager();
        this.targetStateNewMovelets = targetStateNewMovelets;
        this.targetStateNoChange = targetStateNoChange;
        this.targetStateCancel = targetStateCancel;
        this.pendingStart = true;
        this.needsLegacyPath = needsLegacyPath;
        this.type = type;
        this.params = params;
        this.extras = extras;
        this.widthHint = widthHint;
        this.heightHint = heightHint;
        this.immediate = immediate;
        // Types 17 to 20 never force the summary; type 49 follows the shutdown summary setting,
        // and any other type follows the general one.
        switch (type) {
            default:
                this.deferred = this.settings.isSyncSummaryShown();
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                this.deferred = false;
                break;
            case 49:
                this.deferred = this.settings.isShutdownSyncSummaryShown();
                break;
        }
        this.iconNormal = PositionFactory.createSeedA(managerFactory);
        this.iconHover = PositionFactory.createSeedC(managerFactory);
        this.iconDisabled = PositionFactory.createSeedI(managerFactory);
        this.iconSelected = PositionFactory.createSeedH(managerFactory);
        this.showBase = this.settings.isSyncStatsShown();
        this.showExtended = this.settings.isSyncAttemptsShown();
        this.showWide = this.settings.isRetryStatsCombined();
        this.showCompact = this.settings.isSuccessStatsCombined();
        this.statesByType = new Hashtable();
        this.pendingAdds = new Vector();
        this.orderedTypes = new Vector();
        this.pendingUpdates = new Vector();
        this.syncMessageFlag = Boolean.FALSE;
        this.labels = buildLabels();
        // With both stats and attempts shown, the attempts row is seeded with "0" so that it comes
        // first in orderedTypes. It is not queued in pendingAdds, so its later values reach apply
        // only as updates.
        if (this.showBase && this.showExtended) {
            Byte k100 = KindEntry.KIND_ZERO;
            this.statesByType.put(k100, new KindEntry(k100, Long.toString(0L), (String) this.labels.get(k100)));
            this.orderedTypes.addElement(k100);
        }
        this.lastTitle = null;
        this.titleDots = 0;
    }

    /**
     * Copy used by transition. Rows, their order, labels, widths and the title animation are
     * shared or carried over, but the pending queues start empty, so changes the original had not
     * yet applied are never sent by the copy. prevReady starts again at true and status at 0.
     */
    private ControllerStateSync(ControllerStateSync original, boolean needsLegacyPath) {
        this.managerFactory = original.managerFactory;
        this.settings = original.settings;
        this.resources = original.resources;
        this.strings = original.strings;
        this.helper = original.helper;
        this.syncManager = original.syncManager;
        this.targetStateNewMovelets = original.targetStateNewMovelets;
        this.targetStateNoChange = original.targetStateNoChange;
        this.targetStateCancel = original.targetStateCancel;
        this.pendingStart = original.pendingStart;
        this.immediate = original.immediate;
        this.deferred = original.deferred;
        this.needsLegacyPath = needsLegacyPath;
        this.type = original.type;
        this.params = original.params;
        this.extras = original.extras;
        this.widthHint = original.widthHint;
        this.heightHint = original.heightHint;
        this.showBase = original.showBase;
        this.labels = original.labels;
        this.showExtended = original.showExtended;
        this.showWide = original.showWide;
        this.showCompact = original.showCompact;
        this.statesByType = original.statesByType;
        this.pendingAdds = new Vector();
        this.pendingUpdates = new Vector();
        this.orderedTypes = original.orderedTypes;
        this.syncMessageFlag = original.syncMessageFlag;
        this.lastPositions = original.lastPositions;
        this.iconNormal = original.iconNormal;
        this.iconHover = original.iconHover;
        this.iconSelected = original.iconSelected;
        this.iconDisabled = original.iconDisabled;
        this.lastTitle = original.lastTitle;
        this.titleDots = original.titleDots;
    }

    /**
     * Formats the value and either creates the row or rewrites its text. With omitIfZero set,
     * values of zero or below are skipped, so such a row first appears only once its count turns
     * positive.
     */
    private void putItem(Byte key, long value, String title, boolean omitIfZero, boolean forceUpdate) {
        if (!omitIfZero || value > 0) {
            String str;
            if (key.equals(KindEntry.KIND_FIFTY_ONE)) {
                // The bytes row shows whole megabytes above 2097152 and whole kilobytes otherwise,
                // both computed by shifting: 3145728 gives "3 MB", 2097152 gives "2048 kB", and
                // 1500 gives "1 kB".
                if (value > 2097152) {
                    str = new StringBuffer().append(value >>> 20).append(" MB").toString();
                } else {
                    str = new StringBuffer().append(value >>> 10).append(" kB").toString();
                }
            } else {
                str = Long.toString(value);
            }
            // A new key gets a row, is queued once as an add, and is appended to orderedTypes at
            // its first appearance.
            if (!this.statesByType.containsKey(key)) {
                KindEntry item = new KindEntry(key, str, title);
                this.statesByType.put(key, item);
                if (!this.pendingAdds.contains(key)) {
                    this.pendingAdds.addElement(key);
                }
                if (!this.orderedTypes.contains(key)) {
                    this.orderedTypes.addElement(key);
                    return;
                }
                return;
            }
            // For an existing key, the new text goes through setTitle and the key is queued for
            // update once, however often it changes before the next apply.
            KindEntry existing = (KindEntry) this.statesByType.get(key);
            if (existing != null) {
                existing.setTitle(str);
                if (!this.pendingUpdates.contains(key)) {
                    this.pendingUpdates.addElement(key);
                }
            }
        }
    }

    /**
     * Collects every label in Hashtable enumeration order, which need not match the order of the
     * rows.
     */
    private String[] getLabels() {
        Vector<String> vec = new Vector<String>();
        Enumeration en = this.labels.elements();
        while (en.hasMoreElements()) {
            vec.add((String) en.nextElement());
        }
        return DataUtils.toStringArray(vec);
    }

    /**
     * Recomputes every shown row from the manager's counters, doing nothing unless stats are
     * shown. The attempts row appears only with showExtended and is kept even at zero.
     */
    private void refreshStats(boolean forceUpdate) {
        if (!this.showBase) {
            return;
        }
        if (this.showExtended) {
            putItem(KindEntry.KIND_ZERO, this.syncManager.getAttemptCount(), this.settings.getAttemptsLabel(), false, forceUpdate);
        }
        if (this.showCompact) {
            // In combined mode, four counters are summed into one success row: 5 successes, 1
            // cancel, 0 ignored and 2 I/O errors show as 8.
            long total = this.syncManager.getSuccessCount() + this.syncManager.getCancelCount() + this.syncManager.getIgnoredCount() + this.syncManager.getIoErrorCount();
            putItem(KindEntry.KIND_THIRTEEN, total, this.settings.getSuccessLabel(), true, forceUpdate);
        } else {
            putItem(KindEntry.KIND_THIRTEEN, this.syncManager.getSuccessCount(), this.settings.getSuccessLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_TWELVE, this.syncManager.getCancelCount(), this.settings.getCancelLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_ELEVEN, this.syncManager.getIgnoredCount(), this.settings.getIgnoredLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_FOURTEEN, this.syncManager.getIoErrorCount(), this.settings.getIoErrorLabel(), true, forceUpdate);
        }
        if (this.showWide) {
            // The retry, skip, conflict and error counters are summed the same way into one row
            // when combined.
            long total2 = this.syncManager.getRetryCount() + this.syncManager.getSkipCount() + this.syncManager.getConflictCount() + this.syncManager.getErrorCount();
            putItem(KindEntry.KIND_THIRTY, total2, this.settings.getRetryTotalLabel(), true, forceUpdate);
        } else {
            putItem(KindEntry.KIND_THIRTY_TWO, this.syncManager.getRetryCount(), this.settings.getRetryLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_THIRTY_THREE, this.syncManager.getSkipCount(), this.settings.getSkipLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_THIRTY_ONE, this.syncManager.getConflictCount(), this.settings.getConflictLabel(), true, forceUpdate);
            putItem(KindEntry.KIND_FIFTY, this.syncManager.getErrorCount(), this.settings.getErrorLabel(), true, forceUpdate);
        }
        // Bytes and failure rows are added in every mode once their values are positive.
        putItem(KindEntry.KIND_FIFTY_ONE, this.syncManager.getBytesTransferred(), this.settings.getBytesLabel(), true, forceUpdate);
        putItem(KindEntry.KIND_TEN, this.syncManager.getFailureCount(), this.settings.getFailureLabel(), true, forceUpdate);
    }

    /**
     * Returns the rows in first-appearance order; advance passes this array to the summary.
     */
    private KindEntry[] getStates() {
        int size = this.orderedTypes.size();
        KindEntry[] border = new KindEntry[size];
        for (int i = 0; i < size; i++) {
            border[i] = (KindEntry) this.statesByType.get((Byte) this.orderedTypes.elementAt(i));
        }
        return border;
    }

    /**
     * type is a byte, so this holds for types 17 to 127 when the sync dialog setting is on. It
     * decides isReady, isRetryable, getPendingAction and part of the result code.
     */
    private boolean isLegacySync() {
        return this.type > 16 && this.settings.isSyncDialogShown();
    }

    /**
     * States of 276 and above go to the cancel target. Otherwise, a retry count above zero picks
     * the new-data target and zero picks the no-change target.
     */
    private Step2 selectState() {
        if (this.status >= 276) {
            return this.targetStateCancel;
        }
        if (this.syncManager.getRetryCount() > 0) {
            return this.targetStateNewMovelets;
        }
        return this.targetStateNoChange;
    }

    private Hashtable buildLabels() {
        Hashtable map = new Hashtable();
        map.put(KindEntry.KIND_ZERO, this.settings.getAttemptsLabel());
        map.put(KindEntry.KIND_THIRTY_TWO, this.settings.getRetryLabel());
        map.put(KindEntry.KIND_THIRTY_THREE, this.settings.getSkipLabel());
        map.put(KindEntry.KIND_THIRTY_ONE, this.settings.getConflictLabel());
        map.put(KindEntry.KIND_THIRTEEN, this.settings.getSuccessLabel());
        map.put(KindEntry.KIND_TWELVE, this.settings.getCancelLabel());
        map.put(KindEntry.KIND_ELEVEN, this.settings.getIgnoredLabel());
        map.put(KindEntry.KIND_FIFTY, this.settings.getErrorLabel());
        map.put(KindEntry.KIND_FOURTEEN, this.settings.getIoErrorLabel());
        map.put(KindEntry.KIND_FIFTY_ONE, this.settings.getBytesLabel());
        map.put(KindEntry.KIND_THIRTY, this.settings.getRetryTotalLabel());
        map.put(KindEntry.KIND_TEN, this.settings.getFailureLabel());
        return map;
    }

    /**
     * Legacy sync forces the summary only while the manager state is not 266.
     */
    private boolean isLegacyPathRequired() {
        return isLegacySync() && this.syncManager.getState() != 266;
    }

    @Override
    public byte getAlign() {
        return this.settings.getAlign();
    }

    @Override
    public byte getKind() {
        return this.settings.getKind();
    }

    @Override
    public boolean isSelected() {
        return this.settings.getSelection() != 0;
    }

    @Override
    public byte getMode() {
        return this.settings.getSelection();
    }

    /**
     * Kept so that advance can hand the same widths to the summary state.
     */
    @Override
    public int[] computeSpacing(int width, int charWidth, TextWidthMeasurer m) {
        this.lastPositions = TextLayout.computeColumnWidths(m, this.managerFactory.getPlatform().getProfile(), getLabels(), width, charWidth);
        return this.lastPositions;
    }

    @Override
    public Tier[] getShapes() {
        return this.syncManager.getMessages();
    }

    public Object getContent() {
        return this.resources.getIcon((short) 450);
    }

    @Override
    public String getTitle() {
        return StringUtil.toStringOptionalUpper(this.strings.strip("sync-title"), this.settings.isTitleUpperCase());
    }

    @Override
    public String getHint() {
        return StringUtil.toStringOptionalUpper(this.settings.getHintText(), this.settings.isTitleUpperCase());
    }

    @Override
    public boolean isFlagged() {
        return this.settings.isFlagged();
    }

    @Override
    public boolean isButtonTextUppercase() {
        return this.settings.isHighlighted();
    }

    @Override
    public boolean isEnabled2() {
        return isScrollBarEnabled();
    }

    @Override
    public boolean isScrollBarEnabled() {
        return this.settings.isAnimated();
    }

    @Override
    public Object getItem(int i) {
        return this.settings.getItem(i);
    }

    @Override
    public Slice getOkButtonSlice() {
        return this.settings.getBorder();
    }

    @Override
    public Slice getCancelButtonSlice() {
        return this.settings.getHeaderBorder();
    }

    @Override
    public byte getDepth() {
        return this.settings.getDepth();
    }

    @Override
    public byte getFlags() {
        return this.settings.getPriority();
    }

    @Override
    public boolean isLocked() {
        return this.settings.getKind() != 0;
    }

    @Override
    public Object getValue() {
        if (!this.resources.supportsCustomIcons() || !this.settings.isSpinnerShown()) {
            return null;
        }
        return this.resources.getIcon((short) 54);
    }

    @Override
    public boolean isReady() {
        return isLegacySync();
    }

    @Override
    public boolean isRetryable() {
        return isLegacySync();
    }

    @Override
    public ChangeTracker getPendingAction() {
        return isLegacySync() ? null : this;
    }

    /**
     * Turns a percentage setting into a factor: 150 gives 1.5.
     */
    @Override
    public double getScale() {
        double scale = this.settings.getScalePercent();
        Double.isNaN(scale);
        return scale / 100.0d;
    }

    @Override
    public Color2 getColor() {
        return PositionFactory.createBoundsFromOptions(false, null, null, null, this.settings, this.resources, this.managerFactory.getPlatform().getProfile());
    }

    @Override
    public Color2 getBackground() {
        return PositionFactory.createBoundsFromDefaultsAlt(null, null, null, this.settings, this.resources, this.managerFactory.getPlatform().getProfile());
    }

    @Override
    public Color2 getForeground() {
        return PositionFactory.createBoundsFromDefaults(null, null, null, this.settings, this.resources, this.managerFactory.getPlatform().getProfile());
    }

    @Override
    public ValueSource getFont() {
        return this.resources.getUpdater();
    }

    @Override
    public Provider getProvider() {
        return getFont();
    }

    @Override
    public Canvas2 getStyle() {
        return this.resources.getSettings();
    }

    @Override
    public Metrics getMetrics() {
        return getStyle();
    }

    @Override
    public Color2 getTopColor() {
        return this.iconSelected;
    }

    @Override
    public Color2 getBottomColor() {
        return this.iconDisabled;
    }

    @Override
    public Color2 getFill() {
        return this.iconNormal;
    }

    @Override
    public Color2 getOutline() {
        return this.iconHover;
    }

    public Color2 getStroke() {
        return this.iconHover;
    }

    /**
     * Before any code 242 the flag is FALSE and the normal sync message is used; after it, the
     * flag is TRUE and then null, and both select the cancel message.
     */
    @Override
    public String getLabel() {
        String key;
        if (this.syncMessageFlag == null || this.syncMessageFlag.booleanValue()) {
            key = this.settings.getSyncCancelMessage();
        } else {
            key = this.settings.getSyncMessage();
        }
        return StringUtil.toStringOptionalUpper(key, this.settings.isMessageUpperCase());
    }

    /**
     * Removes every period from the status text and appends "... ", so these dots are fixed rather
     * than animated.
     */
    @Override
    public String getSubtitleText() {
        return new StringBuffer().append(INDENT).append(this.syncManager.getStatusText(false).replace(".", "")).append("... ").toString();
    }

    /**
     * Each call steps the animation: with unchanged text, successive calls show 0, 1, 2 and 3
     * dots, then the counter reaches 4 and wraps back to none.
     */
    @Override
    public String getTitleText() {
        String messageText = this.syncManager.getStatusText(false);
        // Restart the dot animation when the status text changes or after three dots
        if (!StringUtil.equalsNullSafe(this.lastTitle, messageText) || this.titleDots % 4 == 0) {
            this.titleDots = 0;
        }
        this.lastTitle = messageText;
        StringBuffer buf = new StringBuffer(INDENT);
        // Any "..." already in the status text is removed, so only the counted dots appear.
        buf.append(this.lastTitle.replace("...", ""));
        for (int i = 0; i < this.titleDots; i++) {
            buf.append(".");
        }
        this.titleDots++;
        return buf.toString();
    }

    @Override
    public String getFooter() {
        return this.syncManager.getCountdownText();
    }

    /**
     * Returns the same rows as getStates, but in Hashtable order.
     */
    @Override
    public KindEntry[] getBorders() {
        KindEntry[] entries = new KindEntry[this.statesByType.size()];
        Enumeration en = this.statesByType.elements();
        int i = 0;
        while (en.hasMoreElements()) {
            entries[i] = (KindEntry) en.nextElement();
            i++;
        }
        return entries;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    @Override
    public Color2 getTitleBrush() {
        return this.settings.getHighlightBrush();
    }

    @Override
    public Color2 getBrush() {
        return this.settings.getFillBrush();
    }

    @Override
    public Color2 getTextBrush() {
        return this.settings.getOutlineBrush();
    }

    @Override
    public Color2 getListBrush() {
        return this.settings.getWayBrush();
    }

    /**
     * Returns one level: 10 when the config reports low latency, 900 otherwise.
     */
    @Override
    public Integer[] getLevels() {
        if (this.managerFactory.getConfig().isLowLatency()) {
            return new Integer[]{new Integer(10)};
        }
        return new Integer[]{new Integer(900)};
    }

    /**
     * Each call does one step while holding the manager's lock: the first starts the sync, and
     * later ones refresh stats until the manager stops and then leave. Type 0 returns the
     * no-change target without touching the manager.
     */
    @Override
    public Step2 advance() {
        if (this.type == 0) {
            return this.targetStateNoChange;
        }
        // Read before the lock is taken; selectState uses this value.
        this.status = this.syncManager.getState();
        synchronized (this.syncManager) {
            if (this.pendingStart) {
                // The dialog is shown when the sync dialog setting is on, or for type 49 when the
                // shutdown dialog setting is on.
                if (this.settings.isSyncDialogShown() || (this.type == 49 && this.settings.isShutdownSyncDialogShown())) {
                    this.managerFactory.getClient().showMessage(this.managerFactory.getResourceProvider().strip("sync-title"), new ViewDelegate(this.managerFactory.getCustomizationManager(), this.managerFactory.getOptionStore()));
                }
                this.syncManager.startSync(this.type, this.params, this.extras, this.widthHint, this.heightHint);
                // Cleared after startSync so that no later advance starts the sync again.
                this.pendingStart = false;
            } else if (this.syncManager.isStopped()) {
                Step2 next = selectState();
                // The summary is used when deferred is set, when legacy sync applies and the state
                // is not 266, or for immediate syncs whose state is not 266; otherwise the chosen
                // target is returned straight away.
                if (this.deferred || isLegacyPathRequired() || (this.immediate && this.syncManager.getState() != 266)) {
                    KindEntry[] border;
                    // States above 798 give the summary no rows and skip the final refresh.
                    if (this.status <= 798) {
                        refreshStats(true);
                        border = getStates();
                    } else {
                        border = new KindEntry[0];
                    }
                    // needsLegacyPath becomes the summary's sendStates flag.
                    return new ControllerStateSyncDone(this.managerFactory, next, this.needsLegacyPath, border, this.lastPositions, this.iconNormal, this.iconDisabled, this.iconSelected, getLabels());
                }
                return next;
            }
            // Also reached on the starting call, so the first rows can be queued as soon as the
            // sync begins.
            if (this.showBase) {
                refreshStats(false);
            }
            return this;
        }
    }

    /**
     * Code 255 returns a copy with needsLegacyPath cleared. Code 242 keeps this state until the
     * sync completes; once it has, it marks the cancel label for apply, clears the manager's
     * cancelled flag and carries on. From there on, stats are refreshed while the state is below
     * 798, and a copy replaces this state only once the manager has stopped.
     */
    @Override
    public Step2 transition(int code, ControllerEvent event) {
        if (code == 255) {
            return new ControllerStateSync(this, false);
        }
        if (code == 242) {
            if (!this.syncManager.isCompleted()) {
                return this;
            }
            this.syncMessageFlag = Boolean.TRUE;
            this.syncManager.setCancelled(false);
        }
        int state = this.syncManager.getState();
        if (this.showBase && state < 798) {
            refreshStats(false);
        }
        if (!this.syncManager.isStopped()) {
            return this;
        }
        return new ControllerStateSync(this, this.needsLegacyPath);
    }

    @Override
    public StatusLevel getPendingUpdate() {
        return null;
    }

    /**
     * Returns 20 when needsLegacyPath is set, 0 for a legacy sync, and 4 otherwise.
     */
    @Override
    public int getResultCode() {
        if (this.needsLegacyPath) {
            return 20;
        }
        if (isLegacySync()) {
            return 0;
        }
        return 4;
    }

    @Override
    public EventInfo getPayload() {
        return this;
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

    @Override
    public void release() {
    }

    /**
     * Pushes the queued changes to the view and then clears both queues; a null callback returns
     * early and leaves them queued for the next call.
     */
    @Override
    public void apply(EventCallback toUpdate) {
        if (toUpdate == null) {
            return;
        }
        // getTitleText advances the dot animation, so each apply shows one frame.
        toUpdate.setStatusText(getTitleText());
        toUpdate.setWaitText(getFooter());
        int addCount = this.pendingAdds.size();
        int updateIndex = 0;
        if (addCount > 0) {
            for (int i = 0; i < this.pendingAdds.size(); i++) {
                toUpdate.addIndicator((KindEntry) this.statesByType.get((Byte) this.pendingAdds.get(i)));
            }
        }
        if (this.pendingUpdates.size() > 0) {
            while (updateIndex < this.pendingUpdates.size()) {
                Byte key = (Byte) this.pendingUpdates.get(updateIndex);
                KindEntry state = (KindEntry) this.statesByType.get(key);
                toUpdate.updateIndicator(key, state.getKey(), state.getTitle());
                updateIndex++;
            }
        }
        // The back-button text is sent once, because the flag is set to null right afterwards.
        if (this.syncMessageFlag != null && this.syncMessageFlag.booleanValue()) {
            toUpdate.setBackButtonText(getLabel());
            this.syncMessageFlag = null;
        }
        // Sent only when completion flips, so repeated applies with no change make no call.
        if (this.prevReady != this.syncManager.isCompleted()) {
            this.prevReady = this.syncManager.isCompleted();
            toUpdate.setBackButtonEnabled(this.prevReady);
        }
        this.pendingAdds.clear();
        this.pendingUpdates.clear();
    }

    /**
     * Prints only the factory and the three targets.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ControllerStateSync=[");
        sb.append("_managerFactory=");
        sb.append(this.managerFactory);
        sb.append(";");
        sb.append("_targetStateNewMovelets=");
        sb.append(this.targetStateNewMovelets);
        sb.append("; ");
        sb.append("_targetStateNoChange=");
        sb.append(this.targetStateNoChange);
        sb.append("; ");
        sb.append("_targetStateCancel=");
        sb.append(this.targetStateCancel);
        sb.append("]");
        return sb.toString();
    }
}
