/*
 * Builds and serves an info screen made of labelled entries. The constructor fills the entries
 * vector once, and the minimized flag picks one of two contents. One is a list of used libraries
 * followed by their license texts. The other holds general, synchronization, participant, device,
 * memory and legal facts. The list accessors read entries by index, while styling, fonts, borders
 * and colors come from the app settings and the customization manager. handleUnknown switches
 * between the two views by building a fresh MenuInfoState, or it returns to the parent step.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.customization.CustomizationManager;
import app.layout.ErrorInfo;
import app.events3.ControllerEvent;
import app.events3.StartupHooks;
import app.events3.Step2;
import app.events3.StatusLevel;
import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.index.Sorter;
import app.layout.Frame;
import app.layout.Session;
import app.layout.ViewOptions;
import app.license.License;
import app.license.LicenseInfo;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.text2.TextCodec;
import app.util.StringUtil;
import event.EventInfo;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Controller-Zustand fuer Anzeige der Info-Werte. <br>
 * 
 */
public class MenuInfoState extends AbstractControllerState implements
        Session, Frame {

    /** true when the used libraries and their licenses are listed */
    private boolean minimized = false;

    /**
     * Source of most display options, and of the sync timestamps and ids shown in the
     * synchronization view.
     */
    private final AppSettings settings;

    /**
     * Supplies the canvas settings, text colors, font updater and icons used throughout the
     * accessors.
     */
    private final CustomizationManager customization;

    private final LicenseInfo licenseInfo;

    /** General information */
    private final Vector entries;

    /** Parent of this UI State. */
    private final Step2 parent;

    /**
     * Queried by key, each time with a fallback value, for vendor, version, build, environment
     * labels, the sync URL and the privacy policy.
     */
    private final StartupHooks startupHooks;

    /**
     * Resource provider for the localized title and command texts, and for formatting the sync
     * timestamps.
     */
    private final TextCodec textCodec;

    /**
     * The label color is the same in both views. The plain and highlight value colors differ only
     * in their second byte: 0 in the library view and 1 in the info view.
     */
    private final Color2 normalColor;
    private final Color2 plainColor;
    private final Color2 highlightColor;
    /**
     * Used for the labels of editable entries; it is built after the branch and has the same
     * values in both views.
     */
    private final Color2 accentColor;

    /**
     * Checked in this order against the sync URL in addSyncEntries, so a later name overrides an
     * earlier match.
     */
    public static final String[] environmentNames = { "Development", "Quality",
            "Demo", "Production" };

    private final int currentYear;

    /**
     * 
     * @param managerFactory
     * @param parent
     * @param minimized
     *            true to list the used libraries and their licenses
     */
    public MenuInfoState(ManagerFactory managerFactory, Step2 parent, boolean minimized) {

        super(managerFactory);
        this.settings = managerFactory.getOptionStore();
        this.customization = managerFactory.getCustomizationManager();
        this.licenseInfo = managerFactory.getPlatform().getDeviceInfo();

        this.parent = parent;

        this.startupHooks = managerFactory.getStartupHooks();
        this.textCodec = managerFactory.getResourceProvider();

        // Current year
        Calendar cal = Calendar.getInstance();

        if (managerFactory.getConfig().isTimed()) {
            // In timed mode the calendar takes the config's sequence value as milliseconds instead
            // of the current time, so the year follows that value.
            cal.setTimeInMillis(managerFactory.getConfig().currentSequence());
        }

        this.currentYear = cal.get(Calendar.YEAR);

        this.entries = new Vector();

        // Kept for handleUnknown and getLabel, which both behave differently in the two views.
        this.minimized = minimized;

        // The entries are filled here and only here; no other method adds to the vector, so a view
        // change needs a new state.
        if (minimized) {
            this.normalColor = new Color2((byte) 1, (byte) 1, customization
                    .getSettings().getTextColor());
            this.plainColor = new Color2((byte) 0, (byte) 0, customization
                    .getSettings().getSecondaryTextColor());
            this.highlightColor = new Color2((byte) 0, (byte) 0, customization
                    .getSettings().getHighlightColor());

            this.addLibraryEntries();
        } else {
            this.normalColor = new Color2((byte) 1, (byte) 1, customization
                    .getSettings().getTextColor());
            this.plainColor = new Color2((byte) 0, (byte) 1, customization
                    .getSettings().getSecondaryTextColor());
            this.highlightColor = new Color2((byte) 0, (byte) 1, customization
                    .getSettings().getHighlightColor());

            this.addSyncEntries();
        }

        this.accentColor = new Color2((byte) 1, (byte) 1, customization
                .getSettings().getAccentColor());

    }

    // ---------------------------------------------------------------------------

    private String formatDuration(long seconds) {
        // Renders a second count as hours:minutes:seconds, with hours not wrapped at 24. For
        // example, 3725 gives hours 1, minutes 62 % 60 = 2 and seconds 5, and 90061 gives hours
        // 25, minutes 1 and seconds 1.
        String secBuffer = StringUtil.leftPadZeros(2, Long.toString(seconds % 60L));
        String minBuffer = StringUtil.leftPadZeros(2, StringUtil.leftPadZeros(2,
                Long.toString((seconds / 60) % 60)));

        return StringUtil.leftPadZeros(2, Long.toString(seconds / 3600)) + ":"
                + minBuffer + ":" + secBuffer;
    }

    /**
     * Adds a header entry, then one entry per library, each carrying its URL, in the order
     * Sorter.sortVector leaves them. It then adds a Licenses section that lists every distinct
     * license id known to License.LICENSES.
     */
    private void addLibraryEntries() {
        this.entries.add(new ViewOptions("Used libraries", "Used libraries", false, false, false, true));
        
        Vector unsortedLibraries = new Vector();

        unsortedLibraries.add(new License("The Legion Of The Bouncy Castle", "",
                "http://www.bouncycastle.org", (byte) 2));

        unsortedLibraries.add(new License("freeSFX", "",
                "http://www.freesfx.co.uk", (byte) 0));

        unsortedLibraries.add(new License("Commons Validator", "",
                "https://commons.apache.org/proper/commons-validator/", (byte) 1));

        // Platform-reported libraries are appended to the fixed list before sorting, so the two
        // groups are mixed in the final order.
        License[] libs = this.context.getPlatform().getDeviceInfo().getLicenses();
        for (int i = 0; i < libs.length; i++) {
            unsortedLibraries.add(libs[i]);
        }

        // sort libraries
        Sorter.sortVector(unsortedLibraries);

        // licenses of used libraries
        Hashtable licenses = new Hashtable();
        for (int i = 0; i < unsortedLibraries.size(); i++) {

            License currentLicense = (License) unsortedLibraries.get(i);

            entries.add(new ViewOptions(currentLicense.describe(),
                    currentLicense.getUrl(), true, false, false, false));

            Byte id = currentLicense.getId();

            // Checking both maps keeps each known license id once, however many libraries share
            // it; ids missing from License.LICENSES get no license entry.
            if (!licenses.containsKey(id) && License.LICENSES.containsKey(id)) {
                licenses.put(id, License.LICENSES.get(id));
            }
        }

        /*
         * add details of used licenses
         */

        if (licenses.size() > 0) {
            // The Licenses header is added only when at least one known license id was found.
            this.entries.add(new ViewOptions("Licenses", "Licenses", false, false, false, true));
            // Hashtable keys come back in no defined order, so the license entries have no fixed
            // sequence.
            Enumeration en = licenses.keys();
            while (en.hasMoreElements()) {
                // Each license value is a string array: the entry label is element 1 followed by
                // element 0 in parentheses, and element 2 becomes the entry text.
                String[] license = (String[]) licenses.get((Byte) en
                        .nextElement());
                this.entries.add(new ViewOptions(license[1] + " ("
                        + license[0] + ")", license[2], true, true, false, false));
            }
        }
    }

    /**
     * Fills the info view in sections, each opened by a header entry whose last flag is true:
     * general, synchronization, participant, device, memory and legal. The two sync times are left
     * out when reading them fails, while a memory value that fails to read shows the exception
     * text instead.
     */
    private void addSyncEntries() {
        LicenseInfo account = this.context.getPlatform().getDeviceInfo();

        // The sync URL feeds both the system name and the protocol entry below.
        String syncUrl = this.startupHooks.lookupValue("SyncURL", null);

        // General
        this.entries.add(new ViewOptions("General", "General", false, false, false, true));
        this.entries.add(new ViewOptions("Vendor", this.startupHooks.lookupValue("Vendor", ""), false, false, false, false));
        this.entries.add(new ViewOptions("Info-URL", this.startupHooks.lookupValue("Info-URL", ""), false, false, false, false));
        this.entries.add(new ViewOptions("Version", this.startupHooks.lookupValue("Version", ""), false, false, false, false));

        this.entries.add(new ViewOptions("Build", this.startupHooks.lookupValue("Build", ""), false, false, false, false));
        this.entries.add(new ViewOptions("Core", "2.6.128", false, false, false, false));
        this.entries.add(new ViewOptions("Language", this.settings.screenTablePreloadedMaxRows(), false, false, false, false));

        this.entries.add(new ViewOptions("Synchronization",
                "Synchronization", false, false, false, true));

        // tag system name
        String systemName = syncUrl;

        // Any exception while matching environments falls back to showing the raw sync URL as the
        // system name.
        try {
            for (int i = 0; i < environmentNames.length; i++) {

                // Each environment whose System-<name> value occurs in the URL replaces the label.
                // With several matches, the last one in environmentNames wins, and the label
                // lookup itself falls back to the URL.
                if (syncUrl.contains(this.startupHooks.lookupValue(
                        "System-" + environmentNames[i], ""))) {

                    systemName = this.startupHooks.lookupValue("System-"
                            + environmentNames[i] + "-Label", syncUrl);
                }
            }
        } catch (Exception e) {
            systemName = syncUrl;
        }

        this.entries.add(new ViewOptions("System", systemName, false, false, false, false));

        // Add HTTP(S) protocol
        String syncUrlLower = syncUrl.toLowerCase();
        String protocol;
        if (syncUrlLower.contains("https://") ==
                syncUrlLower.contains("http://")) {
            // catches cases where both or none are present
            protocol = "potentially HTTP";
        } else if (syncUrlLower.contains("https://")) {
            protocol = "HTTPS";
        } else {
            protocol = "HTTP";
        }
        this.entries.add(new ViewOptions("Sync Protocol", protocol, false, false, false, false));

        this.entries.add(new ViewOptions("Push host address",
                StringUtil.nullToEmpty(this.settings.getPushHostAddress()), false, false, false, false));

        // last sync
        long now = System.currentTimeMillis();

        // A failure while building this entry drops the Last sync entry entirely instead of
        // showing an error.
        try {
            // The stored value is read as milliseconds; for example, a stamp 90 000 ms before now
            // gives 90 seconds.
            long seconds = (now - this.settings.imageSelectIndicatorStyle()) / 1000;
            String text = "-";
            // Times a year or more ago, at 31 536 000 seconds or above, stay "-".
            if (seconds < 60 * 60 * 24 * 365) {
                // Timed mode shows only the elapsed time; otherwise the formatted timestamp comes
                // first.
                if (this.context.getConfig().isTimed()) {
                    text = formatDuration(seconds);
                } else {
                    // date and elapsed time
                    text = this.textCodec.formatNumber(this.settings.imageSelectIndicatorStyle(), (byte) 0)
                            + "  (" + formatDuration(seconds) + ")";
                }
            }

            this.entries.add(new ViewOptions("Last sync", text, false, false, false, false));
        } catch (Exception e) {
        }

        // last full sync
        try {
            // Same computation as Last sync, but from the full-sync timestamp; a failure likewise
            // leaves this entry out.
            long seconds = (now - this.settings.screenTablePreloadedMaxRowsFlag()) / 1000;
            String text = "-";
            if (seconds < 60 * 60 * 24 * 365) {
                if (this.context.getConfig().isTimed()) {
                    text = formatDuration(seconds);
                } else {
                    // date and elapsed time
                    text = this.textCodec.formatNumber(this.settings.screenTablePreloadedMaxRowsFlag(), (byte) 0)
                            + "  (" + formatDuration(seconds) + ")";
                }
            }

            this.entries.add(new ViewOptions("Last full sync", text, false, false, false, false));
        } catch (Exception e) {
        }

        // Participant
        this.entries.add(new ViewOptions("Participant", "Participant", false, false, false, true));
        // The participant section shows the stored ids as plain decimal strings; null names and
        // addresses become empty strings.
        this.entries.add(new ViewOptions("Participant ID",
                Long.toString(this.settings.getParticipantId()), false, false, false, false));
        this.entries.add(new ViewOptions("Install ID",
                Integer.toString(this.settings.getInstallId()), false, false, false, false));
        this.entries.add(new ViewOptions("Device ID",
                Integer.toString(this.settings.getDeviceId()), false, false, false, false));
        this.entries.add(new ViewOptions("Sync ID",
                Integer.toString(this.settings.dialogPopupTitleFontSize()), false, false, false, false));
        this.entries.add(new ViewOptions("Device address",
                StringUtil.nullToEmpty(this.settings.getUserName()), false, false, false, false));

        // Device
        this.entries.add(new ViewOptions("Device", "Device", false, false, false, true));

        // operating system + vendor
        String osName = account.getPlatformName();
        // Joined with the platform name into one OS entry, separated by a space, with each null
        // shown as empty.
        String osVendor = account.getOsVersion();

        this.entries.add(new ViewOptions(
                "OS",
                StringUtil.nullToEmpty(osName) + " "
                        + StringUtil.nullToEmpty(osVendor), false, false, false, false));
        this.entries.add(new ViewOptions("OS Build",
                StringUtil.nullToEmpty(account.getBuildDisplay()), false, false, false, false));
        this.entries.add(new ViewOptions("OS Architecture",
                StringUtil.nullToEmpty(account.getCpuArchitecture()), false, false, false, false));
        this.entries.add(new ViewOptions("Device model",
                StringUtil.nullToEmpty(account.getDeviceModel()), false, false, false, false));
        this.entries.add(new ViewOptions("System language",
                StringUtil.nullToEmpty(account.getLanguage()), false, false, false, false));

        // Memory
        this.entries.add(new ViewOptions("Memory", "Memory", false, false, false, true));

        // memory available
        String minimumValue;
        try {
            // The count is divided by 1024 with integer division and suffixed with k; for example,
            // 5000 gives "4k". On failure the exception text becomes the value.
            minimumValue = Integer.toString(this.context.getDataAccess()
                    .getFreeCount() / 1024)
                    + "k";
        } catch (Exception e) {
            minimumValue = e.toString();
        }
        this.entries.add(new ViewOptions("Min available", minimumValue, false, false, false, false));

        String maximumValue;
        try {
            // Same formatting as above, from getNodeCount.
            maximumValue = Integer.toString(this.context.getDataAccess()
                    .getNodeCount() / 1024)
                    + "k";
        } catch (Exception e) {
            maximumValue = e.toString();
        }
        this.entries.add(new ViewOptions("Max available", maximumValue, false, false, false, false));

        // legal entry
        this.entries.add(new ViewOptions("Legal", "Legal", false, false, false, true));

        // open source
        this.entries.add(new ViewOptions("Open source software",
                "Licenses", true, true, false, false));

        // privacy policy
        String url = this.startupHooks.lookupValue("PrivacyPolicy", null);

        // The privacy policy entry appears only when the lookup gives a non-blank value. It is the
        // only entry in either view with its third boolean set.
        if (!StringUtil.isBlank(url)) {
            this.entries.add(new ViewOptions("PrivacyPolicy", url, true, false, true, false));
        }

        // copyright entry
        String message = "Acme App (c) 2007 - " + currentYear + "\n";
        this.entries.add(new ViewOptions("Copyright", message, true, false, false, false));
    }

    // ---------------------------------------------------------------------------

    public String getItemLabel(int index) {
        // An index outside 0 to getLength() - 1 makes Vector.get throw an
        // ArrayIndexOutOfBoundsException; the null check only covers null elements.
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        return (menuItem != null) ? (menuItem.getName())
                : ((String) null);
    }

    // ---------------------------------------------------------------------------

    public String getItemText(int index) {
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        // just entry is a command
        final boolean formatCommand = ((this.getItemType(index) == 9) && (this.settings
                .upperCaseHeadlines()));
        // The label is upper-cased only for a type-9 entry while upperCaseHeadlines() is set; a
        // null entry passes null on.
        return StringUtil.toStringOptionalUpper((menuItem != null) ? (menuItem.getLabel())
                : ((String) null), formatCommand);
    }

    // ---------------------------------------------------------------------------

    public int getMenuItemCount(int index) {
        // Gives the same count for every index, taken from the customization settings.
        return this.customization.getSettings().getCount();
    }

    // ---------------------------------------------------------------------------

    public int getLength() {
        // The row count is the number of entries built in the constructor.
        return this.entries.size();
    }

    // ---------------------------------------------------------------------------

    public Object getItem(int index) {
        // Delegates to the settings by index, independent of the entries vector.
        return this.settings.getItem(index);
    }

    // ---------------------------------------------------------------------------

    public Object getRawItem(int index) {
        return null;
    }

    // ---------------------------------------------------------------------------

    public Color2 getItemLabelStyle(int index) {
        // Editable entries get the accent color for their label; all other entries, and null
        // entries, get the normal color.
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        return ((menuItem != null) && menuItem.isEditable()) ? (this.accentColor)
                : this.normalColor;
    }

    // ---------------------------------------------------------------------------

    public Color2 getItemTextStyle(int index) {
        // The value color is the highlight color when the entry is required or visible, and the
        // plain color otherwise; both depend on the view chosen in the constructor.
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        return ((menuItem != null) && (menuItem.isRequired() || menuItem
                .isVisible())) ? (this.highlightColor) : this.plainColor;
    }

    // ---------------------------------------------------------------------------

    public byte getItemStyle(int index) {

        final byte type = this.getItemType(index);
        // Editable entries give 3; any other entry gives 2 when it is sortable and 1 otherwise.
        return (type == 9) ? ((byte) 3)
                : (((byte) ((((ViewOptions) this.entries.get(index)) != null) && (((ViewOptions) this.entries
                        .get(index)).isSortable()) ? 2
                        : 1)));
    }

    // ---------------------------------------------------------------------------

    public byte getItemType(int index) {
        final ViewOptions item = (ViewOptions) this.entries.get(index);
        // 9 marks editable entries and 8 all others; getItemStyle, getItemText and the border
        // builders key off this value.
        return (byte) ((item != null) && (item.isEditable()) ? 9
                : 8);
    }

    // ---------------------------------------------------------------------------

    public Provider getProvider() {
        return this.getFont();
    }

    // ---------------------------------------------------------------------------

    public ValueSource getFont() {
        // The font source is the customization manager's updater, which getProvider also returns.
        return this.customization.getUpdater();
    }

    // ---------------------------------------------------------------------------

    public byte getFlags() {
        return this.settings.syncCounter();
    }

    // ---------------------------------------------------------------------------

    public int getSpan(int index) {
        return this.customization.getSettings().getStride();
    }

    // ---------------------------------------------------------------------------

    public byte getAlign() {
        return this.settings.onlineSyncProgressValue();
    }

    // ---------------------------------------------------------------------------

    public byte getDepth() {
        return this.settings.fontSizeMultiplicator();
    }

    // ---------------------------------------------------------------------------

    public byte getMode() {
        return this.settings.displayMode();
    }

    // ---------------------------------------------------------------------------

    public Boolean getAcknowledged() {
        return Boolean.TRUE;
    }

    // ---------------------------------------------------------------------------

    public Object getValue() {
        // An icon is returned only when the customization supports custom icons and
        // syncCounterDownloadsOptionVisible is on; otherwise null.
        if (this.customization.supportsCustomIcons() && this.settings.syncCounterDownloadsOptionVisible()) {
            return this.customization.getIcon((short) 53);
        }

        return null;
    }

    // ---------------------------------------------------------------------------

    public byte getKind() {
        return this.settings.syncSilentShowResult();
    }

    // ---------------------------------------------------------------------------

    public Border getItemPadding(int index) {
        // Padding depends on the settings, on the item type (so editable and other entries can
        // differ) and on the index.
        return FormAttributes.buildPadding(this.settings,
                this.getItemType(index), index);
    }

    // ---------------------------------------------------------------------------

    public Metrics getMetrics() {
        return this.getStyle();
    }

    // ---------------------------------------------------------------------------

    public Canvas2 getStyle() {
        return this.customization.getSettings();
    }

    // ---------------------------------------------------------------------------

    public Color2 getForeground() {
        return PositionFactory.createBoundsFromDefaults(null, null, null,
                this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    // ---------------------------------------------------------------------------

    public Color2 getColor() {
        return PositionFactory.createBoundsFromOptions(false, null, null,
                null, this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    // ---------------------------------------------------------------------------

    public Color2 getBackground() {
        return PositionFactory.createBoundsFromDefaultsAlt(null, null,
                null, this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    // ---------------------------------------------------------------------------

    public Border getRightHeader() {
        return FormAttributes.buildDefaultBorders(this.settings);
    }

    // ---------------------------------------------------------------------------

    public Border getLeftHeader() {
        return FormAttributes.buildDefaultPadding(this.settings);
    }

    // ---------------------------------------------------------------------------

    public Border getItemMargin(int index) {
        return FormAttributes.buildBorders(this.settings,
                this.getItemType(index));
    }

    // ---------------------------------------------------------------------------

    public double getScale() {
        // The setting is divided by 100; for example, 150 gives a scale of 1.5.
        return ((double) this.settings.mainMenuStyle()) / 100.0;
    }

    // ---------------------------------------------------------------------------

    public int getResultCode() {
        return 6;
    }

    // ---------------------------------------------------------------------------

    public EventInfo getPayload() {
        return this;
    }

    // ----------------------------------------------------------------------------

    /**
     * Entry-Event, if transition is set to this. <br>
     * 
     * @return Step2
     */
    public Step2 advance() {

        // Entering the state needs no work, because the entries were built in the constructor, so
        // the state itself is the next step.
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Exit-Event, if state is leaved. <br>
     * 
     * no-op <br>
     */
    public void release() {
        // no-op
    }

    // ---------------------------------------------------------------------------

    /**
     * UI-Events are executed in this method. <br>
     * 
     */
    protected Step2 handleUnknown(int code, ControllerEvent event)
            throws Exception {

        // Code 240 returns to the parent. Code 241 leads from the library view back to a new info
        // view, and from the info view to the parent. Code 215 opens the library view. Any other
        // code keeps this state.
        switch (code) {

        case 240:
            return this.parent;

        case 241:
            if (this.minimized) {
                // A new state is built instead of flipping minimized, because the entries and
                // colors are fixed in the constructor.
                return new MenuInfoState(this.context, this.parent, false);
            } else {
                return this.parent;
            }

        case 215:
            return new MenuInfoState(this.context, this.parent, true);
        }

        return this;
    }

    // ---------------------------------------------------------------------------

    public boolean isSetAt(int index) {
        // Required entries are reported as set; null entries are not.
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        return (menuItem != null && menuItem.isRequired());
    }

    // ---------------------------------------------------------------------------

    public boolean isExpanded() {
        return this.settings.isSideBarEnabled();
    }

    // ---------------------------------------------------------------------------

    public PreparedMenuHierarchy getNavigator() {
        // Builds a new tree on each call from an empty name array.
        return this.context.getSynevelManager().buildTree( new String[0], null, false);
    }

    // ---------------------------------------------------------------------------

    public boolean isModified() {
        return this.settings.signatureStrokeWidth();
    }

    // ---------------------------------------------------------------------------

    public boolean isVisible() {
        return false;
    }

    // ---------------------------------------------------------------------------

    public byte getFlag(int index) {
        return 1;
    }

    // ---------------------------------------------------------------------------

    public boolean isHiddenAt(int index) {
        final ViewOptions menuItem = (ViewOptions) this.entries.get(index);
        // Visible entries are reported as hidden here; this is the same flag that getItemTextStyle
        // reads.
        return (menuItem != null && menuItem.isVisible());
    }

    // ---------------------------------------------------------------------------

    public final String getTitle() {
        // Localized info-title text, upper-cased according to the commandBackHard setting.
        return StringUtil.toStringOptionalUpper(this.textCodec.strip("info-title"), this.settings.commandBackHard());
    }

    // ---------------------------------------------------------------------------

    /** The OK command text, localized, upper-case flag from isOkTextUppercase() (as the back label). */
    public String getHint() {
        return StringUtil.toStringOptionalUpper(this.textCodec.strip("command-ok"),
                this.settings.isOkTextUppercase());
    }

    public String getLabel() {
        // The library view shows the localized command-back text, while the info view shows the
        // syncCounterUploadsAccumulated setting; both are upper-cased according to
        // isBackTextUppercase.
        return StringUtil.toStringOptionalUpper(
                (this.minimized) ? this.textCodec.strip("command-back") : this.settings.syncCounterUploadsAccumulated(),
                this.settings.isBackTextUppercase());
    }

    // ---------------------------------------------------------------------------

    public boolean isSelected() {
        // A non-zero syncCounter means selected, and a non-zero syncSilentShowResult, below, means
        // locked.
        return this.settings.syncCounter() != 0;
    }

    // ---------------------------------------------------------------------------

    public boolean isLocked() {
        return (this.settings.syncSilentShowResult() != 0);
    }

    // ---------------------------------------------------------------------------

    public boolean isMenuTreeChanged() {
        return this.context.getSynevelManager().hasChanged() ;
    }

    // ---------------------------------------------------------------------------

    /**
     * String-Repraesentation of State. <br>
     * 
     * @return state description
     */
    public String toString() {
        return "ControllerStateMenuInfo=[_managerFactory="
                + this.context + "]";
    }

    // ---------------------------------------------------------------------------

    protected String[] getStackNames() {
        // This state contributes no stack names.
        return new String[0];
    }

    // ---------------------------------------------------------------------------

    public StatusLevel getPendingUpdate() {
        // The remaining members report no pending update, error log, levels, selected keys or
        // skippable value. They also report that the state is neither ready, finished nor in need
        // of a reset.
        return null;
    }

    public ErrorInfo getErrorLog() {
        return null;
    }

    public Integer[] getLevels() {
        return null;
    }

    public ItemKey[] getSelectedKeys() {
        return null;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    public byte getVersion(int index) {
        return 0;
    }

    public Boolean getSkippable() {
        return null;
    }

    public boolean needsReset() {
        return false;
    }

    /** No request waits for the screen: the state acts on its events directly. */
    public ChangeTracker getPendingAction() {
        return null;
    }
}
