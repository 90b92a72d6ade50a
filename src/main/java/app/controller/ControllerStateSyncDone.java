/*
 * Holds the summary after a sync has stopped and decides where to go next. advance takes a
 * snapshot of the manager's state and retry count. When sendStates is set, it resets the manager
 * and leaves at once. Otherwise it records the sync level, plus possibly a step id, for getLevels,
 * refreshes the messages, and may jump to a synevel start instead. The rows, column widths and
 * three colours are handed over by ControllerStateSync, and status and syncedCount keep their
 * defaults until the first advance, which then drives the icon, the notice and the levels.
 */
package app.controller;

import java.util.Stack;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.customization.CustomizationManager;
import app.text2.TextCodec;
import sync.SyncManager;
import app.kinds.KindEntry;
import app.kinds.Tier;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.layout.ExtendedSource;
import app.layout.Slice;
import app.events2.ChangeTracker;
import app.events3.Step2;
import app.events3.ControllerEvent;
import app.events3.StatusLevel;
import app.form3.PositionFactory;
import app.text.TextLayout;
import app.text.TextWidthMeasurer;
import app.util.StringUtil;
import app.license.Archive;
import event.EventInfo;

/**
 * Summary state shown after a sync has stopped. It holds the final rows and waits for a user code
 * in transition. From advance it can also start a synevel directly.
 */
public class ControllerStateSyncDone implements ExtendedSource, Step2 {
    private final ManagerFactory managerFactory;
    private final AppSettings settings;
    private final CustomizationManager resources;
    private final TextCodec strings;
    private final SyncManager syncManager;
    private final Step2 targetState;
    /**
     * When true, advance resets the manager and returns the target without the summary staying
     * current.
     */
    private final boolean sendStates;
    private final KindEntry[] summaryStates;
    /**
     * May arrive already filled from the sync state; computeSpacing fills it only when it is null.
     */
    private int[] positions;
    private final Color2 iconNormal;
    private final Color2 iconDisabled;
    private final Color2 iconSelected;
    private final Color2 iconHover;
    private final String[] labelKeys;
    private Tier[] items;
    private Integer[] syncCodes;
    /**
     * Manager state from the last advance; it is 0 before that, which maps to the default icon.
     */
    private int status = 0;
    /**
     * Retry count from the last advance; it is -1 before that, so the notice stays off until
     * advance has run.
     */
    private int syncedCount = -1;

    public ControllerStateSyncDone(ManagerFactory managerFactory, Step2 targetState, boolean sendStates, KindEntry[] summaryStates, int[] positions, Color2 iconNormal, Color2 iconDisabled, Color2 iconSelected, String[] labelKeys) {
        this.managerFactory = managerFactory;
        this.settings = managerFactory.getOptionStore();
        this.resources = managerFactory.getCustomizationManager();
        this.strings = managerFactory.getResourceProvider();
        this.syncManager = managerFactory.getSyncManager();
        this.targetState = targetState;
        this.sendStates = sendStates;
        this.summaryStates = summaryStates;
        this.positions = positions;
        this.iconNormal = iconNormal;
        this.iconDisabled = iconDisabled;
        this.iconSelected = iconSelected;
        this.iconHover = PositionFactory.createSeedC(managerFactory);
        this.labelKeys = labelKeys;
    }

    @Override
    public StatusLevel getPendingUpdate() {
        // Requests status level 1 when the notice setting is on, at least one retry was counted
        // and the ringer is normal. isVisible uses the looser check that the ringer is merely not
        // silent.
        Archive archive = this.managerFactory.getPlatform().getRingerState();
        if (this.settings.isSyncNoticeEnabled() && this.syncedCount > 0 && archive.isRingerNormal()) {
            return new StatusLevel((byte) 1);
        }
        return null;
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
        return false;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public ChangeTracker getPendingAction() {
        return null;
    }

    @Override
    public double getScale() {
        // Turns the percentage into a factor, the same way as the sync state: 150 gives 1.5.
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
    public Color2 getStroke() {
        return this.iconHover;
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

    @Override
    public Tier[] getShapes() {
        // Null until advance has fetched the manager's messages.
        return this.items;
    }

    @Override
    public KindEntry[] getBorders() {
        return this.summaryStates;
    }

    @Override
    public String getLabel() {
        return StringUtil.toStringOptionalUpper(this.settings.getFooterText(), this.settings.isMessageUpperCase());
    }

    @Override
    public String getTitleText() {
        return this.syncManager.getStatusText(true);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isVisible() {
        Archive archive = this.managerFactory.getPlatform().getRingerState();
        return this.settings.isSyncNoticeEnabled() && this.syncedCount > 0 && !archive.isRingerSilent();
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    /**
     * Widths passed in are reused; otherwise they are computed once from the label keys and kept
     * for later calls.
     */
    @Override
    public int[] computeSpacing(int width, int charWidth, TextWidthMeasurer m) {
        if (this.positions != null) {
            return this.positions;
        }
        this.positions = TextLayout.computeColumnWidths(m, this.managerFactory.getPlatform().getProfile(), this.labelKeys, width, charWidth);
        return this.positions;
    }

    /**
     * Picks the icon from the last state: 266 gives 451, 276 gives 454, 277, 799 and 800 give 453,
     * and any other state, including the initial 0, gives 452.
     */
    @Override
    public Object getContent() {
        int id;
        switch (this.status) {
            case 266:
                id = 451;
                break;
            case 276:
                id = 454;
                break;
            case 277:
            case 799:
            case 800:
                id = 453;
                break;
            default:
                id = 452;
                break;
        }
        return this.resources.getIcon((short) id);
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.FALSE;
    }

    @Override
    public Step2 transition(int code, ControllerEvent event) {
        // Every handled code resets the manager first. 230 starts a new type-17 sync whose three
        // targets are all this state's target. 231 starts the selected synevel, or stays here if
        // none is selected, even though the reset has already happened. 240 and 241 go to the
        // target, and any other code keeps this state unchanged.
        if (code != 230) {
            if (code != 231) {
                if (code != 240 && code != 241) {
                    return this;
                }
                this.syncManager.reset();
                return this.targetState;
            }
            this.syncManager.reset();
            Integer selectedId = this.managerFactory.getSynevelManager().takeNextTimeout();
            if (selectedId != null) {
                return new MenuStartSynevelState(this.managerFactory, this.targetState, selectedId);
            }
            return this;
        }
        this.syncManager.reset();
        // A fresh type-17 sync with no extras and size hints of -1, returning to this target for
        // every outcome.
        return new ControllerStateSync(this.managerFactory, this.targetState, this.targetState, this.targetState, (byte) 17, false, null, -1, -1, false);
    }

    /**
     * Runs on every step while this state is current, so the snapshot, levels and messages are
     * refreshed each time.
     */
    @Override
    public Step2 advance() {
        this.status = this.syncManager.getState();
        this.syncedCount = this.syncManager.getRetryCount();
        // With sendStates, every call resets the manager and leaves for the target, so the summary
        // never stays.
        if (this.sendStates) {
            this.syncManager.reset();
            return this.targetState;
        }
        Stack path = this.managerFactory.getSynevelManager().getPerformStack();
        boolean empty = path == null || path.empty();
        // Unless the state is 266, a target exists and the perform stack is null or empty, the
        // levels hold only the sync level.
        if (this.status != 266 || this.targetState == null || !empty) {
            this.syncCodes = new Integer[]{this.managerFactory.getOptionStore().getSyncLevel()};
        } else {
            // In that case the levels also carry the current step id, which may be null.
            Integer currentStepId = this.managerFactory.getSynevelManager().remainingTime(true);
            this.syncCodes = new Integer[]{this.managerFactory.getOptionStore().getSyncLevel(), currentStepId};
            // A step id up to 1000 with a selected synevel starts that synevel instead of showing
            // the summary.
            if (currentStepId != null && currentStepId.intValue() <= 1000) {
                Integer synevelId = this.managerFactory.getSynevelManager().takeNextTimeout();
                if (synevelId != null) {
                    return new MenuStartSynevelState(this.managerFactory, this.targetState, synevelId);
                }
            }
        }
        // Reached whenever the summary stays; the messages fetched here are what getShapes
        // returns.
        this.items = this.syncManager.getMessages();
        return this;
    }

    /**
     * Every summary reports result code 5.
     */
    @Override
    public int getResultCode() {
        return 5;
    }

    @Override
    public EventInfo getPayload() {
        return this;
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

    /**
     * Null before the first advance; after it, one or two entries as set there.
     */
    @Override
    public Integer[] getLevels() {
        return this.syncCodes;
    }

    @Override
    public Object getItem(int i) {
        return this.settings.getItem(i);
    }

    @Override
    public boolean isScrollBarEnabled() {
        return this.settings.isAnimated();
    }

    @Override
    public boolean isEnabled2() {
        return isScrollBarEnabled();
    }

    @Override
    public boolean isButtonTextUppercase() {
        return this.settings.isHighlighted();
    }

    @Override
    public void release() {
    }

    /**
     * Prints the manager, the last state and the retry count.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ControllerStateSyncDone=[");
        sb.append("_syncManager=");
        sb.append(this.syncManager);
        sb.append(" ");
        sb.append("_status=");
        sb.append(this.status);
        sb.append("; ");
        sb.append("_numMoveletsSynced=");
        sb.append(this.syncedCount);
        sb.append("]");
        return sb.toString();
    }
}
