package app.manager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.events3.ResultStore;
import app.store3.EventSink;
import app.store3.FieldTable;

import app.core2.ZenlaroClientProxy;
import app.store4.CachedRecordStore;
import app.util2.AppUtils;
import app.transport.ConfigStore;
import app.layout.DefaultSlice;
import app.layout.Slice;
import app.model2.Color2;
import transfer.TransferRequest;

/**
 * The options of the client: what the server's customizing ids (CustomizationManager, stored as
 * "c" + id), the options screen, MEL and the sync set, and what the screens read. Every value is
 * kept in the property store (file "settings" of the ConfigStore), so it persists across restarts.
 * A value never set reads as its default.
 */
public class AppSettings {

    private static final String FILE = "settings";

    private final ConfigStore store;

    /** The record store: device token (slot 1), install id (slot 2), sync URL in use (slot 278). */
    private final CachedRecordStore network;

    private Hashtable values = new Hashtable();

    public AppSettings(ConfigStore store, CachedRecordStore network) {
        this.store = store;
        this.network = network;
        refreshState();
    }

    /**
     * Reloads the values from the property store.
     */
    public void refreshState() {
        Hashtable loaded = store != null ? store.loadProperties(FILE) : null;
        values = loaded != null ? loaded : new Hashtable();
    }

    private void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
        if (store != null) {
            try {
                store.saveProperties(FILE, values);
            } catch (Exception e) {
                // the value stays in memory for this run
            }
        }
    }

    private String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : (String) DEFAULTS.get(key);
    }

    private long number(String key) {
        String value = getString(key);
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean getBoolean(String key) {
        String value = getString(key);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    private byte getByte(String key) {
        return (byte) number(key);
    }

    private short getShort(String key) {
        return (short) number(key);
    }

    private int getInt(String key) {
        return (int) number(key);
    }

    private long getLong(String key) {
        return number(key);
    }

    /** Values that differ from 0, false and null before anything is set. */
    private static final Hashtable DEFAULTS = new Hashtable();

    static {
        DEFAULTS.put("fontSizeMultiplicator", "100");
        // the text scale in percent (customizing id 626, the options screen's font size)
        DEFAULTS.put("c626", "100");
        // the calendar screen offers its month, day and week views unless the customizing turns one off
        DEFAULTS.put("calendarMonthViewEnabled()", "1");
        DEFAULTS.put("c647", "true");
        DEFAULTS.put("calendarWeekViewEnabled()", "1");
        DEFAULTS.put("maxPreloadedRows", "100");
        // the pen's colour (the signature pad's strokes): R.color.signature_drawing, #FF0D47A1, as
        // SignatureView's penPaint; the lines' colour (the pad's border, list and chart-axis lines):
        // the colour scheme's border colour, #FFADADAD (customizing id 1212's default)
        DEFAULTS.put("foregroundColor", String.valueOf(0xFF0D47A1L));
        DEFAULTS.put("lineColor", String.valueOf(0xFFADADADL));
        // the sync statistics rows (ControllerStateSync), one per SyncManager counter
        DEFAULTS.put("attemptsLabel", "Attempts");
        DEFAULTS.put("successLabel", "Replies sent");
        DEFAULTS.put("cancelLabel", "Containers sent");
        DEFAULTS.put("ignoredLabel", "Errors sent");
        DEFAULTS.put("ioErrorLabel", "Master data sent");
        DEFAULTS.put("failureLabel", "Texts sent");
        DEFAULTS.put("retryLabel", "Synevels received");
        DEFAULTS.put("skipLabel", "Synevels deleted");
        DEFAULTS.put("conflictLabel", "Synevels updated");
        DEFAULTS.put("errorLabel", "Master data received");
        DEFAULTS.put("retryTotalLabel", "Received");
        DEFAULTS.put("bytesLabel", "Bytes");
    }

    /** Participant id and secret, assigned by the server (ASSIGNPARTICIPANT) or a register command. */
    public void setParticipant(long participantId, long secret) {
        put("participantId", Long.valueOf(participantId));
        put("secret", Long.valueOf(secret));
    }

    public long getParticipantId() {
        return getLong("participantId");
    }

    public long getSecret() {
        return getLong("secret");
    }

    private FieldTable platformOptions;

    private ResultStore optionSinks;

    /**
     * The platform's option table (types and defaults of the platform options) and the parts
     * registered for platform options by id (the document pools for option 5).
     */
    public void setPlatformOptions(FieldTable options, ResultStore sinks) {
        this.platformOptions = options;
        this.optionSinks = sinks;
    }

    /** The option table, when it has the option, and every part registered for it. */
    private Vector sinksOf(int id) {
        Vector sinks = new Vector();
        if (platformOptions != null && contains(platformOptions.getKeys(), id)) {
            sinks.addElement(platformOptions);
        }
        if (optionSinks != null) {
            for (Enumeration e = optionSinks.getResults().keys(); e.hasMoreElements();) {
                EventSink sink = (EventSink) e.nextElement();
                for (Object registered : (Object[]) optionSinks.getResults().get(sink)) {
                    if (((Integer) registered).intValue() == id && !sinks.contains(sink)) {
                        sinks.addElement(sink);
                    }
                }
            }
        }
        return sinks;
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The platform options of the options screen, by option id. The parts of the option take the
     * change first; when one fails (e.g. no SD card for the documents), the value stays as it was.
     */
    public void setCustomOption(int id, Object value) throws Exception {
        for (Object sink : sinksOf(id)) {
            ((EventSink) sink).dispatch(id, value);
        }
        put("option." + id, value);
    }

    /** A platform option's value: the stored one, as the option's type, else its default. */
    public Object getItem(int id) {
        String stored = getString("option." + id);
        if (platformOptions == null || !contains(platformOptions.getKeys(), id)) {
            return stored;
        }
        if (stored == null) {
            return platformOptions.getValue(id);
        }
        switch (platformOptions.getType(id)) {
            case 0:
                return Boolean.valueOf(stored);
            case 3:
            case 4:
                return Integer.valueOf(stored);
            case 5:
                return Double.valueOf(stored);
            default:
                return stored;
        }
    }

    /**
     * Hands each platform option's value once to the parts registered for it, as the start-up
     * does after the store is open (the document pools then use the SD card when chosen).
     */
    public void initCustomOptions() {
        if (platformOptions == null || optionSinks == null) {
            return;
        }
        for (int id : platformOptions.getKeys()) {
            for (Object sink : sinksOf(id)) {
                if (sink != platformOptions) {
                    ((EventSink) sink).onEvent(id, getItem(id));
                }
            }
        }
    }

    public boolean commandOk(int id) {
        return !getBoolean("option." + id + ".hidden");
    }

    /** The main menu commands (0 sync, 1 info, 2 options, ...) that MEL may switch off. */
    public boolean isCommandEnabled(int command) {
        return !getBoolean("command." + command + ".disabled");
    }

    public void enableMenuOption(byte command) {
        put("command." + command + ".disabled", null);
    }

    public void disableMenuOption(byte command) {
        put("command." + command + ".disabled", Boolean.TRUE);
    }

    /** Custom options by name (customizing ids 640 and 680). */
    public void setCustomOptionValue(String name, Object value) {
        put("custom." + name, value);
    }

    public Object getCustomOptionValue(String name) {
        return getString("custom." + name);
    }

    public void setCustomOptionVisibility(String name, boolean visible) {
        put("custom." + name + ".visible", Boolean.valueOf(visible));
    }

    public boolean isCustomOptionVisible(String name) {
        return getBoolean("custom." + name + ".visible");
    }

    public void dialogPopupUnused(boolean value) {
        put("c551", Boolean.valueOf(value));
    }

    /** The proxy of the options screen (option 11); an inactive one (no host, port -1) when none is set. */
    public void setOptionSet(TransferRequest proxy) {
        put("proxy.host", proxy != null && proxy.isValid() ? proxy.getHost() : null);
        put("proxy.port", proxy != null && proxy.isValid() ? Integer.valueOf(proxy.getPort()) : null);
        put("proxy.path", proxy != null && proxy.isValid() ? proxy.getPath() : null);
        put("proxy.referer", proxy != null && proxy.isValid() ? proxy.getReferer() : null);
    }

    /** The HTTP proxy; without a proxy host the request is not valid and connections go direct. */
    public TransferRequest getProxyRequest() {
        String host = getString("proxy.host");
        // The flags after the first are the fields the proxy dialog shows (MultiFieldDialog): host,
        // port, user, password and the "enabled" box; the connections read the validity.
        if (host == null || host.length() == 0) {
            return new TransferRequest("", -1, "", "", true, true, true, true, true, true);
        }
        return new TransferRequest(host, getInt("proxy.port"), getString("proxy.path"), getString("proxy.referer"),
                false, true, true, true, true, true);
    }

    /** Extra headers sent with each sync request. */
    public Hashtable getTransferProperties() {
        return new Hashtable();
    }

    public boolean optionSet() {
        return getBoolean("optionSet.visible");
    }

    private Byte getBoxedByte(String key) {
        return Byte.valueOf(getByte(key));
    }

    private byte[] getBytes(String key) {
        String value = getString(key);
        return value != null ? value.getBytes() : null;
    }

    private int[] getints(String key) {
        String value = getString(key);
        if (value == null || value.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = value.trim().split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** A text style: size and style bytes of the key, in opaque black unless a colour is set. */
    private Color2 getTextStyle(String key) {
        String color = getString(key + ".color");
        return new Color2(getByte(key + ".size"), getByte(key + ".style"),
                color != null ? (int) Long.parseLong(color) : 0xFF000000);
    }

    /**
     * A button look (the dialogs' OK and cancel buttons dereference it): the key's text style on
     * light grey, darker grey when pressed; no other slice layout is kept.
     */
    private Slice getSlice(String key) {
        return new app.layout.DefaultSlice(getByte(key + ".mode"), getTextStyle(key), new int[] {0xFFAAAAAA, 0xFFDDDDDD}, 0xFF000000);
    }

    /** The number of completed syncs. */
    public void setSyncCounter(long count) {
        put("syncCount", Long.valueOf(count));
    }

    public long getSyncCounter() {
        return getLong("syncCount");
    }

    /** Null when not set. */
    private Integer getInteger(String key) {
        String value = getString(key);
        return value != null && value.length() > 0 ? Integer.valueOf(getInt(key)) : null;
    }

    /** The connection values of customizing ids 609 to 613. */
    public ConnectionSettings getConnectionSettings() {
        return new ConnectionSettings();
    }

    /** Reads the connection values that setSyncUrlValue, setAutosyncVisibility, setEncodingCodepage, setProxyValue and setFlag613 store. */
    public class ConnectionSettings {
        public String getSyncUrl() {
            return getString("c609");
        }

        public int getAutosyncVisibility() {
            return getInt("c610");
        }

        public String getEncodingCodepage() {
            return getString("c611");
        }

        public String getProxy() {
            return getString("c612");
        }

        public boolean isFlag613() {
            return getBoolean("c613");
        }
    }

    public void setSyncCounter(boolean value) {
        put("syncCounter", Boolean.valueOf(value));
    }

    public boolean accumulatedDownloadsOptionVisible() {
        return getBoolean("accumulatedDownloadsOptionVisible");
    }

    public byte getFontStyle1030() {
        return getByte("c1030");
    }

    public boolean autosyncIntervalOptionVisible() {
        return getBoolean("autosyncIntervalOptionVisible");
    }

    public boolean isBackTextUppercase() {
        return getBoolean("backTextFontStyle()");
    }

    public byte getFontStyle1035() {
        return getByte("c1035");
    }

    public byte calendarDayViewEnabled() {
        return (byte) (getBoolean("c647") ? 1 : 0);
    }

    public byte calendarMonthViewEnabled() {
        return getByte("calendarMonthViewEnabled()");
    }

    public String calendarMonthViewFlag() {
        return getString("c1008");
    }

    public byte calendarMonthViewNoAppointments() {
        return (byte) (getBoolean("c578") ? 1 : 0);
    }

    public byte calendarRetainState() {
        return (byte) (getBoolean("c642") ? 1 : 0);
    }

    public boolean calendarTextOptionVisible() {
        return getBoolean("calendarTextOptionVisible");
    }

    public byte calendarTimelineAnchoring() {
        return (byte) (getBoolean("c662") ? 1 : 0);
    }

    public byte calendarWeekViewEnabled() {
        return getByte("calendarWeekViewEnabled()");
    }

    public byte captureBarcodeTextInputEnabled() {
        return getByte("captureBarcodeTextInputEnabled()");
    }

    public Color2 captureMarkerTarget() {
        return getTextStyle("captureMarkerTarget()");
    }

    public byte captureSignatureMinPixels() {
        return getByte("captureSignatureMinPixels()");
    }

    public int getFooterActionMenuMaxDirectButtons() {
        return getInt("c1021");
    }

    public String getFontName() {
        return getString("c630");
    }

    public boolean commandBack() {
        return getBoolean("commandBack()");
    }

    public boolean commandBackHard() {
        return getBoolean("commandBackHard()");
    }

    /** The back command's text (customizing id 536), as getCommandBackText. */
    public String commandBackText() {
        return getString("c536");
    }

    public boolean isOnlineSyncShowProgressAlways() {
        return getBoolean("c632");
    }

    public boolean isOnlineSyncShowResult() {
        return getBoolean("c633");
    }

    public boolean commandOkText() {
        return getBoolean("c615.default");
    }

    public byte cordovaProgressDialogEnabled() {
        return getByte("cordovaProgressDialogEnabled()");
    }

    public boolean customOptionIds() {
        return getBoolean("c677");
    }

    public boolean customOptionValues() {
        return getBoolean("c661");
    }

    public boolean customOptionVisibility() {
        return getBoolean("c662");
    }

    public byte getFontSize1036() {
        return getByte("c1036");
    }

    public int getZentaRixMinUpload() {
        return getInt("c621");
    }

    public byte getZentaRixUploadRegression() {
        return getByte("c623");
    }

    public byte getZentaRixMinSignal() {
        return getByte("c624");
    }

    public byte getZentaRixMinDownload() {
        return getByte("c622");
    }

    public String dialogPopupEditTextFontSize() {
        return getString("c1013");
    }

    public String dialogPopupEditTextFontStyle() {
        return getString("c1012");
    }

    public String dialogPopupFontSettings() {
        return getString("c1016");
    }

    public String dialogPopupItemSecondaryTextFontStyle() {
        return getString("c1015");
    }

    public String dialogPopupTitleFontSettings() {
        return getString("c1011");
    }

    public int dialogPopupTitleFontSize() {
        return getInt("dialogPopupTitleFontSize()");
    }

    public byte displayMode() {
        return getByte("displayMode()");
    }

    public boolean encodingCodepage() {
        return getBoolean("c659");
    }

    public boolean encodingOptionVisible() {
        return getBoolean("encodingOptionVisible");
    }

    public boolean encryptionPassword1OptionVisible() {
        return getBoolean("encryptionPassword1OptionVisible");
    }

    public boolean encryptionPassword2OptionVisible() {
        return getBoolean("encryptionPassword2OptionVisible");
    }

    public boolean encryptionSettings() {
        return getBoolean("c673");
    }

    public int getCaptureSignatureMinPixels() {
        return getInt("c599");
    }

    public byte getFontSize1031() {
        return getByte("c1031");
    }

    public int getHeaderActionMenuMaxDirectButtons() {
        return getInt("c1020");
    }

    public boolean isSyncCounterDownloadsAccumulated() {
        return getBoolean("c628");
    }

    public byte fontSizeMultiplicator() {
        return getByte("fontSizeMultiplicator");
    }

    public byte getSpacerStyle() {
        return getByte("c1003");
    }

    public byte footerButtonTextUppercase() {
        return getByte("footerButtonTextUppercase()");
    }

    public byte getAlign() {
        return getByte("getAlign()");
    }

    public byte getAlignment() {
        return getByte("alignment");
    }

    public byte getAlignment1022() {
        return getByte("c1022");
    }

    public byte getAlignment1034() {
        return getByte("c1034");
    }

    public byte getAlignment1047() {
        return getByte("c1047");
    }

    public byte getAlignment1050() {
        return getByte("c1050");
    }

    public byte getAlignment1055() {
        return getByte("c1055");
    }

    public byte getAlignment1058() {
        return getByte("c1058");
    }

    public byte getAlignment1072() {
        return getByte("c1072");
    }

    public byte getAlignment1073() {
        return getByte("c1073");
    }

    public byte getAlignment541() {
        return getByte("c541");
    }

    public byte getAlignment544() {
        return getByte("c544");
    }

    public byte getAnswerMarginBottom() {
        return getByte("c1065");
    }

    public byte getAnswerMarginLeft() {
        return getByte("c1066");
    }

    public byte getAnswerMarginRight() {
        return getByte("c1064");
    }

    public byte getAnswerMarginTop() {
        return getByte("c1063");
    }

    public byte getAnswerPaddingBottom() {
        return getByte("c1070");
    }

    public byte getAnswerPaddingLeft() {
        return getByte("c1071");
    }

    public byte getAnswerPaddingRight() {
        return getByte("c1069");
    }

    public byte getAnswerPaddingTop() {
        return getByte("c1068");
    }

    /** The application's label (script built-in 167). */
    public String getAppName() {
        return AppUtils.getAppLabel(ZenlaroClientProxy.getInstance().getAppContext());
    }

    public String getAttemptsLabel() {
        return getString("attemptsLabel");
    }

    public int getAvailableStorage() {
        return getInt("availableStorage");
    }

    public int getBackgroundColor() {
        return getInt("backgroundColor");
    }

    public byte getBadCancel() {
        return getByte("c623");
    }

    public int getBadDelay() {
        return getInt("c621");
    }

    public int getBadThreshold() {
        return getInt("c622");
    }

    /** The path placeholders (%SANDBOX%, %SDCARD%, ...) and the folders they stand for; the start-up sets them. */
    private Hashtable baseDirectory = new Hashtable();

    public Hashtable getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(Hashtable placeholders) {
        this.baseDirectory = placeholders;
    }

    public Slice getBorder() {
        return getSlice("getBorder()");
    }

    public byte getBorderBottom() {
        return getByte("borderBottom");
    }

    public byte getBorderLeft() {
        return getByte("borderLeft");
    }

    public byte getBorderRight() {
        return getByte("borderRight");
    }

    public byte getBorderTop() {
        return getByte("borderTop");
    }

    public byte getButtonStyle() {
        return getByte("c1004");
    }

    public String getBytesLabel() {
        return getString("bytesLabel");
    }

    public String getCancelLabel() {
        return getString("cancelLabel");
    }

    public String getColorText1018() {
        return getString("c1018");
    }

    public byte getColumnSizeType() {
        return getByte("c1046");
    }

    public String getCommandBackText() {
        return getString("c536");
    }

    public String getCommandOkText() {
        return getString("c535");
    }

    public byte getComplexGridQuestionMarginBottom() {
        return getByte("c1088");
    }

    public byte getComplexGridQuestionMarginLeft() {
        return getByte("c1089");
    }

    public byte getComplexGridQuestionMarginRight() {
        return getByte("c1087");
    }

    public byte getComplexGridQuestionMarginTop() {
        return getByte("c1086");
    }

    public byte getComplexLinearQuestionMarginBottom() {
        return getByte("c1084");
    }

    public byte getComplexLinearQuestionMarginLeft() {
        return getByte("c1085");
    }

    public byte getComplexLinearQuestionMarginRight() {
        return getByte("c1083");
    }

    public byte getComplexLinearQuestionMarginTop() {
        return getByte("c1082");
    }

    public boolean getConfigFlag() {
        return getBoolean("configFlag");
    }

    public String getConflictLabel() {
        return getString("conflictLabel");
    }

    public byte getDateFormat() {
        return getByte("c1061");
    }

    /** Background of table rows that are not striped (a header row's base colour). */
    public int getDefaultRowColor() {
        return getInt("defaultRowColor");
    }

    /** Background of the even rows of a table with alternating rows. */
    public int getEvenRowColor() {
        return getInt("evenRowColor");
    }

    /** Background of the odd rows of a table with alternating rows. */
    public int getOddRowColor() {
        return getInt("oddRowColor");
    }

    public byte getDefaultAlignA() {
        return getByte("getDefaultAlignA()");
    }

    public byte getDefaultAlignB() {
        return getByte("getDefaultAlignB()");
    }

    public byte getDefaultBorderBottom() {
        return getByte("defaultBorderBottom");
    }

    public byte getDefaultBorderLeft() {
        return getByte("defaultBorderLeft");
    }

    public byte getDefaultBorderRight() {
        return getByte("defaultBorderRight");
    }

    public byte getDefaultBorderTop() {
        return getByte("defaultBorderTop");
    }

    public byte getDefaultBoundsA() {
        return getByte("getDefaultBoundsA()");
    }

    public byte getDefaultBoundsB() {
        return getByte("getDefaultBoundsB()");
    }

    public byte getDefaultCode() {
        return getByte("getDefaultCode()");
    }

    /** The module connection codepage (customizing 611, option 8): a script connection's text encoding. */
    public String getDefaultEncoding() {
        return getString("c611");
    }

    public byte getDefaultGroupKey() {
        return getByte("getDefaultGroupKey()");
    }

    public byte getDefaultHeaders() {
        return getByte("getDefaultHeaders()");
    }

    public byte getDefaultHintCode() {
        return getByte("getDefaultHintCode()");
    }

    public byte getDefaultInsetBottom() {
        return getByte("getDefaultInsetBottom()");
    }

    public byte getDefaultInsetLeft() {
        return getByte("getDefaultInsetLeft()");
    }

    public byte getDefaultInsetRight() {
        return getByte("getDefaultInsetRight()");
    }

    public byte getDefaultInsetTop() {
        return getByte("getDefaultInsetTop()");
    }

    public byte getDefaultKind() {
        return getByte("getDefaultKind()");
    }

    public Byte getDefaultLogDestination() {
        return getBoxedByte("c635");
    }

    public byte getDefaultMarginA() {
        return getByte("defaultMarginA");
    }

    public byte getDefaultMarginB() {
        return getByte("defaultMarginB");
    }

    public byte getDefaultMode() {
        return getByte("getDefaultMode()");
    }

    public byte getDefaultOffsetA() {
        return getByte("c1059");
    }

    public byte getDefaultOffsetB() {
        return getByte("c1060");
    }

    public byte getDefaultOrdinal() {
        return getByte("getDefaultOrdinal()");
    }

    public byte getDefaultOuterBottom() {
        return getByte("getDefaultOuterBottom()");
    }

    public byte getDefaultOuterLeft() {
        return getByte("getDefaultOuterLeft()");
    }

    public byte getDefaultOuterRight() {
        return getByte("getDefaultOuterRight()");
    }

    public byte getDefaultOuterTop() {
        return getByte("getDefaultOuterTop()");
    }

    public byte getDefaultPaddingA() {
        return getByte("c1059");
    }

    public byte getDefaultPaddingB() {
        return getByte("c1060");
    }

    public byte getDefaultPaddingBottom() {
        return getByte("defaultPaddingBottom");
    }

    public byte getDefaultPaddingLeft() {
        return getByte("defaultPaddingLeft");
    }

    public byte getDefaultPaddingRight() {
        return getByte("defaultPaddingRight");
    }

    public byte getDefaultPaddingTop() {
        return getByte("defaultPaddingTop");
    }

    public byte getDefaultParams() {
        return getByte("getDefaultParams()");
    }

    public byte getDefaultPositionA() {
        return getByte("c1048");
    }

    public byte getDefaultPositionB() {
        return getByte("c1049");
    }

    public byte getDefaultPositionC() {
        return getByte("c1056");
    }

    public byte getDefaultPositionD() {
        return getByte("c1057");
    }

    public byte getDefaultRangeA() {
        return getByte("c1053");
    }

    public byte getDefaultRangeB() {
        return getByte("c1054");
    }

    public byte getDefaultSecondaryCode() {
        return getByte("getDefaultSecondaryCode()");
    }

    public byte getDefaultSizeA() {
        return getByte("c1048");
    }

    public byte getDefaultSizeB() {
        return getByte("c1049");
    }

    public byte getDefaultSpacingA() {
        return getByte("getDefaultSpacingA()");
    }

    public byte getDefaultSpacingB() {
        return getByte("getDefaultSpacingB()");
    }

    public byte getDefaultTimingA() {
        return getByte("c1051");
    }

    public byte getDefaultTimingB() {
        return getByte("c1052");
    }

    public byte getDefaultTop() {
        return getByte("getDefaultTop()");
    }

    public byte getDefaultUpper() {
        return getByte("getDefaultUpper()");
    }

    public byte getDepth() {
        return getByte("getDepth()");
    }

    public byte getDepthSetting() {
        return getByte("getDepthSetting()");
    }

    public byte[] getEncodedSettings() {
        return getBytes("getEncodedSettings()");
    }

    public String getErrorLabel() {
        return getString("errorLabel");
    }

    public String getFailureLabel() {
        return getString("failureLabel");
    }

    /** The name of the menu's top level past the deepest path name: the main title (501). */
    public String getFallbackText() {
        return getString("c501");
    }

    public Color2 getFillBrush() {
        return getTextStyle("getFillBrush()");
    }

    public byte getFlagBits() {
        return getByte("getFlagBits()");
    }

    public short getFontScale() {
        return getShort("c626");
    }

    public byte getFontSize1048() {
        return getByte("c1048");
    }

    public byte getFontSize1051() {
        return getByte("c1051");
    }

    public byte getFontSize1053() {
        return getByte("c1053");
    }

    public byte getFontSize1056() {
        return getByte("c1056");
    }

    public byte getFontSize1059() {
        return getByte("c1059");
    }

    public byte getFontSize1214() {
        return getByte("c1214");
    }

    public byte getFontSize1216() {
        return getByte("c1216");
    }

    public byte getFontSize1218() {
        return getByte("c1218");
    }

    public byte getFontSize1220() {
        return getByte("c1220");
    }

    public byte getFontSize1222() {
        return getByte("c1222");
    }

    public byte getFontSize543() {
        return getByte("c543");
    }

    public byte getFontSize546() {
        return getByte("c546");
    }

    public byte getFontSize548() {
        return getByte("c548");
    }

    public byte getFontSize550() {
        return getByte("c550");
    }

    public byte getFontSize595() {
        return getByte("c595");
    }

    public byte getFontSize598() {
        return getByte("c598");
    }

    public byte getFontStyle1049() {
        return getByte("c1049");
    }

    public byte getFontStyle1052() {
        return getByte("c1052");
    }

    public byte getFontStyle1054() {
        return getByte("c1054");
    }

    public byte getFontStyle1057() {
        return getByte("c1057");
    }

    public byte getFontStyle1060() {
        return getByte("c1060");
    }

    public byte getFontStyle1213() {
        return getByte("c1213");
    }

    public byte getFontStyle1215() {
        return getByte("c1215");
    }

    public byte getFontStyle1217() {
        return getByte("c1217");
    }

    public byte getFontStyle1219() {
        return getByte("c1219");
    }

    public byte getFontStyle1221() {
        return getByte("c1221");
    }

    public byte getFontStyle542() {
        return getByte("c542");
    }

    public byte getFontStyle545() {
        return getByte("c545");
    }

    public byte getFontStyle547() {
        return getByte("c547");
    }

    public byte getFontStyle549() {
        return getByte("c549");
    }

    public byte getFontStyle594() {
        return getByte("c594");
    }

    public byte getFontStyle597() {
        return getByte("c597");
    }

    public String getFooterText() {
        return getString("footerText");
    }

    public int getForegroundColor() {
        return getInt("foregroundColor");
    }

    public int getFreeStorage() {
        return getInt("freeStorage");
    }

    public Slice getHeaderBorder() {
        return getSlice("getHeaderBorder()");
    }

    public Color2 getHighlightBrush() {
        return getTextStyle("getHighlightBrush()");
    }

    /** The OK button's text of the menu and sync screens: the OK command's text (535). */
    public String getHintText() {
        return getString("c535");
    }

    public int getIdentifierHigh() {
        return getInt("identifierHigh");
    }

    public int getIdentifierLow() {
        return getInt("identifierLow");
    }

    public String getIgnoredLabel() {
        return getString("ignoredLabel");
    }

    public String getIoErrorLabel() {
        return getString("ioErrorLabel");
    }

    public int getItemLimit() {
        return getInt("itemLimit");
    }

    public byte getKind() {
        return getByte("getKind()");
    }

    public byte getKindSetting() {
        return getByte("getKindSetting()");
    }

    public String getLanguage() {
        return getString("c617");
    }

    public long getLastRunTime() {
        return getLong("lastRunTime");
    }

    public int getLevel615() {
        return getInt("c615");
    }

    public int getLineColor() {
        return getInt("lineColor");
    }

    public byte getLineStyle555() {
        return getByte("c555");
    }

    public byte getLineStyle558() {
        return getByte("c558");
    }

    public byte getLineWeight554() {
        return getByte("c554");
    }

    public byte getLineWeight557() {
        return getByte("c557");
    }

    public byte getLineWeight563() {
        return getByte("c563");
    }

    public int getLogFilesizeMax() {
        return getInt("c636");
    }

    public byte getLogLevelMax() {
        return getByte("c634");
    }

    public byte getMainScreenItemMarginBottom() {
        return getByte("c1117");
    }

    public byte getMainScreenItemMarginLeft() {
        return getByte("c1118");
    }

    public byte getMainScreenItemMarginRight() {
        return getByte("c1116");
    }

    public byte getMainScreenItemMarginTop() {
        return getByte("c1115");
    }

    public byte getMainScreenItemPaddingBottom() {
        return getByte("c1122");
    }

    public byte getMainScreenItemPaddingLeft() {
        return getByte("c1123");
    }

    public byte getMainScreenItemPaddingRight() {
        return getByte("c1121");
    }

    public byte getMainScreenItemPaddingTop() {
        return getByte("c1120");
    }

    public byte getMainScreenMarginBottom() {
        return getByte("c1107");
    }

    public byte getMainScreenMarginLeft() {
        return getByte("c1108");
    }

    public byte getMainScreenMarginRight() {
        return getByte("c1106");
    }

    public byte getMainScreenMarginTop() {
        return getByte("c1105");
    }

    public byte getMainScreenPaddingBottom() {
        return getByte("c1112");
    }

    public byte getMainScreenPaddingLeft() {
        return getByte("c1113");
    }

    public byte getMainScreenPaddingRight() {
        return getByte("c1111");
    }

    public byte getMainScreenPaddingTop() {
        return getByte("c1110");
    }

    /** The main menu's view (customizing id 615, options row 14): 1 list, 2 grid. */
    public int getMainState() {
        return getInt("c615");
    }

    /** The main menu's title: the customizing text 501. */
    public String getMainTitle() {
        return getString("c501");
    }

    public long getMessageCount() {
        return getLong("getMessageCount()");
    }

    public int getMinSignalLevel() {
        return getInt("c624");
    }

    /** How long the client stays minimized (ms): the options screen's minimize interval. */
    public int getMinimizedLevel() {
        return getInt("minimizedInterval");
    }

    public byte getModeSetting() {
        return getByte("getModeSetting()");
    }

    public int getMuid() {
        return getInt("muid");
    }

    public long getNumber602() {
        return getLong("c602");
    }

    public byte getOptionDefaultA() {
        return getByte("optionDefaultA");
    }

    public byte getOptionDefaultB() {
        return getByte("optionDefaultB");
    }

    public byte getOptionDefaultC() {
        return getByte("optionDefaultC");
    }

    public byte getOptionDefaultD() {
        return getByte("optionDefaultD");
    }

    public Color2 getOutlineBrush() {
        return getTextStyle("getOutlineBrush()");
    }

    public byte getPaddingBottom() {
        return getByte("paddingBottom");
    }

    public byte getPaddingLeft() {
        return getByte("paddingLeft");
    }

    public byte getPaddingRight() {
        return getByte("paddingRight");
    }

    public byte getPaddingTop() {
        return getByte("paddingTop");
    }

    public byte getPriority() {
        return getByte("getPriority()");
    }

    public byte getQuestionMarginBottom() {
        return getByte("c1076");
    }

    public byte getQuestionMarginLeft() {
        return getByte("c1077");
    }

    public byte getQuestionMarginRight() {
        return getByte("c1075");
    }

    public byte getQuestionMarginTop() {
        return getByte("c1074");
    }

    public byte getQuestionPaddingBottom() {
        return getByte("c1080");
    }

    public byte getQuestionPaddingLeft() {
        return getByte("c1081");
    }

    public byte getQuestionPaddingRight() {
        return getByte("c1079");
    }

    public byte getQuestionPaddingTop() {
        return getByte("c1078");
    }

    public byte getQuestionTextMarginBottom() {
        return getByte("c1093");
    }

    public byte getQuestionTextMarginLeft() {
        return getByte("c1094");
    }

    public byte getQuestionTextMarginRight() {
        return getByte("c1092");
    }

    public byte getQuestionTextMarginTop() {
        return getByte("c1091");
    }

    public byte getQuestionTextPaddingBottom() {
        return getByte("c1098");
    }

    public byte getQuestionTextPaddingLeft() {
        return getByte("c1099");
    }

    public byte getQuestionTextPaddingRight() {
        return getByte("c1097");
    }

    public byte getQuestionTextPaddingTop() {
        return getByte("c1096");
    }

    public int getRate621() {
        return getInt("c621");
    }

    public int getRate622() {
        return getInt("c622");
    }

    public byte getRateRegression() {
        return getByte("c623");
    }

    public String getRegistrationId() {
        return getString("getRegistrationId()");
    }

    public long getResetTimeRemaining() {
        return getLong("resetTimeRemaining");
    }

    public String getRetryLabel() {
        return getString("retryLabel");
    }

    public String getRetryTotalLabel() {
        return getString("retryTotalLabel");
    }

    /** The name of the menu tree's root (the side menu's top row): the main title (501). */
    public String getRootName() {
        return getString("c501");
    }

    public byte getRowPaddingVertical() {
        return getByte("c1033");
    }

    public int getScalePercent() {
        return getInt("c626");
    }

    /** The fewest items a list shows its search bar from: customizing property 605, which the options menu sets. */
    public int getSearchThreshold() {
        return getInt("c605");
    }

    public byte getSelection() {
        return getByte("getSelection()");
    }

    public byte getSelectionIndicatorStyle() {
        return getByte("c562");
    }

    /** The SyncURL in use, as the start-up stored it in slot 278. */
    public String getServerUrl() {
        return network.getString(278, null);
    }

    public int getSignatureStrokeWidth() {
        return getInt("c620");
    }

    public String getSkipLabel() {
        return getString("skipLabel");
    }

    public long getStartTime() {
        return getLong("startTime");
    }

    /** Start-up: the previous start becomes the last run. */
    public void setStartTime(long time) {
        put("lastRunTime", Long.valueOf(getStartTime()));
        put("startTime", Long.valueOf(time));
    }

    /** A category level's view (customizing id 616, options row 15): 1 list, 2 grid. */
    public int getSubState() {
        return getInt("c616");
    }

    public String getSuccessLabel() {
        return getString("successLabel");
    }

    public String getSyncCancelMessage() {
        return getString("syncCancelMessage");
    }

    public int getSyncCapacity() {
        return getInt("syncCapacity");
    }

    /** The sync summary's timer level (code 230: sync again): the autosync delay, as the main menu's. */
    public Integer getSyncLevel() {
        return getTimeoutLimit();
    }

    public int getSyncLimit() {
        return getInt("syncLimit");
    }

    public String getSyncMessage() {
        return getString("syncMessage");
    }

    public short getTablePreloadedMaxRows() {
        return getShort("c1043");
    }

    public String getText1256() {
        return getString("c1256");
    }

    public String getText1257() {
        return getString("c1257");
    }

    public String getText501() {
        return getString("c501");
    }

    public String getText567() {
        return getString("c567");
    }

    public String getText568() {
        return getString("c568");
    }

    public String getText569() {
        return getString("c569");
    }

    public String getText570() {
        return getString("c570");
    }

    public String getText571() {
        return getString("c571");
    }

    public String getText572() {
        return getString("c572");
    }

    public String getText573() {
        return getString("c573");
    }

    public String getText574() {
        return getString("c574");
    }

    public String getText575() {
        return getString("c575");
    }

    public String getText576() {
        return getString("c576");
    }

    public String getText606() {
        return getString("c606");
    }

    public int getTextAlignment() {
        return getInt("getTextAlignment()");
    }

    public Color2 getTextColorValue() {
        return getTextStyle("getTextColorValue()");
    }

    public long getTimeLimit() {
        return getLong("timeLimit");
    }

    /** The main menu's autosync delay: the autosync interval in ms (601), none while it is 0. */
    public Integer getTimeoutLimit() {
        int interval = getAutosyncInterval();
        return interval > 0 ? Integer.valueOf(interval) : null;
    }

    /** The back button's text of the menu screens: the back command's text (536). */
    public String getTitleText() {
        return getString("c536");
    }

    public int getTotalStorage() {
        return getInt("totalStorage");
    }

    public Color2 getWayBrush() {
        return getTextStyle("getWayBrush()");
    }

    public boolean hardResetOptionVisible() {
        return getBoolean("hardResetOptionVisible");
    }

    public Color2 headerColor() {
        return getTextStyle("headerColor()");
    }

    public Color2 headerSeparatorLineweight() {
        return getTextStyle("headerSeparatorLineweight()");
    }

    /** Option 42, "static sync URL": its row shows what SyncManager.getSyncUrl reads. */
    public boolean headerTextAlignment() {
        return getBoolean("staticHostEnabled");
    }

    public Color2 headerTextPaddingStyle() {
        return getTextStyle("headerTextPaddingStyle()");
    }

    public byte headerTextUppercase() {
        return getByte("headerTextUppercase()");
    }

    public byte imageSelectIndicatorStyle() {
        return getByte("c615");
    }

    public byte infoOptionsSpacerUppercase() {
        return getByte("infoOptionsSpacerUppercase()");
    }

    public boolean isAnimated() {
        return getBoolean("animated");
    }

    /** The options screen's "Sync silent" (option 19): the main menu's sync runs silent (17). */
    public boolean isCompactLayout() {
        return getBoolean("syncSilent");
    }

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isFlag1037() {
        return getBoolean("c1037");
    }

    public boolean isFlag1038() {
        return getBoolean("c1038");
    }

    public boolean isFlag1039() {
        return getBoolean("c1039");
    }

    public boolean isFlag1040() {
        return getBoolean("c1040");
    }

    public boolean isFlag1041() {
        return getBoolean("c1041");
    }

    public boolean isFlag1042() {
        return getBoolean("c1042");
    }

    public boolean isFlag1044() {
        return getBoolean("c1044");
    }

    public boolean isFlag1100() {
        return getBoolean("c1100");
    }

    public boolean isFlag1101() {
        return getBoolean("c1101");
    }

    public boolean isFlag1244() {
        return getBoolean("c1244");
    }

    public boolean isFlag1245() {
        return getBoolean("c1245");
    }

    public boolean isFlag1249() {
        return getBoolean("c1249");
    }

    public boolean isFlag539() {
        return getBoolean("c539");
    }

    public boolean isFlag551() {
        return getBoolean("c551");
    }

    public boolean isFlag561() {
        return getBoolean("c561");
    }

    public boolean isFlag565() {
        return getBoolean("c565");
    }

    public boolean isFlag566() {
        return getBoolean("c566");
    }

    public boolean isFlag577() {
        return getBoolean("c577");
    }

    public boolean isFlag578() {
        return getBoolean("c578");
    }

    public boolean isFlag579() {
        return getBoolean("c579");
    }

    public boolean isFlag607() {
        return getBoolean("c607");
    }

    public boolean isFlag614() {
        return getBoolean("c614");
    }

    public boolean isFlag618() {
        return getBoolean("c618");
    }

    public boolean isFlag619() {
        return getBoolean("c619");
    }

    public boolean isFlag625() {
        return getBoolean("c625");
    }

    public boolean isFlag627() {
        return getBoolean("c627");
    }

    public boolean isFlag642() {
        return getBoolean("c642");
    }

    public boolean isFlag643() {
        return getBoolean("c643");
    }

    public boolean isFlag644() {
        return getBoolean("c644");
    }

    public boolean isFlag645() {
        return getBoolean("c645");
    }

    public boolean isFlag647() {
        return getBoolean("c647");
    }

    public boolean isFlag648() {
        return getBoolean("c648");
    }

    public boolean isFlag649() {
        return getBoolean("c649");
    }

    public boolean isFlag650() {
        return getBoolean("c650");
    }

    public boolean isFlag651() {
        return getBoolean("c651");
    }

    public boolean isFlag652() {
        return getBoolean("c652");
    }

    public boolean isFlag653() {
        return getBoolean("c653");
    }

    public boolean isFlag654() {
        return getBoolean("c654");
    }

    public boolean isFlag655() {
        return getBoolean("c655");
    }

    public boolean isFlag658() {
        return getBoolean("c658");
    }

    public boolean isFlag660() {
        return getBoolean("c660");
    }

    public boolean isFlag663() {
        return getBoolean("c663");
    }

    public boolean isFlag664() {
        return getBoolean("c664");
    }

    public boolean isFlag665() {
        return getBoolean("c665");
    }

    public boolean isFlag666() {
        return getBoolean("c666");
    }

    public boolean isFlag667() {
        return getBoolean("c667");
    }

    public boolean isFlag668() {
        return getBoolean("c668");
    }

    public boolean isFlag669() {
        return getBoolean("c669");
    }

    public boolean isFlag670() {
        return getBoolean("c670");
    }

    public boolean isFlag671() {
        return getBoolean("c671");
    }

    public boolean isFlag672() {
        return getBoolean("c672");
    }

    public boolean isFlag674() {
        return getBoolean("c674");
    }

    public boolean isFlag675() {
        return getBoolean("c675");
    }

    public boolean isFlag676() {
        return getBoolean("c676");
    }

    public boolean isFlag678() {
        return getBoolean("c678");
    }

    public boolean isFlag679() {
        return getBoolean("c679");
    }

    public boolean isFlag681() {
        return getBoolean("c681");
    }

    public boolean isFlag682() {
        return getBoolean("c682");
    }

    public boolean isFlag683() {
        return getBoolean("c683");
    }

    public boolean isFlag684() {
        return getBoolean("c684");
    }

    public boolean isFlag685() {
        return getBoolean("c685");
    }

    public boolean isFlag686() {
        return getBoolean("c686");
    }

    public boolean isFlagged() {
        return getBoolean("flagged");
    }

    public boolean isHighlighted() {
        return getBoolean("highlighted");
    }

    public boolean isLabelUppercase() {
        return getBoolean("labelUppercase");
    }

    /** The main menu's side menu: the options screen's "show side navigation" (option 13). */
    public boolean isMenuVisible() {
        return getBoolean("sideNavEnabled");
    }

    public boolean isMessageUpperCase() {
        return getBoolean("messageUpperCase");
    }

    public boolean isNamesVisible() {
        return getBoolean("namesVisible");
    }

    public boolean isOptionEnabled() {
        return getBoolean("optionEnabled");
    }

    public boolean isPushEnabled() {
        return getBoolean("c603");
    }

    public boolean isRefreshRequired() {
        return getBoolean("refreshRequired");
    }

    /** "Sync counter downloads accumulated" (setSyncCounterDownloadsAccumulatedFlag): one row of what was received. */
    public boolean isRetryStatsCombined() {
        return getBoolean("c628");
    }

    public boolean isRingtoneEnabled() {
        return getBoolean("c604");
    }

    public boolean isShowStatus() {
        return getBoolean("showStatus");
    }

    public boolean isShutdownSyncDialogShown() {
        return getBoolean("shutdownSyncDialogShown");
    }

    public boolean isShutdownSyncSummaryShown() {
        return getBoolean("shutdownSyncSummaryShown");
    }

    public boolean isSideBarEnabled() {
        return getBoolean("sideNavEnabled");
    }

    public boolean isSpinnerShown() {
        return getBoolean("spinnerShown");
    }

    public boolean isStaticHostAllowed() {
        return getBoolean("staticHostAllowed");
    }

    public boolean isStaticHostEnabled() {
        return getBoolean("staticHostEnabled");
    }

    /** A category level's view is "variable" (616 set to 0): the list/grid switch is offered. */
    public boolean isSubLevelEnabled() {
        return getBoolean("c616.default");
    }

    /** "Sync counter uploads accumulated" (setSyncCounterUploadsAccumulated): one row of what was sent. */
    public boolean isSuccessStatsCombined() {
        return getBoolean("c629");
    }

    /** "Sync counter show synccycles" (setSyncCounterSyncCycles). */
    public boolean isSyncAttemptsShown() {
        return getBoolean("syncCounterSyncCycles");
    }

    public boolean isSyncDialogShown() {
        return getBoolean("syncDialogShown");
    }

    public boolean isSyncNoticeEnabled() {
        return getBoolean("syncNoticeEnabled");
    }

    /** The options screen's "sync counter" (setSyncCounter(boolean)): the sync screens show the counters. */
    public boolean isSyncStatsShown() {
        return getBoolean("syncCounter");
    }

    /** The options screen's "sync show result" (setSyncShowResult): a summary after each sync. */
    public boolean isSyncSummaryShown() {
        return getBoolean("syncShowResult");
    }

    public boolean isTitleUpperCase() {
        return getBoolean("titleUpperCase");
    }

    public boolean isTitleUppercase() {
        return getBoolean("titleUppercase");
    }

    /** The main menu's view is "variable" (615 set to 0): the menu offers the list/grid switch. */
    public boolean isTopLevelEnabled() {
        return getBoolean("c615.default");
    }

    public boolean isUseDefault615() {
        return getBoolean("c615.default");
    }

    public boolean isUseDefault616() {
        return getBoolean("c616.default");
    }

    public boolean isValueEnabled() {
        return getBoolean("valueEnabled");
    }

    /** The language option's value: the language chosen. */
    public String languageOptionVisible() {
        return getLanguage();
    }

    public Slice lastSyncStartTime() {
        return getSlice("lastSyncStartTime()");
    }

    public Slice lastSyncTime() {
        return getSlice("lastSyncTime()");
    }

    public byte listFlags() {
        return getByte("listFlags()");
    }

    public byte getCalendarMonthviewStyle() {
        return getByte("c1032");
    }

    public short mainMenuStyle() {
        return getShort("c626");
    }

    public boolean ringtoneEnabled() {
        return getBoolean("c604");
    }

    /** The device token the start-up stored in slot 1. */
    public int getDeviceId() {
        return (int) network.getLong(1, 0);
    }

    public boolean isSyncSilent() {
        return getBoolean("syncSilent");
    }

    public boolean isSyncSilentShowResult() {
        return getBoolean("syncSilentShowResult");
    }

    public boolean melLogOutputOptionVisible() {
        return getBoolean("c631");
    }

    public boolean minSearchItemsOptionVisible() {
        return getBoolean("minSearchItemsOptionVisible");
    }

    public int minimizedInterval() {
        return getInt("c616");
    }

    public boolean minimizedIntervalOptionVisible() {
        return getBoolean("minimizedIntervalOptionVisible");
    }

    public boolean isOkTextUppercase() {
        return getBoolean("okTextFontStyle()");
    }

    public boolean isSyncCounterSyncCycles() {
        return getBoolean("syncCounterSyncCycles");
    }

    public byte onlineSyncProgressValue() {
        return getByte("onlineSyncProgressValue()");
    }

    public boolean isSyncCounterUploadsAccumulated() {
        return getBoolean("c629");
    }

    public boolean onlineSyncShowProgressAlways() {
        return getBoolean("c632");
    }

    public boolean onlineSyncShowResult() {
        return getBoolean("c633");
    }

    public boolean optimizeMdDbOptionVisible() {
        return getBoolean("optimizeMdDbOptionVisible");
    }

    public boolean optimizeTsDbOptionVisible() {
        return getBoolean("optimizeTsDbOptionVisible");
    }

    public boolean proxyOptionVisible() {
        return getBoolean("proxyOptionVisible");
    }

    public boolean proxyPortOptionVisible() {
        return getBoolean("proxyPortOptionVisible");
    }

    public boolean proxyServerOptionVisible() {
        return getBoolean("proxyServerOptionVisible");
    }

    public boolean proxyUserOptionVisible() {
        return getBoolean("proxyUserOptionVisible");
    }

    public boolean pushOptionVisible() {
        return getBoolean("pushOptionVisible");
    }

    public boolean questionTextPaddingBottom() {
        return getBoolean("c616.default");
    }

    public int refreshColor1224() {
        return getInt("refreshColor1224");
    }

    public int refreshColor1226() {
        return getInt("refreshColor1226");
    }

    public int refreshColor1227() {
        return getInt("refreshColor1227");
    }

    public int refreshColor1228() {
        return getInt("refreshColor1228");
    }

    public int refreshColor1234() {
        return getInt("refreshColor1234");
    }

    public int refreshColor1240() {
        return getInt("refreshColor1240");
    }

    public int refreshColor1246() {
        return getInt("refreshColor1246");
    }

    /** A new registration: clears every setting; put saves the emptied table. */
    public void reset() {
        values.clear();
        put("participantId", null);
    }

    /** Makes a new install id and keeps it in slot 2. */
    public int resetStartIndex() {
        int installId = new Random().nextInt() & Integer.MAX_VALUE;
        network.setLong(2, installId);
        return installId;
    }

    /** A saved full sync (modes 1 and 17): its time is the info screen's "Last full sync". */
    public void resetUploadState() {
        put("lastFullSync", Long.valueOf(System.currentTimeMillis()));
    }

    public boolean ringtoneOptionVisible() {
        return getBoolean("ringtoneOptionVisible");
    }

    public boolean screenEnabled() {
        return getBoolean("screenEnabled");
    }

    public String screenTablePreloadedMaxRows() {
        return getString("c617");
    }

    public long screenTablePreloadedMaxRowsFlag() {
        return getLong("lastFullSync");
    }

    public byte screentypeIconsVisible() {
        return getByte("screentypeIconsVisible()");
    }

    public boolean scrollbarOptionVisible() {
        return getBoolean("scrollbarOptionVisible");
    }

    public Color2 selectionColor() {
        return getTextStyle("selectionColor()");
    }

    public void setAlignment1022(byte value) {
        put("c1022", value);
    }

    public void setAlignment1034(byte value) {
        put("c1034", value);
    }

    public void setAlignment544(byte value) {
        put("c544", value);
    }

    /** The options screen's autosync interval (ms): customizing id 601, which the screen reads back. */
    public void setAutosyncInterval(int value) {
        put("c601", value);
    }

    public void setAutosyncVisibility(int value) {
        put("c610", value);
    }

    public void setBackTextFontSize(byte value) {
        put("c550", value);
    }

    public void setLineWeight563(byte value) {
        put("c563", value);
    }

    public void setFontStyle542(byte value) {
        put("c542", value);
    }

    /** Option 42, "static sync URL". */
    public void setCalendarMonthViewFlag(boolean value) {
        put("staticHostEnabled", value);
    }

    public void setFontSize548(byte value) {
        put("c548", value);
    }

    public void setCalendarMonthViewNoAppointmentsFlag(boolean value) {
        put("c578", value);
    }

    public void setCalendarMonthviewStyle(byte value) {
        put("c1032", value);
    }

    public void setCalendarScreenDayViewEnabled(boolean value) {
        put("c647", value);
    }

    public void setCalendarScreenRetainState(boolean value) {
        put("c642", value);
    }

    public void setCalendarScreenTimelineAnchoring(boolean value) {
        put("c662", value);
    }

    public void setFlag645(boolean value) {
        put("c645", value);
    }

    public void setCalendarTextFlag(boolean value) {
        put("c1044", value);
    }

    public void setCalendarTextOptionVisible(boolean value) {
        put("c672", value);
    }

    public void setCaptureSignatureMinPixels(int value) {
        put("c599", value);
    }

    public void setCategoryStyleVariable(boolean value) {
        put("c616.default", value);
    }

    public void setColorText1018(String value) {
        put("c1018", value);
    }

    public void setColumnSizeType(byte value) {
        put("c1046", value);
    }

    public void setCommandBackText(String value) {
        put("c536", value);
    }

    public void setCommandOkText(String value) {
        put("c535", value);
    }

    public void setHeaderActionMenuMaxDirectButtons(byte value) {
        put("c1020", value);
    }

    public void setDateFormat(byte value) {
        put("c1061", value);
    }

    public void setFontStyle1215(byte value) {
        put("c1215", value);
    }

    public void setDefaultLogDestination(byte value) {
        put("c635", value);
    }

    public void setFontSize1216(byte value) {
        put("c1216", value);
    }

    public void setFlag684(boolean value) {
        put("c684", value);
    }

    public void setFontStyle1221(byte value) {
        put("c1221", value);
    }

    public void setFontSize1222(byte value) {
        put("c1222", value);
    }

    public void setFontStyle1219(byte value) {
        put("c1219", value);
    }

    public void setFontSize1220(byte value) {
        put("c1220", value);
    }

    public void setFontStyle1217(byte value) {
        put("c1217", value);
    }

    public void setFlag655(boolean value) {
        put("c655", value);
    }

    public void setFontSize1218(byte value) {
        put("c1218", value);
    }

    public void setEncodingCodepage(String value) {
        put("c611", value);
    }

    public void setFlag1037(boolean value) {
        put("c1037", value);
    }

    public void setFlag1038(boolean value) {
        put("c1038", value);
    }

    public void setFlag1039(boolean value) {
        put("c1039", value);
    }

    public void setFlag1040(boolean value) {
        put("c1040", value);
    }

    public void setFlag1041(boolean value) {
        put("c1041", value);
    }

    public void setFlag1042(boolean value) {
        put("c1042", value);
    }

    public void setFlag1244(boolean value) {
        put("c1244", value);
    }

    public void setFlag1245(boolean value) {
        put("c1245", value);
    }

    public void setFlag1249(boolean value) {
        put("c1249", value);
    }

    public void setFlag539(boolean value) {
        put("c539", value);
    }

    public void setFlag561(boolean value) {
        put("c561", value);
    }

    public void setFlag566(boolean value) {
        put("c566", value);
    }

    public void setFlag577(boolean value) {
        put("c577", value);
    }

    public void setFlag579(boolean value) {
        put("c579", value);
    }

    public void setFlag607(boolean value) {
        put("c607", value);
    }

    public void setFlag613(boolean value) {
        put("c613", value);
    }

    public void setFlag614(boolean value) {
        put("c614", value);
    }

    public void setFlag618(boolean value) {
        put("c618", value);
    }

    public void setFlag619(boolean value) {
        put("c619", value);
    }

    public void setFlag625(boolean value) {
        put("c625", value);
    }

    public void setFlag627(boolean value) {
        put("c627", value);
    }

    public void setFlag628(boolean value) {
        put("c628", value);
    }

    public void setFlag629(boolean value) {
        put("c629", value);
    }

    public void setMelLogOutputOptionVisible(boolean value) {
        put("c631", value);
    }

    public void setFlag637(boolean value) {
        put("c637", value);
    }

    public void setFlag663(boolean value) {
        put("c663", value);
    }

    public void setFlag665(boolean value) {
        put("c665", value);
    }

    public void setFlag666(boolean value) {
        put("c666", value);
    }

    public void setFlag668(boolean value) {
        put("c668", value);
    }

    public void setFlag669(boolean value) {
        put("c669", value);
    }

    public void setFlag670(boolean value) {
        put("c670", value);
    }

    public void setFlag671(boolean value) {
        put("c671", value);
    }

    public void setFlag678(boolean value) {
        put("c678", value);
    }

    public void setFontName(String value) {
        put("c630", value);
    }

    public void setFontSize1031(byte value) {
        put("c1031", value);
    }

    public void setFontSize1036(byte value) {
        put("c1036", value);
    }

    public void setFontSize1214(byte value) {
        put("c1214", value);
    }

    public void setFontSize546(byte value) {
        put("c546", value);
    }

    public void setFontSize595(byte value) {
        put("c595", value);
    }

    public void setFontSize598(byte value) {
        put("c598", value);
    }

    public void setFontSizeFactor(short value) {
        put("c626", value);
    }

    public void setAlignment541(byte value) {
        put("c541", value);
    }

    public void setFontSizeMultiplicator(short value) {
        put("c626", value);
    }

    public void setFlag685(boolean value) {
        put("c685", value);
    }

    public void setFontStyle1030(byte value) {
        put("c1030", value);
    }

    public void setFontStyle1035(byte value) {
        put("c1035", value);
    }

    public void setFontStyle1213(byte value) {
        put("c1213", value);
    }

    public void setFontStyle545(byte value) {
        put("c545", value);
    }

    public void setFontStyle594(byte value) {
        put("c594", value);
    }

    public void setFontStyle597(byte value) {
        put("c597", value);
    }

    public void setLanguage(String value) {
        put("c617", value);
    }

    public void setLevel615(int value) {
        put("c615", value);
    }

    public void setLineStyle555(byte value) {
        put("c555", value);
    }

    public void setLineStyle558(byte value) {
        put("c558", value);
    }

    public void setLineWeight554(byte value) {
        put("c554", value);
    }

    public void setLineWeight557(byte value) {
        put("c557", value);
    }

    public void setLogFile(byte[] value) {
        put("logFile", value != null ? new String(value) : null);
    }

    public void setQuestionTextPaddingLeft(byte value) {
        put("c1099", value);
    }

    public void setQuestionTextPaddingRight(byte value) {
        put("c1097", value);
    }

    public void setQuestionTextPaddingBottom(byte value) {
        put("c1098", value);
    }

    public void setQuestionTextMarginTop(byte value) {
        put("c1091", value);
    }

    public void setAlignment1055(byte value) {
        put("c1055", value);
    }

    public void setFontSize1056(byte value) {
        put("c1056", value);
    }

    public void setSpacerStyle(byte value) {
        put("c1003", value);
    }

    public void setQuestionTextPaddingTop(byte value) {
        put("c1096", value);
    }

    public void setFontSize1051(byte value) {
        put("c1051", value);
    }

    public void setFontStyle1052(byte value) {
        put("c1052", value);
    }

    public void setAlignment1050(byte value) {
        put("c1050", value);
    }

    public void setFontStyle1057(byte value) {
        put("c1057", value);
    }

    public void setLogFilesizeMax(int value) {
        put("c636", value);
    }

    public void setLogFilesizeMax(Integer value) {
        put("c636", value);
    }

    public void setMainMenuTitle(String value) {
        put("userName", value);
    }

    public void setAlignment1058(byte value) {
        put("c1058", value);
    }

    public void setFontSize1059(byte value) {
        put("c1059", value);
    }

    public void setFontStyle1054(byte value) {
        put("c1054", value);
    }

    public void setFontSize1053(byte value) {
        put("c1053", value);
    }

    public void setMainScreenItemMarginBottom(byte value) {
        put("c1117", value);
    }

    public void setMainScreenItemMarginLeft(byte value) {
        put("c1118", value);
    }

    public void setMainScreenItemMarginRight(byte value) {
        put("c1116", value);
    }

    public void setMainScreenItemMarginTop(byte value) {
        put("c1115", value);
    }

    public void setMainScreenItemPaddingBottom(byte value) {
        put("c1122", value);
    }

    public void setMainScreenItemPaddingLeft(byte value) {
        put("c1123", value);
    }

    public void setMainScreenItemPaddingRight(byte value) {
        put("c1121", value);
    }

    public void setMainScreenItemPaddingTop(byte value) {
        put("c1120", value);
    }

    public void setMainScreenPaddingLeft(byte value) {
        put("c1113", value);
    }

    public void setMainScreenMarginBottom(byte value) {
        put("c1107", value);
    }

    public void setMainScreenMarginLeft(byte value) {
        put("c1108", value);
    }

    public void setMainScreenMarginRight(byte value) {
        put("c1106", value);
    }

    public void setMainScreenMarginTop(byte value) {
        put("c1105", value);
    }

    public void setMainScreenPaddingBottom(byte value) {
        put("c1112", value);
    }

    public void setFontSize543(byte value) {
        put("c543", value);
    }

    public void setMainScreenPaddingRight(byte value) {
        put("c1111", value);
    }

    public void setMainScreenPaddingTop(byte value) {
        put("c1110", value);
    }

    public void setMainScreenStyleDefault(boolean value) {
        put("c615.default", value);
    }

    public void setMainScreenStyleIndex(int value) {
        put("c615", value);
    }

    public void setMainState(int value) {
        put("c615", value);
    }

    public void setFooterActionMenuMaxDirectButtons(byte value) {
        put("c1021", value);
    }

    public void setMinSearchItems(int value) {
        put("c616", value);
    }

    public void setMinSearchItemsValue(int value) {
        put("c605", value);
    }

    public void setMinSignalLevel(byte value) {
        put("c624", value);
    }

    public void setMinimizedInterval(int value) {
        put("minimizedInterval", value);
    }

    public void setNumber601(int value) {
        put("c601", value);
    }

    public void setNumber602(int value) {
        put("c602", value);
    }

    public void setNumber605(int value) {
        put("c605", value);
    }

    public void setFontStyle549(byte value) {
        put("c549", value);
    }

    public void setFlag1100(boolean value) {
        put("c1100", value);
    }

    public void setFlag565(boolean value) {
        put("c565", value);
    }

    public void setProxyValue(String value) {
        put("c612", value);
    }

    public void setPushEnabled(boolean value) {
        put("c603", value);
    }

    public void setAnswerPaddingBottom(byte value) {
        put("c1070", value);
    }

    public void setAnswerPaddingLeft(byte value) {
        put("c1071", value);
    }

    public void setAnswerMarginTop(byte value) {
        put("c1063", value);
    }

    public void setAnswerMarginRight(byte value) {
        put("c1064", value);
    }

    public void setAnswerMarginBottom(byte value) {
        put("c1065", value);
    }

    public void setAnswerMarginLeft(byte value) {
        put("c1066", value);
    }

    public void setRate621(int value) {
        put("c621", value);
    }

    public void setRate622(int value) {
        put("c622", value);
    }

    public void setRateRegression(byte value) {
        put("c623", value);
    }

    public void setRingtoneEnabled(boolean value) {
        put("c604", value);
    }

    public void setRowPaddingVertical(byte value) {
        put("c1033", value);
    }

    public void setScrollbarPersists(boolean value) {
        put("c637", value);
    }

    public void setSelectionIndicatorStyle(byte value) {
        put("c562", value);
    }

    public void setSideNavEnabled(boolean value) {
        put("sideNavEnabled", value);
    }

    public void setSignatureMarginBottom(String value) {
        put("c1009", value);
    }

    public void setSignatureMarginRight(String value) {
        put("c1008", value);
    }

    public void setSignatureStrokeWidth(int value) {
        put("c620", value);
    }

    public void setSubState(int value) {
        put("c616", value);
    }

    public void setLogLevelMax(byte value) {
        put("c634", value);
    }

    public void setFlag682(boolean value) {
        put("c682", value);
    }

    public void setSyncCounterDownloadsAccumulatedFlag(boolean value) {
        put("c628", value);
    }

    public void setFlag652(boolean value) {
        put("c652", value);
    }

    public void setFlag651(boolean value) {
        put("c651", value);
    }

    public void setFlag644(boolean value) {
        put("c644", value);
    }

    public void setFlag667(boolean value) {
        put("c667", value);
    }

    public void setFlag674(boolean value) {
        put("c674", value);
    }

    public void setSyncCounterSyncCycles(boolean value) {
        put("syncCounterSyncCycles", value);
    }

    public void setSyncCounterSyncCyclesAccumulated(boolean value) {
        put("c664", value);
    }

    public void setFlag686(boolean value) {
        put("c686", value);
    }

    public void setFlag650(boolean value) {
        put("c650", value);
    }

    public void setFlag648(boolean value) {
        put("c648", value);
    }

    public void setFlag679(boolean value) {
        put("c679", value);
    }

    public void setFlag660(boolean value) {
        put("c660", value);
    }

    public void setFlag676(boolean value) {
        put("c676", value);
    }

    public void setSyncCounterUploads(boolean value) {
        put("c683", value);
    }

    public void setSyncCounterUploadsAccumulated(boolean value) {
        put("c629", value);
    }

    public void setFlag681(boolean value) {
        put("c681", value);
    }

    public void setFlag653(boolean value) {
        put("c653", value);
    }

    public void setFlag649(boolean value) {
        put("c649", value);
    }

    public void setFlag643(boolean value) {
        put("c643", value);
    }

    public void setFlag654(boolean value) {
        put("c654", value);
    }

    public void setFlag675(boolean value) {
        put("c675", value);
    }

    public void setSyncShowResult(boolean value) {
        put("syncShowResult", value);
    }

    public void setSyncSilent(boolean value) {
        put("syncSilent", value);
    }

    public void setSyncSilentShowResult(boolean value) {
        put("syncSilentShowResult", value);
    }

    public void setSyncUrl(String value) {
        put("host", value);
    }

    public void setSyncUrlValue(String value) {
        put("c609", value);
    }

    public void setComplexGridQuestionMarginLeft(byte value) {
        put("c1089", value);
    }

    public void setComplexGridQuestionMarginRight(byte value) {
        put("c1087", value);
    }

    public void setComplexGridQuestionMarginBottom(byte value) {
        put("c1088", value);
    }

    public void setFontStyle547(byte value) {
        put("c547", value);
    }

    public void setButtonStyle(byte value) {
        put("c1004", value);
    }

    public void setAnswerPaddingTop(byte value) {
        put("c1068", value);
    }

    public void setAnswerPaddingRight(byte value) {
        put("c1069", value);
    }

    public void setFontStyle1060(byte value) {
        put("c1060", value);
    }

    public void setSynevelCategoryName(boolean value) {
        put("c646", value);
    }

    public void setFlag658(boolean value) {
        put("c658", value);
    }

    public void setSynevelCategoryNameFontStyle(boolean value) {
        put("c659", value);
    }

    public void setSynevelCategorySubText(boolean value) {
        put("c657", value);
    }

    public void setSynevelCategorySubTextFontSize(boolean value) {
        put("c673", value);
    }

    public void setSynevelCategorySubTextFontStyle(boolean value) {
        put("c677", value);
    }

    public void setOnlineSyncShowResult(boolean value) {
        put("c633", value);
    }

    public void setSynevelCountEnabled(boolean value) {
        put("synevelCountEnabled", value);
    }

    public void setQuestionTextMarginRight(byte value) {
        put("c1092", value);
    }

    public void setOnlineSyncShowProgressAlways(boolean value) {
        put("c632", value);
    }

    public void setSynevelLabelAlignment(byte value) {
        put("c1047", value);
    }

    public void setSynevelLabelFontSize(byte value) {
        put("c1048", value);
    }

    public void setSynevelLabelFontStyle(byte value) {
        put("c1049", value);
    }

    public void setSynevelLabelVerticalAlignment(boolean value) {
        put("c641", value);
    }

    public void setIconButtonStyle(byte value) {
        put("c1014", value);
    }

    public void setComplexLinearQuestionMarginTop(byte value) {
        put("c1082", value);
    }

    public void setComplexLinearQuestionMarginLeft(byte value) {
        put("c1085", value);
    }

    public void setComplexLinearQuestionMarginRight(byte value) {
        put("c1083", value);
    }

    public void setComplexLinearQuestionMarginBottom(byte value) {
        put("c1084", value);
    }

    public void setComplexGridQuestionMarginTop(byte value) {
        put("c1086", value);
    }

    public void setAlignment1072(byte value) {
        put("c1072", value);
    }

    public void setQuestionPaddingBottom(byte value) {
        put("c1080", value);
    }

    public void setQuestionPaddingLeft(byte value) {
        put("c1081", value);
    }

    public void setQuestionPaddingRight(byte value) {
        put("c1079", value);
    }

    public void setSynevelValueAlignment(byte value) {
        put("c1073", value);
    }

    public void setQuestionMarginBottom(byte value) {
        put("c1076", value);
    }

    public void setQuestionMarginLeft(byte value) {
        put("c1077", value);
    }

    public void setQuestionMarginRight(byte value) {
        put("c1075", value);
    }

    public void setQuestionMarginTop(byte value) {
        put("c1074", value);
    }

    public void setQuestionPaddingTop(byte value) {
        put("c1078", value);
    }

    public void setQuestionTextMarginBottom(byte value) {
        put("c1093", value);
    }

    public void setQuestionTextMarginLeft(byte value) {
        put("c1094", value);
    }

    public void setSynevelValueVerticalAlignment(boolean value) {
        put("c656", value);
    }

    public void setTablePreloadedMaxRows(short value) {
        put("c1043", value);
    }

    public void setTableRowPaddingVertical(boolean value) {
        put("c661", value);
    }

    public void setText1010(String value) {
        put("c1010", value);
    }

    public void setText1011(String value) {
        put("c1011", value);
    }

    public void setText1012(String value) {
        put("c1012", value);
    }

    public void setText1013(String value) {
        put("c1013", value);
    }

    public void setText1015(String value) {
        put("c1015", value);
    }

    public void setText1016(String value) {
        put("c1016", value);
    }

    public void setText1256(String value) {
        put("c1256", value);
    }

    public void setText1257(String value) {
        put("c1257", value);
    }

    public void setText501(String value) {
        put("c501", value);
    }

    public void setText567(String value) {
        put("c567", value);
    }

    public void setText568(String value) {
        put("c568", value);
    }

    public void setText569(String value) {
        put("c569", value);
    }

    public void setText570(String value) {
        put("c570", value);
    }

    public void setText571(String value) {
        put("c571", value);
    }

    public void setText572(String value) {
        put("c572", value);
    }

    public void setText573(String value) {
        put("c573", value);
    }

    public void setText574(String value) {
        put("c574", value);
    }

    public void setText575(String value) {
        put("c575", value);
    }

    public void setText576(String value) {
        put("c576", value);
    }

    public void setText606(String value) {
        put("c606", value);
    }

    public void setUseDefault615(boolean value) {
        put("c615.default", value);
    }

    public void setZentaRixMinDownload(int value) {
        put("c622", value);
    }

    public void setZentaRixMinSignal(byte value) {
        put("c624", value);
    }

    public void setZentaRixMinUpload(int value) {
        put("c621", value);
    }

    public void setZentaRixUploadRegression(byte value) {
        put("c623", value);
    }

    public boolean showSyncResultOptionVisible() {
        return getBoolean("showSyncResultOptionVisible");
    }

    public boolean showSyncResultOptionVisibleAlt() {
        return getBoolean("syncCounter");
    }

    public boolean signatureData() {
        return getBoolean("signatureData()");
    }

    public boolean signatureStrokeWidth() {
        return getBoolean("signatureStrokeWidth()");
    }

    public boolean signatureStrokeWidthOptionVisible() {
        return getBoolean("signatureStrokeWidthOptionVisible");
    }

    public boolean softResetOptionVisible() {
        return getBoolean("softResetOptionVisible");
    }

    public int getAutosyncInterval() {
        return getInt("c601");
    }

    public byte styleFlags() {
        return getByte("styleFlags");
    }

    public byte syncCounter() {
        return getByte("syncCounter()");
    }

    public byte syncCounterDownloadsAccumulated() {
        return getByte("syncCounterDownloadsAccumulated()");
    }

    public boolean syncCounterDownloadsOptionVisible() {
        return getBoolean("syncCounterDownloadsOptionVisible");
    }

    public Color2 syncCounterInitialized() {
        return getTextStyle("syncCounterInitialized()");
    }

    public boolean syncCounterOptionVisible() {
        return getBoolean("syncCounterOptionVisible");
    }

    public long getMinSearchItemsValue() {
        return getLong("c605");
    }

    public byte syncCounterSyncCyclesCopy() {
        return getByte("syncCounterSyncCyclesCopy()");
    }

    public boolean syncCounterSyncCyclesOptionVisible() {
        return getBoolean("syncCounterSyncCyclesOptionVisible");
    }

    /** The options screen reads its minimize interval back here (ms). */
    public int getMinimizedInterval() {
        return getInt("minimizedInterval");
    }

    public String getEncodingCodepage() {
        return getString("c611");
    }

    public String syncCounterUploadsAccumulated() {
        return getString("c1010");
    }

    public boolean isScrollbarPersistent() {
        return getBoolean("c637");
    }

    public String syncEnabledFlag() {
        return getString("c1009");
    }

    public boolean syncShowResultEnabled() {
        return getBoolean("syncShowResult");
    }

    public boolean syncSilentOptionVisible() {
        return getBoolean("syncSilentOptionVisible");
    }

    public byte syncSilentShowResult() {
        return getByte("syncSilentShowResult()");
    }

    public boolean syncUrl() {
        return getBoolean("syncUrl()");
    }

    public byte synevelAnswerPaddingBottom() {
        return getByte("c620");
    }

    /** Option 42 is offered when the static host is allowed (as SyncManager.getSyncUrl reads it). */
    public boolean synevelAnswerPaddingLeft() {
        return getBoolean("staticHostAllowed");
    }

    public boolean synevelCategoryNameFontSize() {
        return getBoolean("c641");
    }

    public boolean synevelCategoryNameFontStyle() {
        return getBoolean("c656");
    }

    public boolean synevelCategorySubTextFontSize() {
        return getBoolean("c646");
    }

    public boolean synevelCategorySubTextFontStyle() {
        return getBoolean("c657");
    }

    public boolean synevelCountEnabled() {
        return getBoolean("synevelCountEnabled");
    }

    public boolean synevelCountOptionVisible() {
        return getBoolean("synevelCountOptionVisible");
    }

    public byte getIconButtonStyle() {
        return getByte("c1014");
    }

    public byte logLevelMax() {
        return getByte("c634");
    }

    /** The platform options the options screen offers: those of the platform's option table, by id. */
    public int[] synevelSubLabelFontSize() {
        int[] ids = platformOptions != null ? platformOptions.getKeys() : new int[0];
        java.util.Arrays.sort(ids);
        return ids;
    }

    public String synevelSubLabelFontStyle() {
        return getString("synevelSubLabelFontStyle");
    }

    public byte logDestination() {
        return getByte("c635");
    }

    public int logFilesizeMax() {
        return getInt("c636");
    }

    public byte synevelValueInfoFontSize() {
        return getByte("synevelValueInfoFontSize");
    }

    public String getPushHostAddress() {
        return getString("host");
    }

    /** The install id resetStartIndex keeps in slot 2. */
    public int getInstallId() {
        return (int) network.getLong(2, 0);
    }

    public boolean upperCaseHeadlines() {
        return getBoolean("upperCaseHeadlines()");
    }

    public String getUserName() {
        return getString("userName");
    }

    public byte webViewProgressDialogEnabled() {
        return getByte("webViewProgressDialogEnabled()");
    }

    public boolean zentaRixMinDownloadOptionVisible() {
        return getBoolean("zentaRixMinDownloadOptionVisible");
    }

    public boolean zentaRixMinSignalOptionVisible() {
        return getBoolean("zentaRixMinSignalOptionVisible");
    }

    public boolean zentaRixMinUploadOptionVisible() {
        return getBoolean("zentaRixMinUploadOptionVisible");
    }

    public boolean zentaRixUploadRegressionOptionVisible() {
        return getBoolean("zentaRixUploadRegressionOptionVisible");
    }

    static {
        // the options screen offers every option unless the customizing hides it
        DEFAULTS.put("accumulatedDownloadsOptionVisible", "true");
        DEFAULTS.put("autosyncIntervalOptionVisible", "true");
        DEFAULTS.put("c628", "true");
        DEFAULTS.put("c629", "true");
        DEFAULTS.put("c631", "true");
        DEFAULTS.put("c637", "true");
        DEFAULTS.put("c672", "true");
        DEFAULTS.put("c680", "true");
        DEFAULTS.put("calendarTextOptionVisible", "true");
        DEFAULTS.put("encodingOptionVisible", "true");
        DEFAULTS.put("encryptionPassword1OptionVisible", "true");
        DEFAULTS.put("encryptionPassword2OptionVisible", "true");
        DEFAULTS.put("hardResetOptionVisible", "true");
        DEFAULTS.put("minSearchItemsOptionVisible", "true");
        DEFAULTS.put("minimizedIntervalOptionVisible", "true");
        DEFAULTS.put("optimizeMdDbOptionVisible", "true");
        DEFAULTS.put("optimizeTsDbOptionVisible", "true");
        DEFAULTS.put("proxyOptionVisible", "true");
        DEFAULTS.put("proxyPortOptionVisible", "true");
        DEFAULTS.put("proxyServerOptionVisible", "true");
        DEFAULTS.put("proxyUserOptionVisible", "true");
        DEFAULTS.put("pushOptionVisible", "true");
        DEFAULTS.put("ringtoneOptionVisible", "true");
        DEFAULTS.put("scrollbarOptionVisible", "true");
        DEFAULTS.put("showSyncResultOptionVisible", "true");
        DEFAULTS.put("showSyncResultOptionVisibleAlt", "true");
        DEFAULTS.put("signatureStrokeWidthOptionVisible", "true");
        DEFAULTS.put("softResetOptionVisible", "true");
        DEFAULTS.put("syncCounterDownloadsOptionVisible", "true");
        DEFAULTS.put("syncCounterOptionVisible", "true");
        DEFAULTS.put("syncCounterSyncCyclesOptionVisible", "true");
        DEFAULTS.put("syncSilentOptionVisible", "true");
        DEFAULTS.put("synevelCountOptionVisible", "true");
        DEFAULTS.put("zentaRixMinDownloadOptionVisible", "true");
        DEFAULTS.put("zentaRixMinSignalOptionVisible", "true");
        DEFAULTS.put("zentaRixMinUploadOptionVisible", "true");
        DEFAULTS.put("zentaRixUploadRegressionOptionVisible", "true");
    }

    // Table screen defaults (model.TableScreen) for what a column or answer leaves open.

    public byte getDefaultNumberFormat() {
        return getByte("defaultNumberFormat");
    }

    public byte getDefaultFlagA() {
        return getByte("defaultFlagA");
    }

    public byte getDefaultFlagB() {
        return getByte("defaultFlagB");
    }

    public byte getDefaultFlagC() {
        return getByte("defaultFlagC");
    }

    public byte getDefaultFlagD() {
        return getByte("defaultFlagD");
    }

    public byte getDefaultCellHorizontalAlign() {
        return getByte("defaultCellHorizontalAlign");
    }

    public byte getDefaultCellVerticalAlign() {
        return getByte("defaultCellVerticalAlign");
    }

    public byte getDefaultPriority() {
        return getByte("defaultPriority");
    }

    public byte getDefaultMaxFlag() {
        return getByte("defaultMaxFlag");
    }

    public byte getDefaultHeaderVerticalAlign() {
        return getByte("defaultHeaderVerticalAlign");
    }

    public byte getDefaultHeaderHorizontalAlign() {
        return getByte("defaultHeaderHorizontalAlign");
    }

    public byte getDefaultHeaderPadding() {
        return getByte("defaultHeaderPadding");
    }

    public byte getDefaultFrameTop() {
        return getByte("defaultFrameTop");
    }

    public byte getDefaultFrameRight() {
        return getByte("defaultFrameRight");
    }

    public byte getDefaultFrameLeft() {
        return getByte("defaultFrameLeft");
    }

    public byte getDefaultFrameBottom() {
        return getByte("defaultFrameBottom");
    }

    public byte getDefaultColumnMode() {
        return getByte("defaultColumnMode");
    }

    public byte getDefaultColumnFlag() {
        return getByte("defaultColumnFlag");
    }

    public byte getDefaultColumnAlignment() {
        return getByte("defaultColumnAlignment");
    }

    /** Rows a preloaded table (question types 36, 37) shows at most. */
    public short getMaxPreloadedRows() {
        return getShort("maxPreloadedRows");
    }

    public boolean isCompactView() {
        return getBoolean("compactView");
    }
}
