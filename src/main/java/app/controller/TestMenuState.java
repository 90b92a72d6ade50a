/*
 * Shows a list of test results when the config enables SPI tests. advance() runs Reporter.collect,
 * which fills the results vector, and the list accessors read row labels from that vector. With
 * tests disabled the list is empty. Display settings, colors and borders come from the app
 * settings and the customization manager, many of them built anew on each call. transition returns
 * null for every event.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.customization.CustomizationManager;
import app.diagnostics.Reporter;
import app.layout.ErrorInfo;
import app.events3.ControllerEvent;
import app.events3.StatusLevel;
import app.events3.Step2;
import app.form3.PositionFactory;
import app.layout.Session;
import app.layout.Slice;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.util.StringUtil;
import event.EventInfo;
import java.util.Vector;

/**
 * Controller-Zustand fuer das Testmenue. <br>
 */
public class TestMenuState implements Step2, Session {

	/** Anwendungsspezifische Optionen */
	private final AppSettings settings;

	/**
	 * Supplies the canvas settings, text colors, font updater and icons.
	 */
	private final CustomizationManager customization;

	/** ControllerFactory */
	private final ManagerFactory managerFactory;

	/** Testergebnis */
	private Vector results;

	/** Im Produktivbetrieb werden keine Tests durchgefuehrt. */
	private final boolean testsEnabled;

	// --------------------------------------------------------------------------

	/**
	 * Konstruktor. <br>
	 * 
	 * @param managerFactory
	 */
	public TestMenuState(ManagerFactory managerFactory) {

		super();

		this.managerFactory = managerFactory;
		this.settings = managerFactory.getOptionStore();
		this.customization = managerFactory.getCustomizationManager();

		// Read once here. getLength, getItemLabel and getItemText check it before touching
		// results, which is only created in advance().
		this.testsEnabled = managerFactory.getConfig().isSpiTestsEnabled();

	}

	// --------------------------------------------------------------------------

	public Step2 transition(int code, ControllerEvent event) {

		// No event is handled here: the answer is null for every code.
		return null;

	}

	// --------------------------------------------------------------------------

	public Boolean getAcknowledged() {
		return Boolean.TRUE;
	}

	// --------------------------------------------------------------------------

	public Canvas2 getStyle() {
		return this.customization.getSettings();
	}

	// --------------------------------------------------------------------------

	public Color2 getItemLabelStyle(int index) {
		// A new Color2 on each call: it copies the default opaque font style and size, then takes
		// the customization's text color.
		final Color2 color = new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize());
		color.setColor(this.managerFactory.getCustomizationManager().getSettings().getTextColor());
		return color;
	}

	// --------------------------------------------------------------------------

	public byte getItemStyle(int index) {

		// Every row has the same style and type, whatever the index.
		return 1;
	}

	// --------------------------------------------------------------------------

	public byte getItemType(int index) {
		return 8;

	}

	// --------------------------------------------------------------------------

	public Slice getOkButtonSlice() {
		// The OK and Cancel button slices are read directly from the settings.
		return this.settings.lastSyncStartTime();
	}

	// --------------------------------------------------------------------------

	public Slice getCancelButtonSlice() {
		return this.settings.lastSyncTime();
	}

	// --------------------------------------------------------------------------

	public Step2 advance() {

		// Each entry into the state replaces results with a new vector, so earlier results are
		// dropped.
		if (this.testsEnabled == true) {

			try {
				this.results = new Vector();

				// Reporter.collect gets the platform, the factory, the startup hooks and the
				// config, and adds its output to results.
				Reporter.collect(this.managerFactory.getPlatform(),
						this.managerFactory, this.managerFactory
								.getStartupHooks(), managerFactory.getConfig(),
						this.results);
			} catch (Throwable t) {
				// A failure adds the throwable's text as one more result line, after whatever
				// collect had already added, and prints the stack trace to the error stream.
				this.results.addElement(t.toString());
				t.printStackTrace();
			}
		}

		return this;
	}

	// --------------------------------------------------------------------------

	public int getMenuItemCount(int index) {
		// Gives the same count for every index, taken from the customization settings.
		return this.customization.getSettings().getCount();
	}

	// --------------------------------------------------------------------------

	public int getLength() {
		// Keine Tests bei Produktiv-Einsatz
		return (this.testsEnabled == true) ? this.results.size() : 0;
	}

	// --------------------------------------------------------------------------

	public int getSpan(int index) {
		return this.customization.getSettings().getStride();
	}

	// --------------------------------------------------------------------------

	public boolean isEnabled2() {
		// Scrollbar display follows isScrollbarPersistent; isScrollBarEnabled gives the same
		// answer.
		return this.settings.isScrollbarPersistent() ;
	}

	// --------------------------------------------------------------------------

	public boolean isScrollBarEnabled() {
		return this.isEnabled2();
	}

	// --------------------------------------------------------------------------

	public byte getFlags() {
		// These byte values are passed straight through from the settings.
		return this.settings.syncCounter();
	}

	// --------------------------------------------------------------------------

	public byte getAlign() {
		return this.settings.onlineSyncProgressValue();
	}

	// --------------------------------------------------------------------------

	public byte getDepth() {
		return this.settings.fontSizeMultiplicator();
	}

	// --------------------------------------------------------------------------

	public byte getMode() {
		return this.settings.displayMode();
	}

	// --------------------------------------------------------------------------

	public String getItemLabel(int index) {

		// The row label is the result entry, with null shown as empty. An index at or past the
		// result count, or disabled tests, give an empty string.
		return ((this.testsEnabled == true) && (index < this.results.size())) ? (StringUtil
				.nullToEmpty(results.elementAt(index)))
				: "";
	}

	// --------------------------------------------------------------------------

	public String getItemText(int index) {

		// index - size < 0 is the same test as index < size. For example, with 3 results, index 2
		// gives -1 and so "T: ", while index 3 gives "".
		return ((this.testsEnabled == true) && ((index - this.results.size()) < 0)) ? "T: "
				: "";
	}

	// --------------------------------------------------------------------------

	public Object getItem(int index) {
		// Delegates to the settings by index, independent of results.
		return this.settings.getItem(index);
	}

	// --------------------------------------------------------------------------

	public Object getRawItem(int index) {
		return null;
	}

	// --------------------------------------------------------------------------

	public Object getValue() {
		// An icon is returned only when the customization supports custom icons and
		// syncCounterDownloadsOptionVisible is on; otherwise null.
		if (this.customization.supportsCustomIcons() && this.settings.syncCounterDownloadsOptionVisible()) {
			return customization
					.getIcon((short) 53);
		}

		return null;
	}

	// --------------------------------------------------------------------------

	public int getResultCode() {
		return 6;
	}

	// --------------------------------------------------------------------------

	public EventInfo getPayload() {
		// The state serves as its own event payload.
		return this;
	}

	// --------------------------------------------------------------------------

	public void release() {

	}

	// --------------------------------------------------------------------------

	public Boolean getSkippable() {
		// Unlike a finalized synevel state, this state reports itself skippable.
		return Boolean.TRUE;
	}

	// --------------------------------------------------------------------------

	public Provider getProvider() {
		// The provider and font are the customization manager's updater.
		return this.getFont();
	}

	// --------------------------------------------------------------------------

	public Color2 getListBrush() {
		return this.settings.selectionColor();
	}

	// --------------------------------------------------------------------------

	public Color2 getTextBrush() {
		return this.settings.headerColor();
	}

	// --------------------------------------------------------------------------

	public ValueSource getFont() {
		return this.customization.getUpdater();
	}

	// --------------------------------------------------------------------------

	public Metrics getMetrics() {
		return this.getStyle();
	}

	// --------------------------------------------------------------------------

	public Color2 getForeground() {
		// Foreground, color and background come from PositionFactory with no explicit values, so
		// they rest on the settings, customization and platform profile.
		return PositionFactory.createBoundsFromDefaults(null, null, null,
				this.settings, this.customization, this.managerFactory.getPlatform().getProfile());
	}

	// --------------------------------------------------------------------------

	public Border getLeftHeader() {
		// Each header border is built anew on each call from four settings values, passed in
		// constructor order.
		return new Border(this.settings.footerButtonTextUppercase(),
				this.settings.headerTextUppercase(),
				this.settings.webViewProgressDialogEnabled(),
				this.settings.cordovaProgressDialogEnabled());
	}

	// --------------------------------------------------------------------------

	public Border getRightHeader() {
		return new Border(this.settings.syncCounterDownloadsAccumulated(),
				this.settings.syncCounterSyncCyclesCopy(),
				this.settings.infoOptionsSpacerUppercase(),
				this.settings.captureSignatureMinPixels());
	}

	// --------------------------------------------------------------------------

	public Color2 getColor() {
		return PositionFactory.createBoundsFromOptions(false, null, null,
				null, this.settings, this.customization, this.managerFactory.getPlatform().getProfile());
	}

	// --------------------------------------------------------------------------

	public Color2 getBackground() {

		return PositionFactory.createBoundsFromDefaultsAlt(null, null, null,
				this.settings, this.customization, this.managerFactory.getPlatform().getProfile());
	}

	// --------------------------------------------------------------------------

	public double getScale() {
		// The setting is divided by 100; for example, 150 gives a scale of 1.5.
		return ((double) this.settings.mainMenuStyle()) / 100.0;
	}

	// --------------------------------------------------------------------------

	public Border getItemPadding(int index) {

		// Item padding and margin ignore the index, so every row gets the same borders.
		return new Border(this.settings.calendarDayViewEnabled(),
				this.settings.calendarWeekViewEnabled(),
				this.settings.calendarMonthViewNoAppointments(),
				this.settings.calendarMonthViewEnabled());
	}

	// --------------------------------------------------------------------------

	public Border getItemMargin(int index) {

		return new Border(this.settings.screentypeIconsVisible(),
				this.settings.captureBarcodeTextInputEnabled(),
				this.settings.calendarTimelineAnchoring(),
				this.settings.calendarRetainState());
	}

	// --------------------------------------------------------------------------

	public Color2 getTitleBrush() {
		// Title and general brushes are read directly from the settings.
		return this.settings.captureMarkerTarget();
	}

	// --------------------------------------------------------------------------

	public Color2 getBrush() {
		return this.settings.syncCounterInitialized();
	}

	// --------------------------------------------------------------------------

	public Color2 getItemTextStyle(int index) {
		// A new Color2 on each call, like the label style, but with the secondary text color.
		final Color2 itemBrush = new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize());
		itemBrush.setColor(this.managerFactory.getCustomizationManager().getSettings().getSecondaryTextColor());
		return itemBrush;
	}

	// --------------------------------------------------------------------------

	public byte getKind() {
		return this.settings.syncSilentShowResult();
	}

	// --------------------------------------------------------------------------

	public boolean isSelected() {
		// A non-zero syncCounter means selected, and a non-zero syncSilentShowResult, below, means
		// locked.
		return this.settings.syncCounter() != 0;
	}

	// --------------------------------------------------------------------------

	public boolean isLocked() {
		return (this.settings.syncSilentShowResult() != 0);
	}

	// --------------------------------------------------------------------------

	public boolean isButtonTextUppercase() {
		// Button text case follows the same isOkTextUppercase setting as the OK hint.
		return this.settings.isOkTextUppercase();
	}

	// --------------------------------------------------------------------------

	public boolean isEnabled() {
		// Enabled follows screenEnabled; no row is reported as set.
		return this.settings.screenEnabled();
	}

	// --------------------------------------------------------------------------

	public boolean isSetAt(int index) {
		return false;
	}

	// --------------------------------------------------------------------------

	/** Titles in upper case, by the command-back setting (as for every other menu state). */
	public boolean isFlagged() {
		return this.settings.commandBack();
	}

	public final String getTitle() {
		// A fixed English title that is not localized, upper-cased according to commandBackHard.
		return StringUtil.toStringOptionalUpper("SPI Tests",
				this.settings.commandBackHard());
	}

	// --------------------------------------------------------------------------

	/** The OK command text, localized, upper-case flag from isOkTextUppercase() (as the back label). */
	public String getHint() {
		return StringUtil.toStringOptionalUpper(this.managerFactory.getResourceProvider().strip("command-ok"),
				this.settings.isOkTextUppercase());
	}

	public String getLabel() {
		// The back label is the localized command-back text, upper-case flag from
		// isBackTextUppercase().
		return StringUtil.toStringOptionalUpper(this.managerFactory.getResourceProvider().strip("command-back"),
				this.settings.isBackTextUppercase());
	}

	// --------------------------------------------------------------------------

	/**
	 * String-Repraesentation des Zustandobjekts. <br>
	 * 
	 * @return state description
	 */
	public String toString() {
		// Includes the factory and the collected results, formatted through
		// StringUtil.vectorToString.
		return "ControllerStateMenuTest=[_managerFactory="
				+ this.managerFactory + "; _testcaseResult="
				+ StringUtil.vectorToString(this.results) + "]";
	}

	// --------------------------------------------------------------------------

	public StatusLevel getPendingUpdate() {
		// The remaining members report no pending update, error log, levels or version, and no
		// hidden rows. They also report that the state is neither ready, finished, retryable nor
		// in need of a reset.
		return null;
	}

	public byte getFlag(int offset) {
		return 1;
	}

	public boolean isHiddenAt(int index) {
		return false;
	}

	public boolean isVisible() {
		return true;
	}

	public ErrorInfo getErrorLog() {
		return null;
	}

	public Integer[] getLevels() {
		return null;
	}

	public boolean isFinished() {

		return false;
	}

	public byte getVersion(int offset) {
		return 0;
	}

	public boolean isReady() {
		return false;
	}

	public boolean isRetryable() {
		return false;
	}

	public boolean needsReset() {
		return false;
	}

    /** No request waits for the screen: the state acts on its events directly. */
    public ChangeTracker getPendingAction() {
        return null;
    }
}
