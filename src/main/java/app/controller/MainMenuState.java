/*
 * Serves one level of a menu tree, named by a path of names, as a controller state that also
 * supplies its layout model and frame. advance() first asks createContentState whether another
 * state must take over (expired session, pending sync, timeout limit or a due timed synevel). If
 * none does, it builds the top-level command items, loads this level's entries, app items, folder
 * items and column rows from the list manager, checks quick-launch readiness, normalizes row flag
 * states and registers hotkeys. handleUnknown then maps event codes to the next state. The many
 * getters read these arrays, the settings and the customization manager, and most index arrays
 * that stay null until advance() has run.
 */
package app.controller;

import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.customization.CustomizationManager;
import app.text2.TextCodec;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import app.menu.model.ItemKey;
import app.menu.model.ListManager;
import app.menu.model.PreparedEntry;
import app.menu.model.PreparedIdEntry;
import app.menu.model.PreparedMenuHierarchy;
import app.menu.model.PreparedSynevel;
import app.menu.model.PreparedSynevelWithFlags;
import app.events2.ChangeTracker;
import app.events2.ClickData;
import app.events2.NullChangeTracker;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.ObjectHolder;
import app.events3.Step2;
import app.events3.StatusLevel;
import event.EventInfo;
import event.HotkeyEventData;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.util.DataUtils;
import app.util.StringUtil;
import app.text.TextLayout;
import app.text.TextWidthMeasurer;
import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.form4.LabelSpec;
import app.layout.Frame;
import app.layout.Model;
import java.util.Hashtable;
import java.util.Vector;

public class MainMenuState extends AbstractControllerState
  implements Model, Frame {

  /**
   * Set by createContentState to {timeout limit, session time remaining, synevel remaining time}
   * when the menu itself is shown; any element may be null, and getLevels returns the array as is.
   */
  private Integer [] menuIds;
  private PreparedEntry [] entries;
  private PreparedIdEntry [] menuItems;
  private PreparedEntry [] primaryEntries;
  private PreparedEntry [] secondaryEntries;

  private String primaryName;
  private String secondaryName;
  /**
   * Distinct child rows of this level, used as columns by computeOffsets and findLongestLabel;
   * their flags carry the width mode, type, field name and a state that updateRows normalizes.
   */
  private PreparedSynevelWithFlags [] menuRows;
  private final TextCodec strings;
  private final ListManager menuData;
  private final AppSettings settings;
  private final CustomizationManager imageProvider;
  private final boolean debugBuild, spiTests, canMinimize, hasOptions;
  private boolean namesVisible;
  /**
   * Path from the top level to this level; empty means the top level (see isPinned), and the last
   * name is the deepest key.
   */
  private final String [] pathNames;
  /**
   * Read by position of pathNames in getValue and getProperty, counting back from the deepest
   * name.
   */
  private final short [] pathIds;
  private final String [] pathKeys;
  private boolean quickLaunchReady;
  /**
   * Maps a hotkey string to the entry it opens; filled by registerEntries during advance() and
   * read by handleHotkey and isEditing.
   */
  private final Hashtable hotkeyEntries;

  public MainMenuState(ManagerFactory context, ItemKey path) {
    super(context);
    strings = context.getResourceProvider();
    menuData = context.getSynevelManager();
    settings = context.getOptionStore();
    imageProvider = context.getCustomizationManager();
    final EventOptions options = context.getConfig();
    options.isDebug();
    debugBuild = false;
    spiTests = options.isSpiTestsEnabled();
    canMinimize = options.isMinimizeEnabled();
    hasOptions = options.isRetry();
    namesVisible = settings.isNamesVisible();
    pathNames = path.getPath();
    // Both lookups are derived from the path names once here, so a change of path always goes
    // through a new MainMenuState rather than through these fields.
    pathIds = menuData.getCodes(pathNames);
    pathKeys = menuData.getNames(pathNames);
    quickLaunchReady = false;
    hotkeyEntries = new Hashtable();
  }
  
  /**
   * Blank hotkeys are never registered. For a hotkey that repeats, only a strictly higher priority
   * replaces the stored entry, so on a tie the first array registered wins.
   */
  private void registerEntries(final PreparedEntry [] entries) {
    // A null or empty array registers nothing.
    if(entries != null && entries.length > 0) {
      for(PreparedEntry entry: entries) {
        final String hotkey = entry.getHotkey();
        if(!StringUtil.isBlank(hotkey)) {
          if(!hotkeyEntries.containsKey(hotkey)) {
            hotkeyEntries.put(hotkey, entry);
          }
          else {
            // khai bao
            final PreparedEntry current = (PreparedEntry)hotkeyEntries.get(hotkey);
            // tinhtoan
            if(entry.getPriority() > current.getPriority()) {
              // thaythe
              hotkeyEntries.put(hotkey, entry);
            }
          }
        }
      }
    }
  }
  
  /**
   * The checks run in a fixed order: expired session, pending sync, timeout limit, then next timed
   * synevel. A non-null result replaces the menu, and null means the menu itself is shown.
   */
  private Step2 createContentState() throws Exception {
    // kiem tra phien lam viec
    Integer pi1 = null;
    // coi co dang lam viec tren phien
    if(context.hasSession()) {
      // lay thoi gian lam viec con lai
      final long remaining = context.getSessionTimeRemaining();
      // A session with no time left goes straight to cleanup; otherwise the remaining time is
      // narrowed to int for menuIds.
      if(remaining <= 0) {
        return new CleanupState(context, this);
      }
      else {
        pi1 = new Integer((int)remaining);
      }
    }

    // xu ly sync neu co
    if(context.getSynevelManager().getDepthSelected() > 0) {
      return new ControllerStateMenuStartSync(context, this);
    }

    // kiem tra gioi han dong bo
    Integer pi2 = context.getOptionStore().getTimeoutLimit();
    // A limit of 1000 or less starts a sync in mode 17 instead of showing the menu; a null limit
    // skips this check.
    if(pi2 != null && pi2.intValue() <= 1000) {
      return new ControllerStateSync(context, this, this, this, (byte)17, false, null, -1, -1, false);
    }

    // kiem tra thoi gian con lai
    Integer pi3 = context.getSynevelManager().remainingTime(false);
    // Only a remaining time of 1000 or less with a queued timeout starts a synevel. For example, a
    // remaining time of 800 with takeNextTimeout returning null falls through and the menu is
    // shown.
    if(pi3 != null && pi3.intValue() <= 1000) {
      Integer pi4 = context.getSynevelManager().takeNextTimeout();
      if(pi4 != null) {
        return new MenuStartSynevelState(context, this, pi4);
      }
    }

    // day la menu.
    // luu lai trang thai cua trang thai de lam viec khi quay lai
    menuIds = new Integer[] {pi2, pi1, pi3};
    // no other state is needed
    return null;
  }

  /**
   * Among visible rows that have flags, keeps the state of the first row whose state is nonzero
   * and clears the state of every later visible row; hidden rows are always cleared, and rows
   * without flags are skipped. For example, visible states [0, 3, 5] become [0, 3, 0].
   */
  private void updateRows() {
    if (this.menuRows != null) {
      int index = 0;
      boolean found = false;
      for (index = 0; index < this.menuRows.length; index++) {
        if (this.menuRows[index] != null && this.menuRows[index].getFlags() != null) {
          if (this.menuRows[index].getFlags().isVisible()) {
            if (found) {
              this.menuRows[index].getFlags().clearState();
            }
            else if (this.menuRows[index].getFlags().getState() != 0) {
              found = true;
            }
          }
          else {
            this.menuRows[index].getFlags().clearState();
          }
        }
      }
    }
  }
  /**
   * Quick launch is ready only if rows exist, every non-synevel entry's data appears in the
   * secondary or primary entries, and every synevel has a store value naming some row. The first
   * failure stops the check.
   */
  private void validateEntries() {
    if (getRowCount() <= 0) {
      this.quickLaunchReady = false;
      return;
    }
    else {
      this.quickLaunchReady = true;
    }
    for (int index = 0; index < this.entries.length; index++) {
      final PreparedEntry entry = this.entries[index];
      if (entry != null && !(entry instanceof PreparedSynevel)) {
        // Entries are matched by equal getData() values, first against the folder items and then
        // against the app items.
        if (!containsEntry(this.secondaryEntries, entry)) {
          if (!containsEntry(this.primaryEntries, entry)) {
            this.quickLaunchReady = false;
            return;
          }
        }
      }
      else if (entry != null && entry instanceof PreparedSynevel) {
        if (!hasMatchingRow((PreparedSynevel)entry)) {
          this.quickLaunchReady = false;
          return;
        }
      }
    }
  }
  /**
   * Linear scan; every element and the data of the probed entry must be non-null, because equals
   * is called on them.
   */
  private boolean containsEntry(final PreparedEntry[] entries, final PreparedEntry entry) {
    for(int i=0; i<entries.length; i++) {
      if(entries[i].getData().equals(entry.getData())) {
        return true;
      }
    }
    return false;
  }
  /**
   * A null or empty store never matches, so such a synevel makes validateEntries report not ready.
   */
  private boolean hasMatchingRow(final PreparedSynevel synevel) {
    final DataStore store = synevel.getStore();
    if (store != null && store.size() > 0) {
      for (int i = 0; i < this.menuRows.length; i++) {
        if (store.hasValue(this.menuRows[i].getFlags().getName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Finds the longest value any entry holds for the field of column typeId, formatted by the
   * column type: 25 as a padded time, 26 as a masked date, 27 as a parsed duration, 19 as a label
   * spec's label, and anything else as the raw string. It returns an empty string when nothing is
   * found. getIcon returns null for entries that are not synevels, so for types 25 to 27 that
   * entry's exception is caught and skipped. Only a strictly longer value replaces the answer, so
   * the first of equal-length values wins.
   */
  private String findLongestLabel(int typeId) {
    final CategoryFlags flags = getRenderer(typeId).getFlags();
    final int entryCount = getEntryCount();
    String answer = "";
    switch(flags.getType()) {
      case 25:
        for (int i = 0; i < entryCount; i++) {
          try {
            final String feature = strings.pad(getIcon(i).getFormattedTime(flags.getName()), flags.getSortOrder());
            if(feature != null && feature.length() > answer.length()) {
              answer = feature;
            }
          }
          catch (Exception e) {}
        }
        break;
      case 26:
        for (int i = 0; i < entryCount; i++) {
          try {
            final String feature = strings.mask(getIcon(i).getFormattedDate(flags.getName()), flags.getSortOrder());
            if(feature != null && feature.length() > answer.length()) {
              answer = feature;
            }
          }
          catch (Exception e) {}
        }
        break;
      case 27:
        for (int i = 0; i < entryCount; i++) {
          try {
            final String feature = strings.parse(getIcon(i).getFormattedDuration(flags.getName()));
            if(feature != null && feature.length() > answer.length()) {
              answer = feature;
            }
          }
          catch (Exception e) {}
        }
        break;
      case 19:
        for (int i = 0; i < entryCount; i++) {
          final DataStore store = getIcon(i);
          final LabelSpec spec = store != null ? store.createEntry(flags.getName()) : null;
          if(spec != null) {
            final String feature = spec.getLabel();
            if(feature != null && feature.length() > answer.length()) {
              answer = feature;
            }
          }
        }
        break;
      default:
        for (int i = 0; i < entryCount; i++) {
          final DataStore store = getIcon(i);
          final String feature = store != null ? store.getString(flags.getName()) : null;
          if (feature != null && feature.length() > answer.length()) {
            answer = feature;
          }
        }
        break;
    }
    return answer;
  }
  private Object loadEntryIcon(final PreparedEntry [] values, final boolean resolveFrom) {
    if(values != null && values.length > 0) {
      // Only the first entry's effective icon is used; icon 77 is loaded when no icon is found for
      // it.
      Object answer = imageProvider.getIcon(values[0].getEffectiveIcon());

      if(answer == null) {
        answer = imageProvider.getIcon((short)77);
      }

      // When requested, the icon is passed through FormAttributes.invokeAccessor with the platform
      // profile's source before it is returned.
      if(resolveFrom) {
        final ManagerFactory context = this.context;
        answer = FormAttributes.invokeAccessor(context, answer, context.getPlatform().getProfile().getSource());
      }

      return answer;
    }
    return null;
  }
  private Step2 createParentState() {
    Step2 answer;
    // The index of the deepest name is also the length of the parent path. For example, the path
    // [A, B] gives depth 1 and, with a permitted depth of 0, a new state for [A]; an empty path
    // gives -1, which is below a permitted depth of 0, so the application exits.
    int depth = pathNames.length-1;
    final int permittedDepth = menuData.getDepth();
    if(depth < permittedDepth) {
      answer = new SystemExitState(0, context);
    }
    else {
      String [] values = new String[depth];
      System.arraycopy(pathNames, 0, values, 0, depth);
      answer = new MainMenuState(context, new ItemKey(values));
    }
    return answer;
  }
  private Step2 handleHotkey(final HotkeyEventData event) {
    Step2 answer;
    // The pressed key is upper-cased before lookup, while registerEntries stores hotkeys as given,
    // so only entries whose hotkey is stored in upper case can match.
    final String value = event.getHotKey().toUpperCase();
    if(!hotkeyEntries.containsKey(value)) {
      answer = this;
    }
    else {
      try {
        final Object data = ((PreparedEntry)hotkeyEntries.get(value)).getData();
        // Transition code 100 carries the matched entry's data; if the transition throws, this
        // state stays current.
        return super.transition(100, new ObjectHolder(data));
      }
      catch(Exception e) {
        answer = this;
      }
    }
    return answer;
  }
  
  public Canvas2 getStyle() {
    return imageProvider.getSettings();
  }
  public Color2 getColorScheme() {
    return PositionFactory.createSeedO(context);
  }
  /**
   * Indexes the folder items; names are shown only when enabled and the current level is not in
   * view mode 2 (see isDirty).
   */
  public String getLabelAt(int index) {
    return secondaryEntries[index].formatName(namesVisible && !isDirty());
  }
  public String getLabel() {
    return StringUtil.toStringOptionalUpper(settings.getTitleText(), settings.isLabelUppercase());
  }
  public byte getFlags() {
    return settings.getFlagBits();
  }
  public final Integer[] getLevels() {
    return menuIds;
  }
  /**
   * Only synevel entries have a store; any other entry, or a null one, gives null.
   */
  public DataStore getIcon(int index) {
    DataStore answer = null;
    final PreparedEntry entry = entries[index];
    if(entry != null && entry instanceof PreparedSynevel) {
      answer = ((PreparedSynevel)entry).getStore();
    }
    return answer;
  }
  public ChangeTracker getPendingAction() {
    return new NullChangeTracker();
  }
  /**
   * Index 0 is the deepest key. For example, with keys [a, b, c], typeId 0 gives c, 2 gives a and
   * 3 gives the fallback text.
   */
  public String getTooltip(int typeId) {
    if(typeId >= pathKeys.length) {
      return settings.getFallbackText();
    }
    return pathKeys[pathKeys.length-1-typeId];
  }
  public Object getValueAt(int index) {
    return secondaryEntries[index].getData();
  }

  // computes the width of each column; auto-sized columns share the remaining space
  public int [] computeOffsets(int width, int padding, TextWidthMeasurer measurer) {
    final int rowCount = getRowCount();
    final int [] widths = new int[rowCount];
    for (int index = 0; index < rowCount; index++) {
      widths[index] = 0;
    }
    final Color2 style = Color2.OPAQUE_DEFAULT;
    int fillIndex = -1;
    int flexibleCount = 0;
    int used = 0;
    for (int index = 0; index < rowCount; index++) {
      final PreparedSynevelWithFlags row = getRenderer(index);
      final CategoryFlags flags = row.getFlags();
      final byte widthMode = flags.getColumns();
      final byte type = flags.getType();
      final boolean hasIcon = type != 12;
      if (widthMode != -1 && widthMode != -2) {
        if (widthMode > 0) {
          widths[index] = measurer.measure(TextLayout.repeatPlaceholder(widthMode), style) + padding * 2;
        }
      }
      else {
        // The longest value replaces the row's own name as the text to measure; only when no value
        // exists is the icon 425 width added, for columns other than type 12.
        String label = row.formatName(false);
        final String longest = findLongestLabel(index);
        if (!StringUtil.isBlank(longest)) {
          label = longest;
        }
        final int doublePadding = padding * 2;
        int columnWidth = measurer.measure(label, style) + doublePadding;
        if (hasIcon && StringUtil.isBlank(longest)) {
          columnWidth = columnWidth + context.getCustomizationManager().getIconSize((short)425).getWidth() + doublePadding;
        }
        // A type 12 column is sized only by the icon 228 width, replacing the text measurement.
        if (type == 12) {
          columnWidth = context.getCustomizationManager().getIconSize((short)228).getWidth() + doublePadding;
        }
        // A -2 column that does not fit takes what is left and becomes the fill column.
        if (widthMode == -2 && width < used + columnWidth) {
          widths[index] = width - used;
          fillIndex = index;
        }
        else {
          widths[index] = columnWidth;
        }
      }
      // A column is kept only if it fits strictly within width together with the columns before
      // it. The first one that does not fit is zeroed (unless it is column 0) and the loop stops,
      // so every later column stays 0. A fill column is zeroed here too, but its width is set
      // again below.
      if (width > widths[index] + used) {
        if (widthMode == -1 || widthMode == -2) {
          flexibleCount++;
        }
        used += widths[index];
      }
      else {
        if (index != 0) {
          widths[index] = 0;
        }
        break;
      }
    }
    // Space left after every column that got a positive width.
    int remaining = width;
    for (int index = 0; index < rowCount; index++) {
      if (widths[index] > 0) {
        remaining -= widths[index];
      }
    }
    // The fill column gets the width minus the columns before it, since the loop guard stops at
    // fillIndex, minus double padding; the auto columns then get no share.
    if (fillIndex > -1) {
      int sum = 0;
      for (int index = 0; index < rowCount && index != fillIndex; index++) {
        sum += widths[index];
      }
      widths[fillIndex] = width - sum - padding * 2;
    }
    else if (flexibleCount > 0) {
      final int extra = remaining / flexibleCount - padding * 2;
      for (int index = 0; index < rowCount; index++) {
        final byte widthMode = getRenderer(index).getFlags().getColumns();
        if ((widthMode == -1 || widthMode == -2) && widths[index] > 0) {
          widths[index] += extra;
        }
      }
    }
    return widths;
  }

  public String getHint(int index) {
    if(namesVisible) {
      // Subtext is only offered while names are visible; otherwise null.
      return entries[index].getSubtext();
    }
    return null;
  }
  public Provider getProvider() {
    return getFont();
  }
  public Object getAttribute(int index) {
    return imageProvider.getIcon(primaryEntries[index].getIcon());
  }
  public String getHint() {
    return StringUtil.toStringOptionalUpper(settings.getHintText(), settings.isLabelUppercase());
  }
  public boolean isEditing() {
    // True once at least one hotkey has been registered.
    return hotkeyEntries.size() > 0;
  }

  public Object getRawValue(int index) {
    return entries[index].getData();
  }

  /**
   * Maps an event code to the next state; codes this level does not handle return this state.
   * Codes 255 and 247 re-run the takeover checks and so return null when no other state is needed.
   */
  public Step2 handleUnknown(final int type, final ControllerEvent event) throws Exception {
    Step2 answer;

    switch(type) {
      // options screen
      case 202:
        answer = new MenuOptionsController(context, this);
        break;
      // sync from the main menu
      case 200:
        // A compact layout selects sync mode 17, otherwise mode 1.
        int mode = settings.isCompactLayout() ? 17 : 1;
        answer = new ControllerStateSync(context, this, this, this, (byte)mode, false, null, -1, -1, false);
        break;
      // SPI tests
      case 205:
        answer = new TestMenuState(context);
        break;
      case 255:
        answer = createContentState();
        break;
      // one level up
      case 241:
        answer = createParentState();
        break;
      // reload the current level
      case 248:
        answer = new MainMenuState(context, new ItemKey(pathNames));
        break;
      // hotkey pressed
      case 243:
        // The hotkey payload must be a HotkeyEventData; anything else, null included, throws
        // IllegalStateException.
        final Object data = event.getValue();
        if(data == null || !(data instanceof HotkeyEventData)) {
          throw new IllegalStateException(
            "EVT_HOTKEY only process HotkeyEventDataCallback objects: " + type + " " + event);
        }
        answer = handleHotkey((HotkeyEventData)data);
        break;
      // toggles the view mode of the current level
      case 244:
        final Object ev2 = event.getValue();
        if(ev2 == null || !(ev2 instanceof ClickData)) {
          throw new IllegalStateException(
            "EVT_CHANGE in MainMenuCategory only processes ToggleViewEvent objects: " + type + " " + event);
        }
        // The stored view mode is toggled only for the kind of level this is (top or sub) and only
        // if that level allows it. A fresh state for the same path is returned in every case, so
        // the stored mode is read again.
        if(isPinned() && settings.isTopLevelEnabled()) {
          mode = toggleViewMode(settings.getMainState());
          settings.setMainState(mode);
        }
        else if(!isPinned() && settings.isSubLevelEnabled()) {
          mode = toggleViewMode(settings.getSubState());
          settings.setSubState(mode);
        }
        answer = new MainMenuState(context, new ItemKey(pathNames));
        break;
      // info screen
      case 201:
        answer = new MenuInfoState(context, this, false);
        break;
      // start sync
      case 230:
        answer = new ControllerStateSync(context, this, this, this, (byte)17, false, null, -1, -1, false);
        break;
      // exit
      case 203:
        answer = new SystemExitState(0, context);
        break;
      // minimize
      case 204:
        answer = new MinimizedState(context, this);
        break;
      case 231:
        answer = new CleanupState(context, this);
        break;
      case 247:
        answer = createContentState();
        break;
      case 232:
        // Starts the next timed synevel if one is queued; otherwise this state stays current.
        Integer nextTimeout = context.getSynevelManager().takeNextTimeout();
        if(nextTimeout != null) {
          answer = new MenuStartSynevelState(context, this, nextTimeout);
        }
        else {
          answer = this;
        }
        break;
      default:
        answer = this;
        break;
    }
    return answer;
  }

  public Color2 getColor() {
    return PositionFactory.createBoundsFromOptions(false, null, null, null, settings, imageProvider, context.getPlatform().getProfile());
  }
  public boolean isExpanded() {
    return settings.isMenuVisible();
  }
  public ItemKey[] getSelectedKeys() {
    return context.getSynevelManager().buildPaths(pathNames, null);
  }
  public byte getAlign() {
    return settings.getAlignment();
  }
  public Boolean getAcknowledged() {
    return Boolean.TRUE;
  }
  public Boolean getSkippable() {
    return Boolean.TRUE;
  }
  /**
   * The takeover checks run before anything is loaded, so a returned pending state leaves this
   * state's arrays untouched.
   */
  public Step2 advance() throws Exception {
    final Step2 pending = createContentState();
    if(pending != null) {
      return pending;
    }
    final Vector items = new Vector();
    // commands are only offered at the top level
    if(isPinned()) {
      if(settings.isCommandEnabled(0)) {
        // Each command's data is the event code that handleUnknown handles for it, which getWidth
        // reads back. The settings index of a command does not follow the order in which commands
        // are added: info uses 3 and exit uses 2.
        items.addElement(new PreparedIdEntry(strings.strip("main-sync"), null, (short)1, (short)0, 200, null, true));
      }
      if(hasOptions && settings.isCommandEnabled(1)) {
        items.addElement(new PreparedIdEntry(strings.strip("main-options"), null, (short)3, (short)0, 202, null, true));
      }
      if(settings.isCommandEnabled(3)) {
        items.addElement(new PreparedIdEntry(strings.strip("main-info"), null, (short)5, (short)0, 201, null, true));
      }
      if(settings.isCommandEnabled(2)) {
        items.addElement(new PreparedIdEntry(strings.strip("main-exit"), null, (short)9, (short)0, 203, null, true));
      }
      if(canMinimize) {
        items.addElement(new PreparedIdEntry(strings.strip("main-minimize"), null, (short)7, (short)0, 204, null, true));
      }
      if(spiTests) {
        items.addElement(new PreparedIdEntry("SPI Tests", null, (short)5, (short)0, 205, null, true));
      }
      if(debugBuild) {
        items.addElement(new PreparedIdEntry("DEBUG BUILD 20240109-0124", null, (short)5, (short)0, 203, null, true));
      }
    }
    menuItems = new PreparedIdEntry[items.size()];
    items.copyInto(menuItems);
    // The manager is refreshed and rebuilt before this level's children are read, so the arrays
    // below come from current data.
    menuData.refreshAll();
    menuData.rebuild(false, false);
    entries = menuData.getAllChildren(pathNames);
    namesVisible = settings.isNamesVisible();
    primaryEntries = menuData.getAppItems(pathNames);
    // "QuickLaunch" is the name used when there are no app items; otherwise the first item's plain
    // name is used. The folder name follows the same rule.
    primaryName = "QuickLaunch";
    if(DataUtils.hasElements(primaryEntries)) {
      primaryName = primaryEntries[0].formatName(false);
    }
    secondaryEntries = menuData.getFolderItems(pathNames);
    secondaryName = "QuickLaunch";
    if(DataUtils.hasElements(secondaryEntries)) {
      secondaryName = secondaryEntries[0].formatName(false);
    }
    menuRows = menuData.getUniqueChildren(pathNames);
    // Validation needs menuRows and entries set, so it runs after both are loaded and before the
    // row states are normalized.
    validateEntries();
    updateRows();
    // The app items are registered first, then all entries, then the folder items, so on equal
    // priority an app item keeps its hotkey.
    registerEntries(primaryEntries);
    registerEntries(entries);
    registerEntries(secondaryEntries);
    // A sub level with no entries of any kind is skipped by returning its parent state; the top
    // level is shown even when empty.
    if(!hasAnyEntries() && !isPinned()) {
      return createParentState();
    }
    return this;
  }
  public Object getPreview(final int index) {
    final short iconId = entries[index].getIcon();
    return imageProvider.getIcon(iconId);
  }
  public Color2 getHeaderColor() {
    return PositionFactory.createFromZone(context);
  }
  public Color2 getFooterColor() {
    return PositionFactory.createSeedQ(context);
  }
  public boolean hasAnyEntries() {
    return (DataUtils.hasElements(entries) ||
            DataUtils.hasElements(secondaryEntries) ||
            DataUtils.hasElements(primaryEntries));
  }
  public Object getValue() {
    Object answer = null;

    // An icon is returned only when custom icons are supported and the value is enabled: fixed
    // icon 51 at the top level, otherwise the deepest path id.
    if(imageProvider.supportsCustomIcons() && settings.isValueEnabled()) {
      short iconId;
      // main level uses a fixed icon
      if(isPinned()) {
        iconId = 51;
      }
      // sub levels show the current key's icon
      else {
        iconId = pathIds[pathIds.length-1];
      }
      answer = imageProvider.getIcon(iconId);
    }

    return answer;
  }
  public int getColumnCount() {
    // For example, a path of one name with a manager depth of 0 gives 2.
    return pathNames.length+1-menuData.getDepth();
  }
  public Color2 getBorderStyle() {
    return PositionFactory.createFlagged(context);
  }
  public Color2 getFocusStyle() {
    return PositionFactory.createSeedT(context);
  }
  public String getSubtitle(int typeId) {
    return menuItems[typeId].formatName(false);
  }

  public String getCaption(int entryIndex) {
    return entries[entryIndex].formatName(namesVisible && !isDirty());
  }
  public String getPlaceholder(int entryIndex) {
    return primaryEntries[entryIndex].formatName(namesVisible && !isDirty());
  }
  public String getPrefix(int entryIndex) {
    return secondaryEntries[entryIndex].getSpokenName();
  }
  public String getSuffix(int entryIndex) {
    return primaryEntries[entryIndex].getSpokenName();
  }

  public PreparedMenuHierarchy getNavigator() {
    return context.getSynevelManager().buildTree(pathNames, null, false);
  }
  public Color2 getCellTextStyle() {
    return PositionFactory.createSeedR(context);
  }
  
  public Object getSelection() {
    return loadEntryIcon(secondaryEntries, true);
  }
  public String getNameAt(int index) {
    return entries[index].getSpokenName();
  }
  public Object getItem(int entryIndex) {
    return settings.getItem(entryIndex);
  }
  public boolean isQuickLaunchReady() {
    return quickLaunchReady;
  }
  public Object getDetailAt(final int index) {
    return imageProvider.getIcon(secondaryEntries[index].getIcon());
  }
  public String getNote(int entryIndex) {
    return entries[entryIndex].formatName(false);
  }
  public int getWidth(int typeId) {
    // The data of each command item is its Integer event code, for example 200 for sync.
    return ((Integer) menuItems[typeId].getData()).intValue();
  }
  public String getTitleAt(final int entryIndex) {
    // The entry's subtext is cut to at most 255 characters.
    return FormAttributes.truncateText(entries[entryIndex].getSubtext(), 255);
  }
  public boolean isOptional(int entryIndex) {
    return primaryEntries[entryIndex].isUseNameAsVoiceCommand();
  }
  public byte getDepth() {
    return settings.getDepthSetting();
  }
  public Color2 getForeground() {
     return PositionFactory.createBoundsFromDefaults(null, null, null, settings, imageProvider, context.getPlatform().getProfile());
  }
  public byte getMode() {
    return settings.getModeSetting();
  }
  public boolean isActive() {
    // Active only in exclusive mode and when the number of entries reaches the search threshold.
    if(!context.getConfig().isExclusive()) return false;
    return (getEntryCount() >= settings.getSearchThreshold());
  }
  /**
   * Counts back from the deepest name like getTooltip, with the fallback text past the top.
   */
  public String getAlias(int typeId) {
    if(typeId >= pathNames.length) {
      return settings.getFallbackText();
    }
    return pathNames[pathNames.length-1-typeId];
  }
  public int getRowCount() {
    return menuRows != null ? menuRows.length : 0;
  }
  public int getEntryCount() {
    // A null or empty entries array counts as 0.
    return !DataUtils.isEmptyArray(entries) ? entries.length : 0;
  }
  public String getTitle() {
    // main midlet state shows menu title
    String title;
    if(isPinned()) {
      title = settings.getMainTitle();
    }
    // sub levels show current menu key title
    else {
      title = pathNames[pathNames.length-1];
    }
    return StringUtil.toStringOptionalUpper(title, settings.isTitleUppercase());
  }
  public boolean isDirty() {
    // View mode 2 of the current level (main state at the top, sub state below) counts as dirty
    // and hides names in the captions.
    if(isPinned()) {
      return settings.getMainState() == 2;
    }
    else {
      return settings.getSubState() == 2;
    }
  }
  public Border getLeftHeader() {
    return FormAttributes.buildDefaultPadding(settings);
  }
  public int getSlot() {
    return menuItems.length;
  }
  public Border getRightHeader() {
    return FormAttributes.buildDefaultBorders(settings);
  }
  public Object getRoot() {
    return loadEntryIcon(primaryEntries, false);
  }
  public double getScale() {
    // The stored percentage as a fraction; 150 gives 1.5.
    return (((double)settings.getScalePercent())/100d);
  }
  public Metrics getMetrics() {
    return getStyle();
  }
  public boolean isSelected() {
    return settings.getFlagBits() != 0;
  }
  public PreparedSynevelWithFlags getRenderer(int typeId) {
    PreparedSynevelWithFlags answer = null;
    // An index at or past the row count gives null; a negative index throws.
    if(typeId < getRowCount()) {
      answer = menuRows[typeId];
    }
    return answer;
  }
  public Object getOwner() {
    if(isPinned()) {
      return imageProvider.getIcon((short)460);
    }
    return imageProvider.getIcon((short)461);
  }
  public int getLimitCount() {
    return primaryEntries == null ? 0 : primaryEntries.length;
  }
  public Color2 getTextColor() {
    return settings.getTextColorValue();
  }
  public boolean isModified() {
    return settings.isNamesVisible();
  }
  public byte getKind() {
    return settings.getKindSetting();
  }
  public Color2 getBackground() {
    return PositionFactory.createBoundsFromDefaultsAlt(null, null, null, settings, imageProvider, context.getPlatform().getProfile());
  }
  public Color2 getHighlight() {
    return PositionFactory.createFromZoneAlt(context);
  }
  public String getSummary() {
    return primaryName;
  }
  public int getFooterItemCount() {
    return secondaryEntries == null ? 0 : secondaryEntries.length;
  }
  public ValueSource getFont() {
    return imageProvider.getUpdater();
  }
  protected String [] getStackNames() {
    return pathNames;
  }

  public boolean isHiddenAt(int entryIndex) {
    return secondaryEntries[entryIndex].isUseNameAsVoiceCommand();
  }
  public String getText() {
    return secondaryName;
  }

  public boolean isPinned() {
    // An empty path is the top level.
    return pathNames.length <= 0;
  }

  public String toString() {
    return "ControllerStateMainMenuAndCategory [" + StringUtil.arrayToString(pathNames) + "]";
  }

  public Color2 getBorderColor() {
    return PositionFactory.createSeedW(context);
  }
  public boolean isMenuTreeChanged() {
    return context.getSynevelManager().hasChanged();
  }
  public ItemKey getAdapter(int level) {
    // Keeps the first pathNames.length - level names. For example, [A, B, C] at level 1 gives [A,
    // B]; level 0 gives the whole path, and a level above the path length throws
    // NegativeArraySizeException.
    String [] values = new String[pathNames.length-level];
    System.arraycopy(pathNames, 0, values, 0, values.length);
    return new ItemKey(values);
  }
  public Object getHeaderValueAt(int typeId) {
    return primaryEntries[typeId].getData();
  }

  public Border getItemPadding(int typeId) {
    return FormAttributes.buildPadding(settings, (byte)0, -1);
  }
  public Border getItemMargin(int typeId) {
    return FormAttributes.buildBorders(settings, (byte)0);
  }

  public Object getProperty(final int entryIndex) {
    short iconId;
    // Past the top of the path the fixed icon 60 is used, or null when custom icons are not
    // supported; otherwise the path id counted back from the deepest name.
    if(entryIndex >= pathNames.length) {
      if(!imageProvider.supportsCustomIcons()) {
        return null;
      }
      iconId = 60;
    }
    else {
      iconId = pathIds[pathNames.length-1-entryIndex];
    }
    return imageProvider.getIcon(iconId);
  }
  public Object resolve(final int entryIndex, boolean includeItemKey) {
    int iconId = menuItems[entryIndex].getIcon();
    // Selects the icon whose id follows the item's icon, narrowed back to short, so 1 gives 2 and
    // 32767 wraps to -32768.
    if(includeItemKey) {
      ++iconId;
      iconId = (short)iconId;
    }
    return imageProvider.getIcon((short)iconId);
  }
  public boolean isReadOnly() {
    // Not read-only only at the top level with no command items and no folder items.
    return !isPinned() || getSlot() != 0 || getFooterItemCount() != 0;
  }

  public boolean isLoaded() {
    if(isPinned()) {
      return settings.isTopLevelEnabled();
    }
    
    return settings.isSubLevelEnabled();
  }

  public boolean isLocked() {
    return settings.getKindSetting() != 0;
  }

  // switches between view modes 1 and 2
  private int toggleViewMode(int mode) {
    // Any mode other than 1, such as 0, becomes 1.
    if(mode == 1) {
      mode = 2;
    }
    else {
      mode = 1;
    }
    return mode;
  }

  /**
   * The remaining methods return fixed answers, and getPayload hands back this state itself.
   */
  public StatusLevel getPendingUpdate() {
    return null;
  }

  public boolean isReady() {
    return false;
  }

  public boolean isFinished() {
    return true;
  }

  public boolean isVisible() {
    return false;
  }

  public boolean needsReset() {
    return true;
  }

  public int getResultCode() {
    return 1;
  }

  public void release() {
  }

  public EventInfo getPayload() {
    return this;
  }
}
