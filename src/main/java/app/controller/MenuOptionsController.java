/*
 * Builds the options menu and keeps it in step with the stored settings. The constructor decides
 * which option ids are visible, grouped by category, from the settings, the device capabilities
 * and the platform's custom properties. It then flattens them into one row list in which each
 * non-empty category gets a headline key in front of its ids. The list-data methods turn a row
 * index into either a localized headline or an Option that getHandler builds fresh from the
 * current settings. A value-change command writes the new value back into the settings and sets
 * change flags; getPendingAction and dispatch later read those flags to tell the screen what to
 * redraw.
 */
package app.controller;

import app.customization.CustomizationManager;
import app.error.ProtocolException;
import app.events.TextListener;
import app.events2.ChangeTracker;
import app.events2.FocusListener;
import app.events2.IndexedValue;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.Step2;
import app.events3.StatusLevel;
import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.layout.Frame;
import app.layout.Row;
import app.logging.LogLevels;
import app.manager.AppSettings;
import app.manager.DataReset;
import app.manager.ManagerFactory;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.bluetooth.callback.NotificationCallback;
import app.script.NumberFormatter;
import app.store3.FieldTable;
import app.text2.TextCodec;
import app.transfer.FileTransfer;
import app.util.DataUtils;
import app.util.NumberUtil;
import app.util.StringUtil;
import event.EventInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import options.ActionItem;
import options.AccountOption;
import options.BooleanOption;
import options.ChoiceOption;
import options.DetailOption;
import options.EditableOption;
import options.IdNamePair;
import options.LongOption;
import options.Option;
import settings.StorageSettings;
import transfer.TransferRequest;

/**
 * ControllerState implementation, providing the options menu.
 * Uses the "options-category-*" localization keys as "headline" objects
 * in front of the option ids of each category.
 */
public class MenuOptionsController extends AbstractControllerState implements Row, FocusListener, Frame {
    // platform-specific option ids start at this offset
    static final int CUSTOM_OPTION_FIRST_ID = 80;
    
    // AutoSync interval in minutes
    public static final int[] autoSyncIntervals      = {   0, 1, 3,  10,  30,  60, 240, 480, 1440 };
    /**
     * Minute values offered by option 3. handleUnknown stores the pick in milliseconds, so 10 is
     * saved as 600000.
     */
    public static final int[] minuteChoices            = {   1, 3, 10, 30};

    // search items #
    public static final int[] searchItemCounts        = {   0, 5, 10, 15, 20};

    /**
     * Ids for the main and category screen style options 14 and 15. Position 0, 1 and 2 are
     * labelled with the variable, list and grid texts.
     */
    public static final int[] screenStyles             = {   0, 1,  2};
    
    /**
     * Choices for option 21, shown with the suffix "x".
     */
    public static final int[] strokeWidths            = {   1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Choices for option 22, shown with the unit label kB/s.
     */
    public static final int[] uploadRates             = {   0, 5, 10, 15, 20, 25, 50, 75, 100 };
    /**
     * Choices for option 23, also shown in kB/s.
     */
    public static final int[] downloadRates           = {   0, 10, 20, 30, 40, 50, 75, 100, 125 };
    /**
     * Choices for option 24. handleUnknown stores the pick with byteValue, and the largest entry,
     * 100, still fits in a signed byte.
     */
    public static final int[] regressionPercents      = {   0, 25, 50, 75, 100 };
    /**
     * Choices for option 25, which is also stored as a byte.
     */
    public static final int[] signalLevels            = {   0, 1, 2, 3, 4 };
    /**
     * Font scale percentages for option 29. 100 is unscaled, since getScale turns it
     * into 1.0.
     */
    public static final int[] fontSizes = { 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 150, 175, 200 };
    
    /**
     * Keys for option 37, paired by position with logLevelNames. They are boxed because
     * ChoiceOption takes an object array, and handleUnknown narrows the chosen one to a byte.
     */
    public static final Integer[] logLevelValues = {
        new Integer(0),
        new Integer(1),
        new Integer(2),
        new Integer(3),
        new Integer(4)
    };

    /**
     * Labels for option 37: entry i is the label shown for logLevelValues[i]. Both arrays must
     * keep the same length and order.
     */
    public static final String[] logLevelNames = {
        LogLevels.LEVEL_NAMES[0],
        LogLevels.LEVEL_NAMES[1],
        LogLevels.LEVEL_NAMES[2],
        LogLevels.LEVEL_NAMES[3],
        LogLevels.LEVEL_NAMES[4],
    };
    
    // log file size limits in MB
    public static final int[] logFileSizes = {1, 2, 5, 10, 20, 50, 100};

    /**
     * -1 means there is no single row to refresh, and dispatch then skips refreshOption. It is set
     * only after a change that needs neither a list rebuild nor a screen rebuild.
     */
    private int focusIndex = -1;  // position of the changed option in option list (index)
    /**
     * Change flags written by handleUnknown and read by getPendingAction and dispatch.
     * detailChanged leads to refreshHeaderAndFooter, screenRebuildPending to reloadContent,
     * listRebuildPending to refreshOptions, and hasChanges is reported by isMenuTreeChanged.
     */
    private boolean listRebuildPending = false, screenRebuildPending = false, detailChanged = false, hasChanges = false;

    /**
     * Called at the start of every value change, so the flags describe only the latest change.
     * dispatch reads the flags but never clears them.
     */
    private void resetFlags() {
        focusIndex = -1;
        screenRebuildPending = false;
        listRebuildPending = false;
        detailChanged = false;
        hasChanges = false;
    }
    
    /**
     * The order of this array is the order of the category blocks in the row list, and each key
     * doubles as the localization key of its headline. Every key must also get a Vector in the
     * constructor, since buildItemList calls size() on whatever getCategory returns.
     */
    private static final String[] categoryKeys = {
        "options-category-sync", "options-category-general", "options-category-data",
        "options-category-interface",  "options-category-debug", "options-category-platform", "options-category-dummy"
    };

    // option id lists per option group
    private final Hashtable categories = new Hashtable();
    /**
     * headerCount is counted inside buildItemList, and nonPlatformCount is the number of ids in
     * every category except the platform one. Together they give the first platform row. Example:
     * two sync ids, one general id and two platform ids give rows [sync headline, 0, 42, general
     * headline, 18, platform headline, p1, p2]. Here headerCount is 3 and nonPlatformCount is 3,
     * so rows 6 and up are platform options.
     */
    private int headerCount, nonPlatformCount, platformCount;

    private int countPlatformOptions() {
        // Size of the platform category, counted once in the constructor after all ids have been
        // added.
        return getCategory("options-category-platform").size();
    }
    
    /**
     * Sums the sizes of all categories except the platform one, including the dummy one. The
     * Hashtable's enumeration order does not matter, since the result is only a sum.
     */
    private int countNonPlatformOptions() {
        int res = 0;
        for (Enumeration e = categories.keys();e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Null-safe compare, so a key that is missing or unexpected is simply counted.
            if (!StringUtil.equalsNullSafe(key, "options-category-platform")) {
                int size = ((Vector)categories.get(key)).size();
                res += size;
            }
        }
        return res;
    }
    
    /**
     * Returns null for a key that was never put into categories.
     */
    private Vector getCategory(String name) {
        return (Vector)categories.get(name);
    }
    
    /**
     * The flattened rows. A String entry is a headline's localization key and an Integer entry is
     * an option id, or a raw platform id inside the platform block. Rows are added only by
     * buildItemList, which the constructor runs once.
     */
    private final Vector items = new Vector();
    /**
     * Walks the categories in categoryKeys order and appends a headline key followed by that
     * category's ids. A category with no ids adds no rows at all, so the menu never shows an empty
     * headline.
     */
    private void buildItemList() {
        for (int i=0;i<categoryKeys.length;i++) {
            String key = categoryKeys[i];
            Vector options = getCategory(key);
            if (options.size() > 0) {
                // The dummy category's ids are appended without a headline and are not counted in
                // headerCount.
                if (!StringUtil.equalsNullSafe(key, "options-category-dummy")) {
                    items.add(key);  // don't add headline for system-hidden options
                    headerCount++;
                }
                for (int j=0;j<options.size();j++) {
                    items.add(options.get(j));
                }
            }
        }
    }
    
    /**
     * Source of every value shown and target of every change written back.
     */
    private final AppSettings settings;
    private final CustomizationManager features;
    private final TextCodec strings;
    /**
     * Also returned for the back commands 240 and 241 in handleUnknown.
     */
    private final Step2 fallbackController;  // state returned on back commands
    /**
     * Capability switches that gate several options when the constructor builds the category
     * lists.
     */
    private final EventOptions capabilities;
    /**
     * May be null. Both getHandler and handleUnknown check it before treating a row or an id as a
     * platform option.
     */
    private final FieldTable platformProperties;
    /**
     * When null, option 33 is never added, so the font handler in getHandler is never reached.
     */
    private final TextListener fontTypes;
        
    /**
     * Linear scan that builds each row's Option through getHandler until its id matches. Headline
     * rows yield null and are skipped. Returns -1 when the id is not listed. For platform rows the
     * compared id is the offset one, for example 83.
     */
    private int findIndexOfOption(int optionId) {
        for (int i=0;i<getCount();i++) {
            Option o = getHandler(i);
            if (o != null && o.getId() == optionId) return i;
        }
        return -1;
    }
    
    /*******************************************************/
    /*                                                     */
    /*       ControllerStateMenuOptions constructor        */
    /*                                                     */
    /*******************************************************/
        
    public MenuOptionsController(ManagerFactory factory, Step2 fallback) {
        // Without explicit ids, the full menu is assembled from settings and capabilities.
        this(factory, fallback, null);
    }
    
    /**
     * When dummyIds is given, exactly those ids are shown, in that order and without a headline.
     * All other categories stay empty, so headerCount ends up 0 and no row is ever taken for a
     * platform option.
     */
    public MenuOptionsController(ManagerFactory factory, Step2 fallback, byte[] dummyIds) {
        super(factory);
        settings = factory.getOptionStore(); // local convenience shorthand
        features = factory.getCustomizationManager(); // local convenience shorthand
        strings = factory.getResourceProvider(); // local convenience shorthand
        this.fallbackController = fallback;
        this.capabilities = factory.getConfig();
        this.platformProperties = context.getPlatform().getOptionsStore(); // platform-specific custom options
        this.fontTypes = factory.getPlatform().getFontProvider();
        // Row styles for option rows, value text and headlines. getStyle(int), getStatus and
        // getTheme hand them out, and they are built once here from the customization settings.
        optionRowLayout = new Color2((byte) 1, (byte) 1, features.getSettings().getMargin());
        footerRow = new Color2((byte) 0, (byte) 1, features.getSettings().getPadding());
        headerLayout = new Color2((byte) 1, (byte) 1, features.getSettings().getSpacing());
        
        // one option list per category
        categories.put("options-category-sync", new Vector());
        // One empty Vector per key in categoryKeys. The put order is irrelevant because Hashtable
        // keeps no order; the display order comes from categoryKeys.
        categories.put("options-category-data", new Vector());
        categories.put("options-category-general", new Vector());
        categories.put("options-category-interface", new Vector());
        categories.put("options-category-debug", new Vector());
        categories.put("options-category-platform", new Vector());
        categories.put("options-category-dummy", new Vector());
        // declare the options in the order they shall be displayed
        if (dummyIds != null) { // explicitly given options, shown without headline
            // Each byte is boxed as an Integer id. These ids still go through getHandler's switch,
            // so an id without a case there gets a null handler and an empty text.
            for (int item=0;item<dummyIds.length;item++) {
                getCategory("options-category-dummy").addElement(new Integer(dummyIds[item]));
            }
        } else {
            // Sync.:
            if (capabilities.isEncrypted() && settings.synevelCategoryNameFontSize()) {
                // Sync category. Each id is added only when its visibility setting, and sometimes
                // a capability, allows it. The order of the addElement calls is the row order
                // inside the category.
                getCategory("options-category-sync").addElement(new Integer(0));
            }
            if (settings.synevelAnswerPaddingLeft()) {
                getCategory("options-category-sync").addElement(new Integer(42));
            }
            if (capabilities.getPushSyncMode() > 0 && settings.encryptionPassword2OptionVisible()) {
                getCategory("options-category-sync").addElement(new Integer(1));
            }
            if (settings.calendarTextOptionVisible()) {
                getCategory("options-category-sync").addElement(new Integer(2));
            }
            if (settings.zentaRixUploadRegressionOptionVisible()) {
                getCategory("options-category-sync").addElement(new Integer(22));
            }
            if (settings.zentaRixMinUploadOptionVisible()) {
                getCategory("options-category-sync").addElement(new Integer(23));
            }
            if (settings.zentaRixMinSignalOptionVisible()) {
                getCategory("options-category-sync").addElement(new Integer(24));
            }
            if (settings.zentaRixMinDownloadOptionVisible()) {
                // Option 25 also needs network info that is present and writable.
                StorageSettings storageInfo = context.getPlatform().getNetworkInfo();
                if ((storageInfo != null) && storageInfo.isWritable()) {
                    getCategory("options-category-sync").addElement(new Integer(25));
                }
            } 
            
            // General:
            if (settings.customOptionVisibility() && strings.getAliases() != null && strings.getAliases().length > 1) {
                // The language choice appears only when there is more than one alias to choose
                // from.
                getCategory("options-category-general").addElement(new Integer(18));
            }
            if (capabilities.isAsync() && settings.encryptionPassword1OptionVisible()) {
                getCategory("options-category-general").addElement(new Integer(11));
            }
            if (settings.synevelCategorySubTextFontStyle()) {
                getCategory("options-category-general").addElement(new Integer(5));
            }
            if (settings.syncUrl()) {
                getCategory("options-category-general").addElement(new Integer(6));
            }
            if (settings.encodingCodepage()) {
                getCategory("options-category-general").addElement(new Integer(7));
            }
            if (settings.synevelCategorySubTextFontSize()) {
                getCategory("options-category-general").addElement(new Integer(8));
            }
            
            // Data:
            if (settings.optimizeTsDbOptionVisible()) {
                // Option 9 brings options 26 and 27 with it, so the three share one visibility
                // switch.
                getCategory("options-category-data").addElement(new Integer(9));
                getCategory("options-category-data").addElement(new Integer(26));
                getCategory("options-category-data").addElement(new Integer(27));
            }
            if (settings.optimizeMdDbOptionVisible()) {
                getCategory("options-category-data").addElement(new Integer(10));
            }
            // Options 16 and 17 also require the data access layer to report that the database can
            // be optimized.
            if (context.getDataAccess().canOptimizeMainDb() && settings.proxyUserOptionVisible()) {
                getCategory("options-category-data").addElement(new Integer(16));
            }
            if (context.getDataAccess().canOptimizeMasterdataDb() && settings.proxyPortOptionVisible()) {
                getCategory("options-category-data").addElement(new Integer(17));
            }
            
            // Interface:
            // Interface / Fonts
            if (this.fontTypes != null && settings.customOptionIds()) {
                // The font type option needs a font provider, because getHandler reads the font
                // names from it.
                getCategory("options-category-interface").addElement(new Integer(33));
            }
            
            if (capabilities.isExclusive() && settings.encodingOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(3));
            }
            if (capabilities.isRetry() && settings.minSearchItemsOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(4));
            }
            if (settings.synevelCountOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(12));
            }
            if (capabilities.getPriority() > 1 && settings.hardResetOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(13));
            }
            if (settings.optionSet()) {
                getCategory("options-category-interface").addElement(new Integer(14));
            }
            if (settings.synevelCategoryNameFontStyle()) {
                getCategory("options-category-interface").addElement(new Integer(15));
            }
            if (settings.softResetOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(21));
            }
            if (settings.encryptionSettings()) {
                getCategory("options-category-interface").addElement(new Integer(29));
            }
            if (settings.syncCounterOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(34));
            }
            if (settings.syncCounterSyncCyclesOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(19));
            }
            if (settings.proxyOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(35));
            }
            if (settings.proxyServerOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(36));
            }
            if (settings.signatureStrokeWidthOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(28));
            }
            if (settings.syncSilentOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(30));
            }
            if (settings.accumulatedDownloadsOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(31));
            }
            if (settings.showSyncResultOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(32));
            }
            if (settings.scrollbarOptionVisible()) {
                getCategory("options-category-interface").addElement(new Integer(41));
            }
            
            
            // Debugging
            if (context.getPlatform().getFileLogger() != null) {
                // Debug options are offered only when the platform has a file logger, which option
                // 40 uses to wipe the logs.
                if (settings.pushOptionVisible()) {
                    getCategory("options-category-debug").addElement(new Integer(37));
                }
                if (settings.autosyncIntervalOptionVisible()) {
                    getCategory("options-category-debug").addElement(new Integer(38));
                }
                if (settings.minimizedIntervalOptionVisible()) {
                    getCategory("options-category-debug").addElement(new Integer(39));
                }
                if (settings.ringtoneOptionVisible()) {
                    getCategory("options-category-debug").addElement(new Integer(40));
                }
            }
            
            // Platform
            int[] platformOptions = settings.synevelSubLabelFontSize();
            // Platform ids come from settings and are kept only if commandOk accepts them. The raw
            // platform id is stored, not the id offset by CUSTOM_OPTION_FIRST_ID.
            for (int item=0;item<platformOptions.length;item++) {
                int optionId = platformOptions[item];
                if (settings.commandOk(optionId)) {
                    getCategory("options-category-platform").addElement(new Integer(optionId));
                }
            }
        }
        // Both counts must be fixed before any row lookup. headerCount is counted by
        // buildItemList, which must run last, after every category is filled.
        nonPlatformCount = countNonPlatformOptions();
        platformCount = countPlatformOptions();
        buildItemList();
    }

    /*******************************************************/
    /*                                                     */
    /*             ControllerState interface               */
    /*                                                     */
    /*******************************************************/
    
    @Override
    protected Step2 handleUnknown(int commandId, ControllerEvent event) throws Exception {
        // Any exception raised here, including wrong value casts and the type checks below, leaves
        // as a ProtocolException with code 501 and the command id and event in its message.
        try {
            // Unless a case says otherwise, the menu stays the active state.
            Step2 nextState = this;
            switch (commandId) {
                // Both back commands hand control to the fallback state passed to the constructor.
                case 240:
                case 241:
                    nextState = fallbackController;
                    break;
                // Value change of one option, with the new value wrapped in an IndexedValue.
                case 244:
                    // Clears the previous change's flags before this change sets its own.
                    resetFlags();
                    if (!(event.getValue() instanceof IndexedValue)) {
                        throw new IllegalStateException("ControllerStateMenuOptions only processes objects of type OptionValueChangeData");
                    }
                    IndexedValue changeData = (IndexedValue) event.getValue();
                    // The index carries the option id, not the row position: a built-in id, or a
                    // platform id plus CUSTOM_OPTION_FIRST_ID.
                    int id = changeData.getIndex();
                    Object value = changeData.getValue();
                    // Ids of 80 and above are platform options. For example, id 83 becomes
                    // platformId 3, whose declared type decides which value class is accepted.
                    if (platformProperties != null && id >= CUSTOM_OPTION_FIRST_ID) {
                        int platformId = (id - CUSTOM_OPTION_FIRST_ID);
                        int platformType = platformProperties.getType(platformId);
                        // Type 0 needs a Boolean, types 1 and 2 a String, types 3 and 4 an
                        // Integer, and type 5 any of the listed number classes. Any other type is
                        // accepted unchecked.
                        switch (platformType) {
                            case 0:
                                if (!(value instanceof Boolean)) {
                                    throw new IllegalStateException("new OptionValue must be of type Boolean for platformPropertyId: "+platformId);
                                }                                    
                                break;
                            case 1:
                            case 2:
                                if (!(value instanceof String)) {
                                    throw new IllegalStateException("new OptionValue must be of type String for platformPropertyId: "+platformId);
                                }                                    
                                break;
                            case 3:
                            case 4:
                                if (!(value instanceof Integer)) {
                                    throw new IllegalStateException("new OptionValue must be of type Integer for platformPropertyId: "+platformId);
                                }                                    
                                break;
                            case 5:
                                if (!(value instanceof Integer || value instanceof Short || value instanceof Long || value instanceof Float || value instanceof Double)){
                                    throw new IllegalStateException("new OptionValue must be of type Integer, Short, Long, Float or Double for platformPropertyId: "+platformId);
                                }
                                break;
                        }
                        // A null value is not written.
                        if (value != null) {
                            try {
                                // A failed write is logged through the error log as a
                                // ProtocolException with code 501, tagged with the option's name,
                                // and is not rethrown. The menu stays open.
                                settings.setCustomOption(platformId, value);
                            } catch (Exception e) {
                                final String optionLabel = platformProperties.getName(platformId);
                                ProtocolException pe = new ProtocolException((short) 501, "Platform option change for option "+optionLabel+" failed", e, (byte) 2);
                                context.getErrorLog().handleException(pe);
                            }
                        }
                    } else {
                        // Built-in options. Each case casts the value to the class its handler
                        // produces, so a mismatched class raises a ClassCastException that the
                        // outer catch wraps.
                        switch (id) {
                            case 0:
                                // Minutes to milliseconds: 30 is saved as 1800000.
                                settings.setAutosyncInterval(((Integer)value).intValue()*60000); // from minutes to ms
                                break;
                            case 1:
                                settings.setPushEnabled(((Boolean)value).booleanValue());
                                break;
                            case 2:
                                settings.setRingtoneEnabled(((Boolean)value).booleanValue());
                                break;
                            case 3:
                                // Same conversion as option 0. getHandler divides by 60000 again
                                // to show the stored value.
                                settings.setMinimizedInterval(((Integer)value).intValue()*60000); // from minutes to ms
                                break;
                            case 4:
                                settings.setMinSearchItemsValue(((Integer)value).intValue());
                                break;
                            case 5:
                            case 6:
                            case 7:
                                // Options 5, 6 and 7 write key slots 0, 1 and 2. getHandler reads
                                // the same slots to show whether a key is set.
                                context.setKey(id - 5, (String)value);
                                break;
                            case 8:
                                String value1 = (String) value;
                                final String codepage;
                                // A blank entry is saved as null, which clears the codepage.
                                if (!StringUtil.isBlank(value1)) {
                                    codepage = value1;
                                } else { 
                                    codepage = null;
                                }
                                settings.setEncodingCodepage(codepage);
                                break;
                            case 9:
                            case 10:
                                // Options 9 and 10 share a case. Both end by setting hasChanges
                                // unless the hard reset leaves the state early.
                                if (id == 9) {
                                    DataReset.resetSoft(context, null, false);
                                } else {
                                    // A hard reset that succeeds ends in a SystemExitState with
                                    // code 0, and no flags are set.
                                    boolean resetOk = DataReset.resetHard(context, null, false);
                                    if (resetOk) {
                                        return new SystemExitState(0, context);
                                    }
                                    // When the hard reset does not succeed, the header, footer and
                                    // whole screen are marked for redraw. If the reset time
                                    // remaining is negative, a sync state with mode 17 is entered,
                                    // and this menu is passed along as its owner and listeners.
                                    detailChanged = true;
                                    screenRebuildPending = true;
                                    if (settings.getResetTimeRemaining() < 0L) {
                                        return new ControllerStateSync(context, this, this, this, (byte) 17, null, -1, -1, false);
                                    }
                                }
                                hasChanges = true;
                                break;
                            case 11:
                                // The value is the TransferRequest that the option 11 handler, an
                                // AccountOption, hands back.
                                settings.setOptionSet((TransferRequest) value);
                                break;
                            case 12:
                                settings.setSynevelCountEnabled(((Boolean)value).booleanValue());
                                hasChanges = true;
                                break;
                            case 13:
                                settings.setSideNavEnabled(((Boolean)value).booleanValue());
                                hasChanges = true;
                                break;
                            case 14:
                                // 0 selects the default style. 1 and 2 turn the default off and
                                // store the index, and any other value changes nothing.
                                int mode = ((Integer)value).intValue();
                                switch (mode) {
                                    case 0:
                                        settings.setMainScreenStyleDefault(true);
                                        break;
                                    case 1:
                                    case 2:
                                        settings.setMainScreenStyleDefault(false);
                                        settings.setMainScreenStyleIndex(mode);
                                        break;
                                }
                                break;
                            case 15:
                                // Reuses the mode variable from case 14, with the same 0, 1 and 2
                                // meaning for the category screen.
                                mode = ((Integer)value).intValue();
                                switch (mode) {
                                    case 0:
                                        settings.setCategoryStyleVariable(true);
                                        break;
                                    case 1:
                                    case 2:
                                        settings.setCategoryStyleVariable(false);
                                        settings.setMinSearchItems(mode);
                                        break;
                                }
                                break;
                            case 16:
                                DataReset.optimizeMainDb(context);
                                break;
                            case 17:
                                DataReset.optimizeMasterdataDb(context);
                                break;
                            case 18:
                                // A language change retranslates every label, so the whole list
                                // and the header and footer are marked for redraw.
                                settings.setLanguage((String) value);
                                hasChanges = true;
                                listRebuildPending = true;
                                detailChanged = true;
                                break;
                            case 19:
                                settings.setSyncSilent(((Boolean) value).booleanValue());
                                break;
                            case 20:
                                settings.setSyncSilentShowResult(((Boolean) value).booleanValue());
                                break;
                            case 21:
                                settings.setSignatureStrokeWidth(((Integer)value).intValue());
                                break;
                            case 22:
                                settings.setZentaRixMinUpload(((Integer)value).intValue());
                                break;
                            case 23:
                                settings.setZentaRixMinDownload(((Integer)value).intValue());
                                break;
                            case 24:
                                // Narrowed to a byte, as are options 25 and 37.
                                settings.setZentaRixUploadRegression(((Integer)value).byteValue());
                                break;
                            case 25:
                                settings.setZentaRixMinSignal(((Integer)value).byteValue());
                                break;
                            case 26:
                                DataReset.resetMasterdata(context);
                                break;
                            case 27:
                                DataReset.resetDocuments(context);
                                break;
                            case 28:
                                settings.setSyncCounter(((Boolean) value).booleanValue());
                                break;
                            case 29:
                                // The font scale percentage, narrowed to a short. 125 is stored as
                                // 125, and getScale later turns it into 1.25.
                                short fontSize = ((Integer) value).shortValue();
                                settings.setFontSizeMultiplicator(fontSize);
                                // A new font size changes every row's height, so the list is
                                // rebuilt rather than one row refreshed.
                                hasChanges = true;
                                listRebuildPending = true;
                                detailChanged = true;
                                break;
                            case 30:
                                settings.setSyncCounterSyncCycles(((Boolean) value).booleanValue());
                                break;
                            case 31:
                                settings.setSyncCounterDownloadsAccumulatedFlag(((Boolean) value).booleanValue());
                                break;
                            case 32:
                                settings.setSyncCounterUploadsAccumulated(((Boolean) value).booleanValue());
                                break;
                            case 33:
                                String fontTypeValue = (String)value;
                                // A new font, like a new font size, rebuilds the list and the
                                // header and footer.
                                settings.setFontName(fontTypeValue);
                                hasChanges = true;
                                listRebuildPending = true;
                                detailChanged = true;
                                break;
                            case 34:
                                settings.setSyncShowResult(((Boolean) value).booleanValue());
                                break;
                            case 35:
                                settings.setOnlineSyncShowProgressAlways(((Boolean) value).booleanValue());
                                break;
                            case 36:
                                settings.setOnlineSyncShowResult(((Boolean) value).booleanValue());
                                break;
                            case 37:
                                settings.setLogLevelMax(((Integer)value).byteValue());
                                break;
                            case 38:
                                // The log destination, kept apart from option 37's log level.
                                settings.setDefaultLogDestination(((Integer)value).byteValue());
                                break;
                            case 39:
                                // Auto-unboxed, so a null value would throw inside the outer
                                // catch.
                                settings.setLogFilesizeMax((Integer)value);
                                break;
                            case 40:
                                // Log files are wiped only when the platform provides a file
                                // logger.
                                FileTransfer fileTransfer = context.getPlatform().getFileLogger();
                                if (fileTransfer != null) {
                                    fileTransfer.wipeLogFiles();
                                }
                                break;
                            case 41:
                                settings.setScrollbarPersists(((Boolean) value).booleanValue());
                                break;
                            case 42:
                                settings.setCalendarMonthViewFlag(((Boolean) value).booleanValue());
                                break;
                        }
                    }
                    // Only a change that leaves the row list intact gets a focus index, so
                    // dispatch refreshes just that row. findIndexOfOption gives -1 for an id that
                    // is not listed.
                    if (!listRebuildPending && !screenRebuildPending) {
                        focusIndex = findIndexOfOption(id);
                    }
                    break;
            }
            return nextState;
        } catch (Exception e) {
            // Wraps every failure into a ProtocolException with code 501, so callers see a single
            // exception type.
            throw new ProtocolException((short) 501, commandId+"/"+event,e);
        }
    }
    
    @Override
    protected String[] getStackNames() {
        // The menu adds no named entries to the state stack.
        return new String[0];
    }
    
    /**
     * Nothing to release, since every handler is built on demand.
     */
    @Override
    public void release() {
    }
    
    @Override
    public ValueSource getFont() {
        // The customization manager's updater serves as both the font source and the provider.
        return features.getUpdater();
    }

    @Override
    public Provider getProvider() {
        return getFont();
    }

    @Override
    public Canvas2 getStyle() {
        // The customization settings serve as both the style canvas and the metrics.
        return features.getSettings();
    }

    @Override
    public Metrics getMetrics() {
        return getStyle();
    }
    
    private final Color2 optionRowLayout;
    private final Color2 footerRow;
    
    private final Color2 headerLayout;

    @Override
    public Color2 getStyle(int index) {
        // Chooses by the row's entry type: headline keys get the headline layout and option ids
        // the option row layout.
        Object item = items.get(index);
        if (item instanceof String) { // headline
            return headerLayout;
        } else { // option
            return optionRowLayout;
        }
    }

    /** Style of an option row's value text (FieldRow draws the value with it). */
    @Override
    public Color2 getStatus() {
        return footerRow;
    }

    /** The choice dialog lists an option's values as option rows, so they take the option row style. */
    @Override
    public Color2 getTheme() {
        return optionRowLayout;
    }
    
    /**
     * Headlines are type 3. Other rows are type 2, unless the row's handler is a BooleanOption, in
     * which case they are type 4.
     */
    @Override
    public byte getAlign(int index) {
        // The handler is built here only to test its class, so a boolean option can get its own
        // row type.
        Object item = items.get(index);
        if (item instanceof String) { // headline
            return 3;
        } else if (getHandler(index) instanceof BooleanOption) {
            return 4;
        } else { // option
            return 2;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isSelected() {
        // True whenever the sync counter setting is non-zero.
        return settings.syncCounter() != 0;
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue() {
        Object result = null;
        // Custom icon 52 is returned only when custom icons are supported and the setting allows
        // it. Otherwise the result is null.
        if (features.supportsCustomIcons() && settings.syncCounterDownloadsOptionVisible()) {
            result = features.getIcon((short) 52);
        }
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public PreparedMenuHierarchy getNavigator() {
        // Builds the menu tree from an empty path with no filter.
        return context.getSynevelManager().buildTree(new String[0], null, false);
    }

    @Override
    public ChangeTracker getPendingAction() {
        // Null means there is nothing to redraw. Any set flag, or a focus index other than -1,
        // returns this controller as the change tracker that dispatch serves.
        if (focusIndex == -1 && !listRebuildPending && !hasChanges && !detailChanged && !screenRebuildPending) {
            return null;
        }
        return this;
    }

    @Override
    public boolean isMenuTreeChanged() {
        // Set by changes that alter labels, layout or stored data, such as language, font, resets
        // and the synevel count and side nav switches.
        return hasChanges;
    }

    @Override
    public void dispatch(NotificationCallback listener) {
        // A null listener is rejected before any update is started.
        if (listener == null) {
            throw new IllegalStateException("NotificationCallback may not be null");
        }
        // Updates are bracketed by beginUpdates and applyUpdates. The detail refresh runs on its own.
        // A screen rebuild takes precedence over a list rebuild, which takes precedence over
        // refocusing, and focus index -1 means there is nothing to focus.
        listener.beginUpdates();
        if (detailChanged) {
            listener.refreshHeaderAndFooter();
        }
        if (screenRebuildPending) {
            listener.reloadContent();
        } else if (listRebuildPending) {
            listener.refreshOptions();
        } else {
            int index = focusIndex;
            if (index > -1) {
                listener.refreshOption(index);
            }
        }
        // Flags are left unchanged here. They are cleared only when the next value change calls
        // resetFlags.
        listener.applyUpdates();
    }
    
    @Override
    public Option getHandler(int index) {
        try {
            // Headline rows have no handler.
            if (getCellType(index) == 9) { // headline
                return null;
            }
            // Rows at or beyond the first platform row hold platform ids (see headerCount). This
            // branch is skipped entirely when the platform has no custom properties.
            if (platformProperties != null && index >= (headerCount + nonPlatformCount)) {
                // platform-specific client property
                final int platformId = ((Integer) items.get(index)).intValue();
                // Ids that commandOk rejects get no platform handler.
                if (settings.commandOk(platformId)) {
                    // The handler carries the offset id, so a change made through it comes back to
                    // handleUnknown as a platform change. For example, platform id 3 gives 83.
                    final int id = platformId + CUSTOM_OPTION_FIRST_ID;
                    final Object value = settings.getItem(platformId);
                    final String label = platformProperties.getLabel(platformId);
                    int platformType = platformProperties.getType(platformId);
                    // Type 0 gives a yes/no switch. Types 2 and 3 give a choice whose ids are the
                    // raw args without labels, type 4 a choice split from id-name pairs, type 5 a
                    // long value, and any other type a text field.
                    switch (platformType) {
                        case 0:
                            return new BooleanOption(
                                    id,
                                    label,
                                    ((Boolean)value).booleanValue(),
                                    strings.strip("options-yes"),
                                    strings.strip("options-no")
                            );
                        case 2:
                        case 3:
                            return new ChoiceOption(
                                    id,
                                    label,
                                    (Object[])platformProperties.getArgs(platformId),  // the option ids
                                    null,  // the option labels
                                    value, // default value
                                    null
                            );
                        case 4:
                            // For type 4 the args are id-name pairs. Ids are boxed and names used
                            // as labels, index for index.
                            IdNamePair idNames[] = (IdNamePair[])platformProperties.getArgs(platformId);
                            final int itemsLength = idNames.length;
                            Object[] itemIds   = new Object[itemsLength];
                            String[] itemLabels = new String[itemsLength];
                            for (int i=0; i<itemsLength; i++) {
                                itemIds[i] = new Integer(idNames[i].getId());
                                itemLabels[i] = idNames[i].getName();
                            }
                            return new ChoiceOption(
                                    id,
                                    label,
                                    itemIds,  // the option ids
                                    itemLabels,  // the option labels
                                    value, // default value
                                    null
                            );
                        case 5:
                            Object[] minMaxIncrement = (Object[])platformProperties.getArgs(platformId);
                            // The first two args are taken as min and max. With fewer than two
                            // args the long option has no range.
                            if (minMaxIncrement.length >= 2) {
                                return new LongOption(
                                        id,
                                        label,  // item caption
                                        NumberFormatter.toLong(value), // default value
                                        NumberFormatter.toLong(minMaxIncrement[0]), // min
                                        NumberFormatter.toLong(minMaxIncrement[1])  // max
                                );
                            }
                            return new LongOption(id, label, NumberFormatter.toLong(value));
                        default:
                            // A null current value is shown as an empty text, and the label
                            // doubles as the dialog text.
                            return new EditableOption(
                                    id,
                                    StringUtil.nullToEmpty(value),
                                    label,
                                    label, // dialog text
                                    strings.strip("command-ok"),
                                    strings.strip("command-back"),
                                    ""
                            );
                    }
                }
            }

            // Guards a headline that reaches this point, so the Integer cast below only ever sees
            // option ids.
            if (items.elementAt(index) instanceof String) {
                return null;
            }
                
            int id = ((Integer) items.elementAt(index)).intValue();
            switch (id) {
                case 0:
                    // A missing interval counts as 0.
                    int currentAutoSyncInterval = NumberUtil.unboxOrDefault(settings.getAutosyncInterval(), 0);
                    int currentAutoSyncMinutes = 0;
                    // Converts milliseconds back to minutes. Any interval from 1 to 60000 ms shows
                    // as 1, so a non-zero interval never shows as off. Larger values are rounded:
                    // 90000 ms gives round(1.5), which is 2, and 600000 ms gives 10.
                    if (currentAutoSyncInterval > 0 && currentAutoSyncInterval <= 60000) {
                        currentAutoSyncMinutes = 1;
                    } else {
                        currentAutoSyncMinutes = (int) Math.round(((double)currentAutoSyncInterval)/60000.0);
                    }
                    return new ChoiceOption(
                        id,
                        strings.strip("options-autosync"),
                        DataUtils.toObjectArray(autoSyncIntervals),  // the option ids
                        null,  // the option labels
                        new Integer(currentAutoSyncMinutes),  // default value
                        strings.strip("options-minutes-abbreviation")
                    );
                case 1:
                    boolean pushEnabled = settings.isPushEnabled();
                    return new BooleanOption(
                        id,
                        strings.strip("options-push"),
                        pushEnabled,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 2:
                    boolean ringtoneEnabled = settings.ringtoneEnabled();
                    return new BooleanOption(
                        id,
                        strings.strip("options-ringtone"),
                        ringtoneEnabled,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 3:
                    // Integer division truncates: 180000 ms shows as 3, and 90000 ms shows as 1.
                    int currentAutominimize = (int) settings.getMinimizedInterval();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-minimize"),
                        DataUtils.toObjectArray(minuteChoices),  // the option ids
                        null,  // the option labels
                        new Integer(currentAutominimize/60000),  // default value ms->min
                        strings.strip("options-minutes-abbreviation")
                    );
                case 4:
                    int currentMinsearchitems = (int) settings.getMinSearchItemsValue();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-minsearchitems"),
                        DataUtils.toObjectArray(searchItemCounts),  // the option ids
                        null,  // the option labels
                        new Integer(currentMinsearchitems),  // default value
                        null
                    );
                case 5:
                case 6:
                case 7:
                    // The label number is one-based: options 5, 6 and 7 show 1, 2 and 3, and read
                    // key slots 0, 1 and 2. The state shows as active when that slot holds any
                    // bytes.
                    return new DetailOption(id,
                        strings.strip("options-encryption-password")+" "+(id - 5 + 1), // information text
                        strings.strip("options-encryption-set-password"),  // item caption
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        DataUtils.hasBytes(context.getKey(id - 5)),
                        null
                    );
                case 8:
                    String currentCodepage = settings.getEncodingCodepage();
                    return new EditableOption(id,
                        currentCodepage, // information text
                        strings.strip("options-moduleconnection-codepage"),  // item caption
                        strings.strip("options-moduleconnection-dialog-text"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-moduleconnection-default")
                    );
                case 9:
                    // Reset selection flags are read from record-store entry 15, with 0x07 both as
                    // the default and when the read fails. The soft reset is preselected when bit
                    // 0x01 is set.
                    long softResetSelectionFlag = 0x07;
                    try {
                        softResetSelectionFlag = context.getPlatform().getRecordStore().getLong(15, 0x07);
                    } catch (Exception e) {
                        // flags are optional: if they cannot be read, the default applies
                        softResetSelectionFlag = 0x07;
                    }
                    return new ActionItem(id,
                        strings.strip("options-reset-soft"),  // item caption
                        strings.strip("options-reset-soft"),  // information text
                        strings.strip("options-resetdialog-soft"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        ((softResetSelectionFlag&0x01)==0x01)
                    );
                case 10:
                    long resetSelectionFlag = 0x07;
                    try {
                        resetSelectionFlag = context.getPlatform().getRecordStore().getLong(15, 0x07);
                    } catch (Exception e) {
                        // flags are optional: if they cannot be read, the default applies
                        resetSelectionFlag = 0x07;
                    }
                    // Preselected only when all three bits 0x07 are set. With a stored 0x05, soft
                    // reset and documents are preselected but hard reset and masterdata are not.
                    return new ActionItem(id,
                        strings.strip("options-reset-hard"),  // item caption
                        strings.strip("options-reset-hard"),  // information text
                        strings.strip("options-resetdialog-hard"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        ((resetSelectionFlag&0x07)==0x07)
                    );
                case 11:
                    // Shows the current proxy request. The edited request comes back to
                    // handleUnknown as a TransferRequest.
                    return new AccountOption(id,
                        settings.getProxyRequest(),
                        strings.strip("options-proxy-settings"),
                        strings.strip("options-proxy-settings"),
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-proxy-proxy"),
                        strings.strip("options-proxy-port"),
                        strings.strip("options-proxy-username"),
                        strings.strip("password-text"),
                        strings.strip("options-proxy-enabled")
                    );
                case 12:
                    boolean enableSidenav = settings.synevelCountEnabled();
                    return new BooleanOption(
                            id,
                            strings.strip("options-synevelCount"),
                            enableSidenav,
                            strings.strip("options-yes"),
                            strings.strip("options-no")
                    );
                case 13:
                    boolean useSidenav = settings.isSideBarEnabled();
                    return new BooleanOption(
                            id,
                            strings.strip("options-showSideNav"),
                            useSidenav,
                            strings.strip("options-yes"),
                            strings.strip("options-no")
                    );
                case 14:
                    String[] mainScreenAlternatives = {
                        strings.strip("options-main-category-style-variable"),
                        strings.strip("command-list"),
                        strings.strip("command-grid")
                    };
                    // When commandOkText is true the choice shows the variable style, index 0.
                    // Otherwise it shows the stored style index.
                    if (settings.commandOkText()) {
                        return new ChoiceOption(
                             id,
                             strings.strip("options-main-screen-style"),
                             DataUtils.toObjectArray(screenStyles),  // the option ids
                             mainScreenAlternatives,  // the option labels.
                             new Integer(0), // variable (0=variable,1=list,2=grid)
                             null
                        );
                    } else {
                        int mainScreenStyleIndex = settings.imageSelectIndicatorStyle();
                        Integer defaultValue = new Integer(mainScreenStyleIndex);
                        return new ChoiceOption(
                                 id,
                                 strings.strip("options-main-screen-style"),
                                 DataUtils.toObjectArray(screenStyles),  // the option ids
                                 mainScreenAlternatives,  // the option labels.
                                 defaultValue, // default value
                                 null
                            );
                    }
                case 15:
                    String[] categScreenAlternatives = {
                        strings.strip("options-main-category-style-variable"),
                        strings.strip("command-list"),
                        strings.strip("command-grid")
                    };
                    // Same pattern as option 14: index 0 when questionTextPaddingBottom is true,
                    // otherwise the stored index.
                    if (settings.questionTextPaddingBottom()) {
                        return new ChoiceOption(
                             id,
                             strings.strip("options-category-screen-style"),
                             DataUtils.toObjectArray(screenStyles),  // the option ids
                             categScreenAlternatives,  // the option labels
                             new Integer(0), // variable (0=variable,1=list,2=grid)
                             null
                        );
                    } else {
                        int categScreenStyleIndex = settings.minimizedInterval();
                        Integer defaultValue = new Integer(categScreenStyleIndex);
                        return new ChoiceOption(
                                 id,
                                 strings.strip("options-category-screen-style"),
                                 DataUtils.toObjectArray(screenStyles),  // the option ids
                                 categScreenAlternatives,  // the option labels
                                 defaultValue, // default value
                                 null
                        );
                    }
                case 16:
                    return new ActionItem(id,
                        strings.strip("options-optimize-maindb"),  // item caption
                        strings.strip("options-optimize-maindb"),  // information text
                        strings.strip("options-optimize-maindb"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        false
                    );
                case 17:
                    return new ActionItem(id,
                        strings.strip("options-optimize-masterdatadb"),  // item caption
                        strings.strip("options-optimize-masterdatadb"),  // information text
                        strings.strip("options-optimize-masterdatadb"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        false
                    );
                case 18:
                    // Raw aliases are the ids written back on change, and their normalized forms
                    // are the labels shown.
                    TextCodec tmpStrings = context.getResourceProvider();
                    String[] rawLanguages = tmpStrings.getAliases();
                    String[] languages = new String[rawLanguages.length];
                    for (int i=0;i<rawLanguages.length;i++) {
                        languages[i] = tmpStrings.normalize(rawLanguages[i]);
                    }
                    return new ChoiceOption(
                        id,
                        strings.strip("options-language"),
                        rawLanguages,  // the option ids
                        languages,  // the option labels
                        settings.languageOptionVisible(),
                        null
                    );
                case 19:
                    boolean silent = settings.isSyncSilent();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-silent"),
                        silent,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 20:
                    boolean onlineShowResult = settings.isSyncSilentShowResult();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-silent-show-result"),
                        onlineShowResult,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 21:
                    int currentStrokeWidth = settings.synevelAnswerPaddingBottom();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-signature-stroke-width"),
                        DataUtils.toObjectArray(strokeWidths),  // the option ids
                        null,  // the option labels
                        new Integer(currentStrokeWidth),  // default value
                        "x"
                    );
                case 22:
                    int currentUploadRateThreshold = settings.getZentaRixMinUpload();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-zentarix-min-uploadrate"),
                        DataUtils.toObjectArray(uploadRates),  // the option ids
                        null,  // the option labels
                        new Integer(currentUploadRateThreshold),  // default value
                        "kB/s"
                    );
                case 23:
                    int currentDownloadRateThreshold = settings.getZentaRixMinDownload();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-zentarix-min-downloadrate"),
                        DataUtils.toObjectArray(downloadRates),  // the option ids
                        null,  // the option labels
                        new Integer(currentDownloadRateThreshold),  // default value
                        "kB/s"
                    );
                case 24:
                    byte currentUploadRateRegression = settings.getZentaRixUploadRegression();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-zentarix-uploadrate-regression"),
                        DataUtils.toObjectArray(regressionPercents),  // the option ids 0..100
                        null,  // the option labels
                        new Integer(currentUploadRateRegression),  // default value
                        "%"
                    );
                case 25:
                    int currentSignalLevelThreshold = settings.getZentaRixMinSignal();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-zentarix-min-signallevel"),
                        DataUtils.toObjectArray(signalLevels),  // the option ids
                        null,  // the option labels
                        new Integer(currentSignalLevelThreshold),  // default value
                        null
                    );
                case 26:
                    long masterdataFlags = 0x07;
                    try {
                        // Passes 0x02 as the read default but falls back to 0x07 on failure.
                        // Either way, only bit 0x02 decides the preselection.
                        masterdataFlags = context.getPlatform().getRecordStore().getLong(15, 0x02);
                    } catch (Exception e) {
                        // flags are optional: if they cannot be read, the default applies
                        masterdataFlags = 0x07;
                    }
                    return new ActionItem(id,
                        strings.strip("options-reset-masterdata"),  // item caption
                        strings.strip("options-reset-masterdata"),  // information text
                        strings.strip("options-resetdialog-masterdata"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        ((masterdataFlags&0x02)==0x02)
                    );
                case 27:
                    long documentFlags = 0x07;
                    try {
                        // Same pattern with bit 0x04 for documents.
                        documentFlags = context.getPlatform().getRecordStore().getLong(15, 0x04);
                    } catch (Exception e) {
                        // flags are optional: if they cannot be read, the default applies
                        documentFlags = 0x07;
                    }
                    return new ActionItem(id,
                        strings.strip("options-reset-documents"),  // item caption
                        strings.strip("options-reset-documents"),  // information text
                        strings.strip("options-resetdialog-documents"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        strings.strip("options-active"),
                        strings.strip("options-no"),
                        ((documentFlags&0x04)==0x04)
                    );
                case 28:
                    boolean showCounter = settings.showSyncResultOptionVisibleAlt();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-counter"),
                        showCounter,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 29:
                    // Current font scale in percent. It is expected to match one of the fontSizes
                    // entries for the choice to show it.
                    short currentFontSize = settings.getFontScale();
                    return new ChoiceOption(id,
                        strings.strip("options-font-size-multiplicator"),  // item caption
                        DataUtils.toObjectArray(fontSizes),  // the option ids
                        null,  // the option labels
                        new Integer(currentFontSize),  // default value (percent)
                        "%"
                    );
                case 30:
                    boolean showSyncCycles = settings.isSyncCounterSyncCycles();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-counter-show-synccycles"),
                        showSyncCycles,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 31:
                    boolean showAccumulatedDownloads = settings.isSyncCounterDownloadsAccumulated();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-counter-downloads-accumulated"),
                        showAccumulatedDownloads,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 32:
                    boolean showAccumulatedUploads = settings.isSyncCounterUploadsAccumulated();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-counter-uploads-accumulated"),
                        showAccumulatedUploads,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                // Interface / Fonts
                case 33:
                    String fontName = settings.getFontName();
                    // The first font entry is labelled with the localized system font text, and
                    // the other entries keep their own names.
                    String[] fontAliases = fontTypes.getFontNames();
                    String[] fontNames = new String[fontAliases.length];
                    for (int i=0; i<fontAliases.length; i++) {
                        fontNames[i] = (i == 0 ? strings.strip("options-font-type-systemfont") : fontAliases[i]);
                    }
                    // A stored "SystemFont" is swapped for the localized system font label, so it
                    // matches the label given to the first entry.
                    String fontNameFixed = StringUtil.equalsNullSafe(fontName, "SystemFont") ? strings.strip("options-font-type-systemfont") : fontName;
                    return new ChoiceOption(id,
                        strings.strip("options-font-type"),  // item caption
                        fontTypes.getFontNames(),  // the option ids
                        fontNames,  // the option labels
                        fontNameFixed,  // the active name
                        ""
                    );
                case 34:
                    boolean showResult = settings.syncShowResultEnabled();
                    return new BooleanOption(
                        id,
                        strings.strip("options-sync-show-result"),
                        showResult,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 35:
                    boolean showProgressAlways = settings.onlineSyncShowProgressAlways();
                    return new BooleanOption(
                        id,
                        strings.strip("options-onlinesync-show-progress-always"),
                        showProgressAlways,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                case 36:
                    boolean showOnlineResult = settings.onlineSyncShowResult();
                    return new BooleanOption(
                        id,
                        strings.strip("options-onlinesync-show-result"),
                        showOnlineResult,
                        strings.strip("options-yes"),
                        strings.strip("options-no")
                    );
                // Debug
                case 37:
                    // The current log level, boxed to match logLevelValues.
                    byte destination = settings.logLevelMax();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-mel-log-outputlevel"),
                        logLevelValues,  // the option keys
                        logLevelNames,  // the option names
                        new Integer(destination),  // default value
                        ""
                    );
                case 38:
                    byte destinationId = settings.logDestination();
                    // Two destinations: 0 with the console label and 1 with the file label.
                    Integer[] destinationValues = {
                        new Integer(0),
                        new Integer(1)
                    };
                    String[] destinationNames = {
                        strings.strip("options-mel-log-destination-console"),
                        strings.strip("options-mel-log-destination-file")
                    };
                    return new ChoiceOption(
                        id,
                        strings.strip("options-mel-log-destination-default"),
                        destinationValues,  // the option keys
                        destinationNames,  // the option names
                        new Integer(destinationId),  // default value
                        ""
                    );
                case 39:
                    // Current size limit in MB, offered from logFileSizes.
                    final int currentFilesize = settings.logFilesizeMax();
                    return new ChoiceOption(
                        id,
                        strings.strip("options-mel-log-filesize-max"),
                        DataUtils.toObjectArray(logFileSizes),  // the option ids
                        null,  // the option labels
                        new Integer(currentFilesize),  // default value
                        "MB"
                    );
                case 40:
                    // No active and inactive labels are passed, and the action is never
                    // preselected.
                    return new ActionItem(id,
                        strings.strip("options-wipe-mel-log-files"),  // item caption
                        strings.strip("options-wipe-mel-log-files"),  // information text
                        strings.strip("options-wipe-mel-log-files-dialog"), // dialog text
                        strings.strip("command-ok"),
                        strings.strip("command-cancel"),
                        null,
                        null,
                        false
                    );
                case 41:
                    boolean persistScrollbar = settings.isScrollbarPersistent();
                    return new BooleanOption(
                            id,
                            strings.strip("options-scrollbar-persists"),
                            persistScrollbar,
                            strings.strip("options-yes"),
                            strings.strip("options-no")
                    );
                case 42:
                    boolean allowNavigateSyncUrl = settings.headerTextAlignment();
                    return new BooleanOption(
                            id,
                            strings.strip("options-static-syncurl"),
                            allowNavigateSyncUrl,
                            strings.strip("options-yes"),
                            strings.strip("options-no")
                    );
                // Unknown ids, for example from dummyIds, have no handler. getText then shows an
                // empty string.
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any failure while building a handler becomes a ProtocolException with code 502 that
            // carries the row index.
            throw new ProtocolException((short) 502, index, e);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public int getCount() {
        // Counts headline rows as well as option rows.
        return items.size();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFixed() {
        // True only when the capability priority is exactly 2 and more than three categories have
        // headlines.
        return (capabilities.getPriority() == 2) && (headerCount > 3);
    }

    @Override
    public byte getFlag(int index) {
       // No row carries flags.
       return 0x00;
    }

    @Override
    public ItemKey[] getSelectedKeys() {
        // The options menu has no selection keys.
        return null;
    }
    
    @Override
    public byte getDepth() {
        // Passes the stored font size multiplicator through unchanged.
        return settings.fontSizeMultiplicator();
    }

    @Override
    public byte getCellType(int index) {
        // Cell type 9 marks a headline and 0 an option. getHandler, getPaddingAt and getBorderAt
        // all branch on this.
        Object item = items.get(index);
        if (item instanceof String) { // headline
            return 9;
        }
        return 0;
    }
    
    @Override
    public byte getVersion(int index) {
        // Every row reports version 1.
        return 1;
    }
    
    @Override
    public String getText(int index) {
        // Headlines are localized from their key. Option rows take the name of a freshly built
        // handler, or "" when there is none.
        Object item = items.get(index);
        if (item instanceof String) { // headline
            String key = (String) item;
            // The cell-type test always holds for a String row, so the upper-case choice rests on
            // upperCaseHeadlines alone.
            return StringUtil.toStringOptionalUpper(
                strings.strip(key),
                getCellType(index) == 9 && settings.upperCaseHeadlines()
             );
        } else { // option
            Option o = getHandler(index);
            return (o != null ? o.getName() : "");
        }
    }
    
    @Override
    public byte getFlags() {
        // Same source as isSelected, returned as the raw byte.
        return settings.syncCounter();
    }
    
    @Override
    public byte getAlign() {
        // The online sync progress setting, returned as the screen-wide alignment byte.
        return settings.onlineSyncProgressValue();
    }

    @Override
    public byte getKind() {
        return settings.listFlags();
    }

    @Override
    public byte getMode() {
        return settings.styleFlags();
    }

    @Override
    public Border getLeftHeader() {
        // Left header padding and right header borders both come from the default builders in
        // FormAttributes, fed with the current settings.
        return FormAttributes.buildDefaultPadding(settings);
    }
    
    @Override
    public Border getRightHeader() {
        return FormAttributes.buildDefaultBorders(settings);
    }
    
    @Override
    public Color2 getForeground() {
        // Foreground, color and background all build bounds from the settings, the customization
        // manager and the platform profile, with no explicit values.
        return PositionFactory.createBoundsFromDefaults(
            null,
            null,
            null,
            settings,
            features,
            context.getPlatform().getProfile()
        );
    }
    
    @Override
    public Color2 getColor() {
        return PositionFactory.createBoundsFromOptions(
            false,
            null,
            null, 
            null,
            settings,
            features,
            context.getPlatform().getProfile()
        );
    }
    
    @Override
    public Color2 getBackground() {
        return PositionFactory.createBoundsFromDefaultsAlt(
            null,
            null,
            null,
            settings, 
            features,
            context.getPlatform().getProfile()
        );
    }
    
    @Override
    public Border getPaddingAt(int index) {
        // Passes the cell type and the row index, so FormAttributes can tell headline rows from
        // option rows.
        return FormAttributes.buildPadding(settings, getCellType(index), index);
    }
    
    @Override
    public Border getBorderAt(int index) {
        // Borders depend only on the cell type, not on the row position.
        return FormAttributes.buildBorders(settings, getCellType(index));
    }

    /** Lookup's item padding and margin of a row: the same padding and borders the option screen lays out. */
    @Override
    public Border getItemPadding(int index) {
        return getPaddingAt(index);
    }

    @Override
    public Border getItemMargin(int index) {
        return getBorderAt(index);
    }

    @Override
    public Object getIcon(int index) {
        // No row shows an icon.
        return null;
    }
    
    @Override
    public boolean isExpanded() {
        // Mirrors the side nav switch that option 13 writes.
        return settings.isSideBarEnabled();
    }

    @Override
    public boolean isLocked() {
        // Mirrors the synevel count switch that option 12 writes.
        return settings.synevelCountEnabled();
    }
    
    public int getItemHeight(int index) {
        // All rows share one height from the customization settings, whatever their type.
        return features.getSettings().getHeight();
    }
    
    @Override
    public int getSpan(int index) {
        // All rows share one width from the customization settings.
        return features.getSettings().getWidth();
    }

    /* ProgressDataSource: a headline row (cell type 9) is a titled separator built from the row's own values. */

    @Override
    public byte getMarkerType(int index) {
        // The marker type follows the row type, so headlines get 3 and boolean options get 4.
        return getAlign(index);
    }

    @Override
    public byte getIconAlign(int index) {
        // Icon and item alignment both follow getFlag, so they are always 0.
        return getFlag(index);
    }

    @Override
    public byte getItemAlign(int index) {
        return getFlag(index);
    }

    @Override
    public int getBackgroundColor(int index) {
        // Returns the value of getSpan, the configured width.
        return getSpan(index);
    }

    @Override
    public String getTitle(int index) {
        // Title and title color reuse the row text and row style, so a headline separator shows
        // the same label and layout as in the list.
        return getText(index);
    }

    @Override
    public Color2 getTitleColor(int index) {
        return getStyle(index);
    }

    @Override
    public Object getItem(int index) {
        // Passes the index straight to the settings' item lookup, the same lookup getHandler uses
        // with a platform id.
        return settings.getItem(index);
    }

    @Override
    public double getScale() {
        // Converts the stored percentage to a factor: 150 becomes 1.5, and 75 becomes 0.75.
        double scale = settings.getFontScale();
        return scale / 100.0;
    }

    @Override
    public Boolean getAcknowledged() {
        // Acknowledged and skippable are both always TRUE for this menu.
        return Boolean.TRUE;
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.TRUE;
    }
    
    /** The OK command text, localized, upper-case flag from isOkTextUppercase() (as in the info menus). */
    @Override
    public String getHint() {
        return StringUtil.toStringOptionalUpper(strings.strip("command-ok"), settings.isOkTextUppercase());
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        // The back label comes from settings, upper-cased when isBackTextUppercase is true.
        return StringUtil.toStringOptionalUpper(settings.commandBackText(), settings.isBackTextUppercase());
    }
    
    @Override
    public String getTitle() {
        // The localized menu title, upper-cased when commandBackHard is true.
        return StringUtil.toStringOptionalUpper(strings.strip("main-options"), settings.commandBackHard());
    }
    
    @Override
    public boolean isModified() {
        // True whenever the font size multiplicator is non-zero.
        return settings.fontSizeMultiplicator() != 0;
    }

    @Override
    public StatusLevel getPendingUpdate() {
        // No pending update or level list is ever reported, and isReady always answers false.
        return null;
    }

    @Override
    public Integer[] getLevels() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Re-entered after each option change: finished, so the state machine hands its change
     * tracker (getPendingAction, dispatch) to the screen, which redraws the changed rows.
     */
    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public boolean needsReset() {
        // The menu never asks for a reset.
        return false;
    }

    @Override
    public Step2 advance() {
        // Advancing keeps the menu as the current state.
        return this;
    }

    @Override
    public int getResultCode() {
        // Fixed result code reported for this state.
        return 7;
    }

    @Override
    public EventInfo getPayload() {
        // The controller serves as its own event payload.
        return this;
    }

    @Override
    public String toString() {
        // Fixed text that carries none of the menu's state.
        return "ControllerStateMenuOptions=[]";
    }
}
