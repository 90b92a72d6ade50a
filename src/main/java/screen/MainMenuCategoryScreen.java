/*
 * Builds a main-menu category screen from the Model passed to handleData. The screen has a header
 * bar with view-switch and quick-launch buttons, and an optional search bar. Its content is a
 * MainTableView, a column grid (GridViewContainer) or an icon-text list, depending on the model's
 * flags. At the bottom sits either a MainMenuToolBar or a FooterBar. The shared entries list holds
 * the rows on display, and loadEntries refills it for both the first load and search filtering.
 * User actions go to the host through sendToHost with numeric codes and ObjectHolder payloads, and
 * every pop-up choice list goes through ItemPickerDialog. handleData must run before bindData, the
 * listeners or cancelTasks, because they read menuModel and the views it creates.
 */
package screen;

import app.navigation.NavigationListener;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.bitmap2.BitmapUtils;
import app.events2.ChangeTracker;
import app.events2.ClickData;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ObjectHolder;
import app.events3.ResultCallback2;
import app.index.FilteredRows;
import app.layout.Model;
import app.list.IconTextListView;
import app.list.GridViewContainer;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ColorPair;
import app.model2.ValueSource;
import app.sidebar.SideBar;
import app.sidebar.SidebarListener;
import app.table.ItemPickerDialog;
import app.table.MainMenuItem;
import app.table.MainMenuListener;
import app.table.MainMenuToolBar;
import app.table.MainTableView;
import app.ui.header.SwitchViewListener;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.SeparatorView;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import keys.KeyCharUtils;
import app.util.StringUtil;
import search.SearchBarView;
import search.SearchListener;
import event.EventInfo;
import event.HotkeyEventData;

import java.util.ArrayList;

/**
 * The screen implements every listener it needs so it can pass itself to the header, footer,
 * toolbar, search bar, list views and pickers.
 */
public class MainMenuCategoryScreen extends BaseScreen implements
		ItemClickListener, SwitchViewListener,
		ItemPickerDialog.ItemSelectedListener, DialogInterface.OnCancelListener,
		MainMenuListener, SearchListener, View.OnClickListener, NavigationListener {

	private static final String TAG = MainMenuCategoryScreen.class
			.getSimpleName();

	protected HeaderBar headerBar;
	private ItemPickerDialog popupDialog;
	protected FooterBar footerBar;

	/**
	 * Rows for the main list or grid only. Pop-up dialogs build their own local lists, so showing
	 * a picker never changes what the content view displays.
	 */
	private final ArrayList<ListItemData> entries = new ArrayList<>();

	protected SearchBarView sideBarView;

	/**
	 * Icon-text list, created only when the model is neither dirty nor quick-launch-ready; null
	 * otherwise.
	 */
	private IconTextListView gridAdapterView;
	/**
	 * Column grid, created only when the model is dirty and not quick-launch-ready; null
	 * otherwise.
	 */
	private GridViewContainer listAdapterView;
	/**
	 * Table view, created only for quick-launch-ready models. bindData resizes it.
	 */
	private MainTableView searchView;
	/**
	 * Stays false on the toolbar path, because only the footer branch of handleData assigns it.
	 */
	private boolean hasJumpAction;

	private LinearLayout mainLayout = null;
	private LinearLayout contentLayout = null;
	/**
	 * Created in the constructor. It is replaced by the layout's own dummy view when the search
	 * bar is added, and it is handed to MainTableView. Its focusability is set at the end of
	 * handleData.
	 */
	private LinearLayout dummyLayout;
	private LinearLayout fallbackLayout;

	/**
	 * Holds the default of 3 until updateColumnCount first runs in handleData.
	 */
	private int columnCount = 3;
	/**
	 * Pixel width of the i48 drawable, read in handleData. It is zero before then, which makes the
	 * column width depend on strokeInsetOuter alone.
	 */
	private int quickLaunchCount = 0;


	/**
	 * Assigned only on the pinned path. applySeparatorStyle reads its height, and toolBar is
	 * created before addSeparator is called.
	 */
	MainMenuToolBar toolBar = null;

	/**
	 * Begins as the data source's exclusive flag and is ANDed with isActive in handleData.
	 * Together with other checks it decides whether the search bar is added.
	 */
	private boolean showSeparators;

	private Model menuModel;

	private Size2 viewDimensions;

	/**
	 * True when the device needs a soft keyboard. The first list, footer or header row is then
	 * built with its focus flag, and the dummy or fallback view stops taking focus.
	 */
	private boolean isFirstItemFocusable;

	public MainMenuCategoryScreen(final Size2 viewDimensions,
								  final EventOptions dataSource, final ErrorLog callback,
								  final SidebarListener sidebarListener) {
		super(R.layout.main_menu_category_screen, dataSource, callback,
				sidebarListener);

		showSeparators = dataSource.isExclusive();
		this.viewDimensions = viewDimensions;
		dummyLayout = ViewFactory.createDummyLayout();
		isFirstItemFocusable = KeyboardHelper.needsSoftKeyboard(getContext());

	}

	/**
	 * Add a separator below the last added view in the layout
	 *
	 * @param mainLayout The main layout to add the Separator to.
	 */
	private void addSeparator(final LinearLayout mainLayout) {

		// The separator itself is styled later, on a layout pass, because the style depends on
		// pixels drawn on screen.
		final SeparatorView sep = new SeparatorView(getContext());
		// One-shot listener: it removes itself on the first global layout and calls
		// applySeparatorStyle again, which registers another one-shot listener. The style is
		// therefore recomputed on the next layout pass as well.
		sep.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						ViewUtils.removeOnGlobalLayoutListener(
								sep.getViewTreeObserver(), this);
						applySeparatorStyle(sep);
					}
				});
		// applySeparatorStyle only registers a listener, so this call also waits for the first
		// layout.
		applySeparatorStyle(sep);
		// The separator is brand new, so this check normally passes and the separator goes below
		// whatever mainLayout holds now.
		if (sep.getParent() == null) {
			mainLayout.addView(sep);
		}

	}



	/**
	 * Integer division truncates, and the cell width is cast to int before dividing, so it must be
	 * at least 1. For example, with width 1080, strokeInsetOuter 24 and a 48-pixel icon, mode 2
	 * gives 1080 / 144 = 7 columns and other modes give 1080 / 120 = 9.
	 */
	private void updateColumnCount() {
		// Columns that fit into the view width; mode 2 leaves more room per icon
		if (ZenlaroClientProxy.getInstance().getMode() == 2) {
			columnCount = viewDimensions.getWidth() / ((int) (UiDimens.strokeInsetOuter + (quickLaunchCount * 2.5f)));
		} else {
			columnCount = viewDimensions.getWidth() / ((int) (UiDimens.strokeInsetOuter + (quickLaunchCount * 2.0f)));
		}
	}

	/**
	 * Sets the background color of the separator to the same color as the card
	 * fill color and the color of the separator itself to the stroke color.
	 */
	private void applySeparatorStyle(final SeparatorView sep) {

		// The listener removes itself first so the drawing-cache capture, which itself triggers
		// drawing, runs only once per registration.
		sep.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						ViewUtils.removeOnGlobalLayoutListener(
								sep.getViewTreeObserver(), this);
						try {
							// Fully transparent fallback, used when the root view yields no
							// drawing cache.
							int fillColor = 0x00FFFFFF;
							sep.getRootView().setDrawingCacheEnabled(true);
							sep.getRootView().buildDrawingCache();
							final Bitmap bmp = sep.getRootView()
									.getDrawingCache();
							if (bmp != null) {
								// Samples the rightmost pixel of the row at mainLayout height
								// minus toolbar height, which is the row where the separator sits
								// just above the toolbar. The cache is turned off and the bitmap
								// recycled only when a bitmap was obtained.
								fillColor = bmp.getPixel(bmp.getWidth() - 1,
										mainLayout.getHeight()
												- toolBar.getHeight());
								sep.getRootView().setDrawingCacheEnabled(false);
								bmp.recycle();
							}


				ColorPair colorPair = menuModel.getStyle().getCardColorPair();


				// A card colour pair with weight 2 takes the sampled screen colour instead of its
				// own second colour.
				int color = colorPair.getWeight() == 2 ? fillColor : colorPair.getSecond();

				// Blended pairs get the sidebar override as their first colour, unless the
				// override is -1.
				if (colorPair.isBlended()  && SideBar.overrideColor != -1) {
					colorPair = new ColorPair(SideBar.overrideColor, color, colorPair.getWeight(), true);
				}
				// createBackground may return either a colour int or a PaintDrawable. Any other
				// result leaves the separator's background unchanged.
				final Object background = ViewStyleHelper.createBackground(colorPair, color);
				if (background instanceof Integer) {
		sep.setSeparatorBackgroundColor((int)background);
		} else if(background instanceof PaintDrawable) {
		sep.setSeparatorBackgroundDrawable((PaintDrawable)background);
		}

				final int strokeColor = menuModel.getStyle()
						.getStrokeColor();
				sep.setSeparatorColor(strokeColor);
				sep.setSeparatorWeight(menuModel.getDepth());
				sep.setSeparatorStyle(menuModel.getFlags());
				sep.setSeparatorVisibility(menuModel.isSelected());
							} catch (final Exception e) {
								Log.e(TAG, "Exception in MainMenuCategoryScreen: " + e.toString());
							}
						}
					});
	}

	/**
	 * searchString is read only when search is true, so callers may pass null for a full load. In
	 * search mode the caption or the non-null title is lowercased and matched as a substring; for
	 * example, "ab" matches the caption "TAB". An empty term matches every row. Search results are
	 * built without the first-item focus flag.
	 */
	private void loadEntries(final boolean search, final String searchString) {

		entries.clear();
		final int size = menuModel.getEntryCount();
		ListItemData itemData;

		for (int i = 0; i < size; i++) {
			if (search
					&& (menuModel.getCaption(i).toLowerCase()
							.contains(searchString) || (menuModel.getTitleAt(i) != null && menuModel
							.getTitleAt(i).toLowerCase()
							.contains(searchString)))) {
				entries.add(new ListItemData(i, menuModel.getCaption(i),
						menuModel.getTitleAt(i), menuModel.getNote(i),
						menuModel.getHint(i), menuModel.getRawValue(i),
						(Bitmap) menuModel.getPreview(i),
						menuModel.getHeaderColor(), (byte) 0,
						menuModel.getNameAt(i)));
			} else if (!search) {
				itemData = new ListItemData(i, menuModel.getCaption(i),
						menuModel.getTitleAt(i), menuModel.getNote(i),
						menuModel.getHint(i), menuModel.getRawValue(i),
						(Bitmap) menuModel.getPreview(i),
						menuModel.getHeaderColor(), (byte) 0,
						i == 0 && isFirstItemFocusable, menuModel.getNameAt(i));

				entries.add(itemData);
			}
		}
	}

	/**
	 * Appends one row per footer quick-launch item to the given list, using the label for both
	 * text fields and the item index as id. It returns the model's text for use as the dialog
	 * title.
	 */
	private String fillFooterEntries(final ArrayList<ListItemData> entries) {

		// Fill footer menu items
		final String title = menuModel.getText();
		for (int i = 0; i < menuModel.getFooterItemCount(); i++) {
			final ListItemData itemData = new ListItemData(i,
					menuModel.getLabelAt(i), menuModel.getLabelAt(i), null,
					null, menuModel.getValueAt(i),
					(Bitmap) menuModel.getDetailAt(i),
					menuModel.getTextColor(), (byte) 0, i == 0
							&& isFirstItemFocusable, menuModel.getPrefix(i));
			entries.add(itemData);
		}

		return title;
	}

	/**
	 * The header counterpart of fillFooterEntries: placeholders, header values and suffixes per
	 * limit slot, with the model summary as the title.
	 */
	private String fillHeaderEntries(final ArrayList<ListItemData> entries) {

		// Fill header menu items
		final String title = menuModel.getSummary();
		for (int i = 0; i < menuModel.getLimitCount(); i++) {
			final ListItemData itemData = new ListItemData(i,
					menuModel.getPlaceholder(i), menuModel.getPlaceholder(i),
					null, null, menuModel.getHeaderValueAt(i),
					(Bitmap) menuModel.getAttribute(i),
					menuModel.getTextColor(), (byte) 0, i == 0
							&& isFirstItemFocusable, menuModel.getSuffix(i));
			entries.add(itemData);
		}

		return title;
	}

	private void showItemsDialog(final ArrayList<ListItemData> entries,
								 final String title, final Bitmap headerIcon, final boolean isFooter) {


		// A single choice skips the picker and goes straight to the host with code 100, the same
		// code a picker selection sends. An empty list still opens the dialog.
		if (entries.size() == 1) {
			sendToHost(100,
					new ObjectHolder(entries.get(0).getTag()));
		} else {
			popupDialog = new ItemPickerDialog(title, menuModel.getStyle(),
					entries, this, headerIcon, menuModel.getTitleBrush(),
					menuModel.getListBrush(), true,
					menuModel.isEnabled2(), menuModel.getFont());
			popupDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Footer pickers sit at the bottom centre, offset by half the screen height. Header
			// pickers sit at the top right.
			if (isFooter) {
				popupDialog.showWithDimAndPosition(0.0f, Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL,
						ZenlaroClientProxy.getInstance().getScreenSize().getHeight() / 2);
			} else {
				popupDialog.showWithDim(0.0f, Gravity.TOP | Gravity.RIGHT);
			}
		}

	}

	/**
	 * The term is lowercased and trimmed to match loadEntries' lowercase comparison. Only the
	 * adapter that handleData created for the model's dirty flag is refreshed. For
	 * quick-launch-ready models only entries changes.
	 */
	private void filterEntries(final String searchTerm) {
		loadEntries(true, searchTerm.toLowerCase().trim());
		if (menuModel.isDirty()) {
			listAdapterView.clearItems();
			listAdapterView.setItems(columnCount, entries);
			listAdapterView.invalidate();
		} else {
			if (!menuModel.isQuickLaunchReady()) {
				gridAdapterView.clearItems();
				gridAdapterView.setItems(entries);
				gridAdapterView.invalidate();
			}
		}
	}

	@Override
	protected void handleData(final EventInfo data) {

		navigateToError();

		// The event must be a Model; any other EventInfo fails this cast.
		menuModel = (Model) data;
		final Canvas2 style = data.getStyle();
		final ValueSource font = data.getFont();

		Bitmap switchViewImage = null;
		Bitmap switchViewImagePressed = null;
		Bitmap quickLaunchImg = null;

		// Must run before updateColumnCount, because the icon width feeds into the column width.
		quickLaunchCount = BitmapUtils.readResourceSize(getContext(),
				R.drawable.i48).getWidth();
		updateColumnCount();

		showSeparators = showSeparators && menuModel.isActive();

		// HEADER
		headerBar = ViewStyleHelper.buildHeaderBar(view, menuModel,
				R.id.MainMenuCategoryTitleBar, dataSource, null);

		// HEADER - SWITCH VIEW
		if (menuModel.isLoaded()) {
			// The icon pair follows the same dirty flag that later picks the grid container or the
			// icon-text list.
			if (menuModel.isDirty()) {
				switchViewImage = (Bitmap) font.getGridModeSwitchIcon(false);
				switchViewImagePressed = (Bitmap) font.getGridModeSwitchIcon(true);

			} else {
				switchViewImage = (Bitmap) font.getListModeSwitchIcon(false);
				switchViewImagePressed = (Bitmap) font.getListModeSwitchIcon(true);
			}

			headerBar.setSwitchViewIcons(switchViewImage, switchViewImagePressed);
			headerBar.setSwitchViewButtonEnabled(true);
		}

		// Set even when the model is not loaded, in which case the button is never enabled here.
		headerBar.setSwitchViewButtonListener(this);

		// HEADER - QUICKLAUNCH
		final int headerMenuItemCount = menuModel.getLimitCount();

		if (headerMenuItemCount > 0) {
			new StringBuilder().append("QuicklaunchHeader has ")
					.append(menuModel.getLimitCount()).append(" items.");

			headerBar.setQuickLaunchButtonEnabled(true);
			// HEADER - QUICKLAUNCH - IMAGE
			quickLaunchImg = (Bitmap) menuModel.getRoot();

			headerBar.setQuickLaunchButtonIcons(quickLaunchImg, quickLaunchImg);

			headerBar.setQuickLaunchButtonListener(this);

			// With several header items, the button is described by the generic quick-launch voice
			// command. The "quicklaunch-top" variant is used when footer items also exist, so the
			// two buttons can be told apart. A single item is described by its own suffix and
			// optional flag.
			if (AccessibilityHelper.isAccessibilityEnabled()) {
				final IconButton headerQLButton = headerBar
						.getQuickLaunchButton();
				if (headerMenuItemCount > 1) {
					AccessibilityHelper
							.setDescription(
									headerQLButton,
									menuModel.getFooterItemCount() == 0 ? ZenlaroClientProxy
											.getInstance().getTextProvider()
											.getVoiceCommand("quicklaunch")
											: ZenlaroClientProxy.getInstance()
													.getTextProvider()
													.getVoiceCommand(
															"quicklaunch-top"),
									false, false);
				} else {
					AccessibilityHelper
							.setDescription(headerQLButton, true,
									menuModel.getSuffix(0),
									menuModel.isOptional(0));
				}
			}
		} else {
			headerBar.setQuickLaunchButtonEnabled(false);
		}

		// REMAINING VIEW
		mainLayout = findView(R.id.MainMenuCategoryScreen, LinearLayout.class);
		mainLayout.setContentDescription("MainLayout");
		// Tags the root layout under the question-view key so code that looks up this tag can find
		// it.
		mainLayout.setTag(R.id.tag_question_view, true);

		// BACKGROUND IMAGE PART
		final ImageView backgroundImage = findView(
				R.id.MainMenuCategoryScreenBackgroundImage, ImageView.class);
		final Bitmap bg = (Bitmap) menuModel.getOwner();
		backgroundImage.setImageBitmap(bg);

		// CONTENT PART
		contentLayout = findView(R.id.MainMenuCategoryScreenMainContent,
				LinearLayout.class);
		contentLayout.setContentDescription("MainContentLayout");

		// SEARCH VIEW
		if (menuModel.getEntryCount() > 0 && showSeparators
				&& !menuModel.isQuickLaunchReady()) {
			final boolean successful = isSuccessful(menuModel);
			sideBarView = new SearchBarView(getContext(), true, successful,
					menuModel.getFooterColor(), style, font, this, null);
			// Index 0 places the search bar above every other content view.
			contentLayout.addView(sideBarView, 0);
			// The layout's dummy view replaces the one made in the constructor and takes focus, so
			// the search field is not focused at start.
			dummyLayout = findView(R.id.DummyLinearLayout, LinearLayout.class);
			dummyLayout.requestFocus();

			// Invisible FallbackView
			fallbackLayout = new LinearLayout(getContext());
			final int lineWidth = UiDimens.minLineWidth;
			fallbackLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, lineWidth));
			fallbackLayout.setBackgroundColor(style.getBackgroundColor());
			contentLayout.addView(fallbackLayout);
		}

		// LIST VIEW
		loadEntries(false, null);

		// Quick-launch-ready models use the table only, so the view switch is removed. The search
		// row, then the header row, then the table are added in that order to stack them top to
		// bottom.
		if (menuModel.isQuickLaunchReady()) {
			headerBar.setSwitchViewButtonEnabled(false);
			headerBar.removeSwitchViewButton();

			searchView = new MainTableView(getContext(), menuModel,
					new FilteredRows(menuModel), viewDimensions.getWidth(),
					callback, dummyLayout, this);
			final int padding = UiDimens.lineInset;
			searchView.setPadding(padding, 0, padding, padding);

			final TableRow searchBarRow = searchView.getSearchTableRow();
			contentLayout.addView(searchBarRow);

			final TableRow headerRow = searchView.getHeaderTableRow();
			contentLayout.addView(headerRow);

			contentLayout.addView(searchView);

		} else {
			if (menuModel.isDirty()) {

				// Dirty models show the column grid, laid out with the columnCount computed above.
				listAdapterView = new GridViewContainer(getContext(), style,
						font, menuModel.getColorScheme(),
						menuModel.getBorderColor(), this, true);
				listAdapterView.setMarginAndPadding(menuModel);

				listAdapterView.setItems(columnCount, entries);
				ViewStyleHelper.setScrollBarStyle(listAdapterView,
						menuModel.isEnabled2(), menuModel.getStyle().getScrollbarColor());
				contentLayout.addView(listAdapterView);

			} else {
				gridAdapterView = new IconTextListView(getContext(), style,
						menuModel.getHeaderColor(), menuModel.getHighlight(),
						menuModel.getBorderStyle(), this,
						R.layout.listview_icon_text_item_movcat);
				gridAdapterView.setMarginAndPadding(menuModel);

				gridAdapterView.setItems(entries);
				ViewStyleHelper.setScrollBarStyle(gridAdapterView,
						menuModel.isEnabled2(), menuModel.getStyle().getScrollbarColor());
				contentLayout.addView(gridAdapterView);
			}
		}
		// QuickLaunchFooter
		if (menuModel.isPinned()) {

			final int menuItemCount = menuModel.getSlot();
			final ArrayList<MainMenuItem> menuItems = new ArrayList<>();
			final View oldFooter = findView(R.id.MainMenuCategoryScreenToolBar,
					View.class);
			mainLayout.removeView(oldFooter);

			final int quickLaunchItems = menuModel.getFooterItemCount();
			if (quickLaunchItems > 0) {
				new StringBuilder().append("QuicklaunchFooter has ")
						.append(quickLaunchItems).append(" items.");
				final MainMenuItem item = new MainMenuItem(
						-99, menuModel.getText(),
						(Bitmap) menuModel.getSelection(),
						(Bitmap) menuModel.getSelection(), null);
				menuItems.add(item);
			}

			// Each slot's action id comes from getWidth. Ids 200, 203 and 202 get the sync-data,
			// close-app and settings voice commands; every other id gets info.
			for (int android = 0; android < menuItemCount; android++) {
				final int value = menuModel.getWidth(android);

				String voiceCommand = null;
				switch (value) {
				case 200:
					voiceCommand = ZenlaroClientProxy.getInstance()
							.getTextProvider().getVoiceCommand("sync-data");
					break;
				case 203:
					voiceCommand = ZenlaroClientProxy.getInstance()
							.getTextProvider().getVoiceCommand("close-app");
					break;
				case 202:
					voiceCommand = ZenlaroClientProxy.getInstance()
							.getTextProvider().getVoiceCommand("settings");
					break;
				default:
					voiceCommand = ZenlaroClientProxy.getInstance()
							.getTextProvider().getVoiceCommand("info");
					break;
				}

				final MainMenuItem indicatorItem = new MainMenuItem(menuModel
						.getWidth(android), menuModel.getSubtitle(android),
						(Bitmap) menuModel.resolve(android, false),
						(Bitmap) menuModel.resolve(android, true), voiceCommand);
				menuItems.add(indicatorItem);
			}
			toolBar = new MainMenuToolBar(getContext(), menuItems);
			toolBar.setMainMenuToolBarListener(this);
			// The toolbar is shown only when the model is read-only; otherwise it is laid out as
			// GONE.
			toolBar.setVisibility(menuModel.isReadOnly() ? View.VISIBLE
					: View.GONE);
			ViewStyleHelper.applyBackground(style.getToolBarColorPair(), toolBar);

			// The separator is added before the toolbar so it lies directly above it, which is the
			// row applySeparatorStyle samples.
			addSeparator(mainLayout);
			mainLayout.addView(toolBar);

		} else {
			// FOOTER
			footerBar = findView(R.id.MainMenuCategoryScreenToolBar,
					FooterBar.class);
			ViewStyleHelper.setupFooterBar(footerBar, menuModel);

			footerBar.setNavigationListener(this);

			// Three or more columns enable the category jump; hasJumpAction gates
			// goNext.
			if (menuModel.getColumnCount() >= 3) {
				hasJumpAction = true;
				final Bitmap okImg = (Bitmap) font.getOkIcon(false);
				final Bitmap okImgPressed = (Bitmap) font.getOkIcon(true);
				footerBar.setOkButton(menuModel
						.getHint(), okImg, okImgPressed);
					}
				else{
					hasJumpAction = false;
				}

		/* Cancel Button */
		final Bitmap cancelImg = (Bitmap) font.getCancelIcon(false);
		final Bitmap cancelPressedImg = (Bitmap) font.getCancelIcon(true);

		footerBar.setBackButton(menuModel.getLabel(), cancelImg,
				cancelPressedImg);

		// FOOTER - QUICKLAUNCH BUTTON
		final int footerMenuItemCount = menuModel.getFooterItemCount();

		// Mirrors the header quick-launch setup. The "quicklaunch-bottom" description is used when
		// the header also has items.
		if (footerMenuItemCount > 0) {
			new StringBuilder().append("QuicklaunchFooter has ")
					.append(menuModel.getFooterItemCount()).append(" items.");

			quickLaunchImg = (Bitmap) menuModel.getSelection();

			footerBar.setQuickLaunchIcons(quickLaunchImg, quickLaunchImg);
			footerBar.setQuickLaunchButtonListener(this);

			if (AccessibilityHelper.isAccessibilityEnabled()) {
				final IconButton footerQLButton = footerBar
						.getQuickLaunchButton();
				if (footerMenuItemCount > 1) {
					AccessibilityHelper
							.setDescription(
									footerQLButton,
									menuModel.getLimitCount() == 0 ? ZenlaroClientProxy
											.getInstance().getTextProvider()
											.getVoiceCommand("quicklaunch")
											: ZenlaroClientProxy.getInstance()
													.getTextProvider()
													.getVoiceCommand(
															"quicklaunch-bottom"),
									false, false);
				} else {
					AccessibilityHelper.setDescription(footerQLButton, true,
							menuModel.getPrefix(0),
							menuModel.isHiddenAt(0));
				}
			}
		} else {
			footerBar.setQuickLaunchButtonEnabled(false);
		}
		}
		// With a soft keyboard, the placeholder views give up focus so the first row, built with
		// its focus flag, can take it, and the grid is asked for initial focus. Otherwise the
		// placeholder keeps focus.
		if (isFirstItemFocusable) {
			if (dummyLayout != null) {
				dummyLayout.setFocusable(false);
			} else if (fallbackLayout != null) {
				fallbackLayout.setFocusable(false);
			}

			if (menuModel.isDirty() && listAdapterView != null) {
				listAdapterView.requestInitialFocus();
			}
		} else {
			if (dummyLayout != null) {
				dummyLayout.setFocusable(true);
			} else if (fallbackLayout != null) {
				fallbackLayout.setFocusable(true);
			}
		}
	}

	/**
	 * Stores the new size, then reloads the table for the new width or recomputes the grid's
	 * columns and rebuilds it from entries. The icon-text list is left as is. handleData must have
	 * set menuModel first.
	 */
	@Override
	public void bindData(final Size2 size) {

		new StringBuilder().append("onViewDimensionChanged(): ").append(size.getWidth())
				.append(", ").append(size.getHeight());
		viewDimensions = size;
		if (menuModel.isQuickLaunchReady() && searchView != null) {
			searchView.reloadForGroup(size.getWidth());

		} else {
			if (menuModel.isDirty() && !menuModel.isQuickLaunchReady()) {
				if (listAdapterView != null) {
					updateColumnCount();
					listAdapterView.clearItems();
					listAdapterView.setItems(columnCount, entries);
					listAdapterView.invalidate();
				}
			}
		}
	}

	@Override
	public void setLoading(final boolean loading) {
		headerBar.setSideBarButtonVisibility(loading);
	}

	@Override
	public boolean hasChanges() {
		return true;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
	}

	/**
	 * Picker selections reach the host with code 100, the same code used for list clicks.
	 */
	@Override
	public void onItemSelected(final Object itemData) {
		sendToHost(100, new ObjectHolder(itemData));
	}

	@Override
	public void onSearchQuery(final View caller, final String searchTerm) {
		filterEntries(searchTerm);
	}

	@Override
	public void onListItemClick(final int position, final Object object) {
		// Hides any keyboard the search bar may have opened before the host handles the click.
		KeyboardHelper.hideCurrentKeyboard();
		sendToHost(100, new ObjectHolder(object));
	}

	@Override
	public void onMenuItemSelected(final int actionType) {

		// Called before either branch, so input is prepared for the picker as well as for the sent
		// code.
		prepareInput();

		// -99 is the footer quick launch entry
		if (actionType == -99) {
			final ArrayList<ListItemData> entries = new ArrayList<>();
			final String title = fillFooterEntries(entries);
			showItemsDialog(entries, title, (Bitmap) menuModel.getSelection(),
					true);
		} else {
			sendCode(actionType);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back is always consumed. goBack does nothing for pinned models, so there it is simply
		// swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}

		// In editing mode each key maps to a symbol and goes to the host with code 243 as a
		// hotkey. Keys with no symbol stay unconsumed so the system can handle them.
		if (menuModel.isEditing()) {
			final String symbol = KeyCharUtils.charFor(keyCode,
					event.getUnicodeChar());
			if (StringUtil.isBlank(symbol)) {
				return false;
			}
			final HotkeyEventData specialData = new HotkeyEventData(symbol, null);
			sendToHost(243,
					new ObjectHolder(specialData));
			return true;
		}

		return false;
	}

	@Override
	public void cancelTasks() {
		// Dismissal is posted to mainLayout's UI queue, so the dialog closes on the UI thread
		// after the current work finishes. mainLayout must already be set.
		mainLayout.post(new Runnable() {
			@Override
			public void run() {
				if (popupDialog != null && popupDialog.isShowing()) {
					popupDialog.dismiss();
				}
			}
		});
		// The search bar exists only when handleData added it.
		if (sideBarView != null)
			sideBarView.closeScanner();
	}

	@Override
	public void handleEvent(ChangeTracker changeTracker, ResultCallback2 callback) {
	}


	@Override
	public void onClick(final View view) {

		// Views tagged "HEADER" or "FOOTER" pick which quick-launch list fills the picker. Any
		// other tag leaves the list empty and the title blank.
		ArrayList<ListItemData> entries = new ArrayList<>();
		String title = "";
		Bitmap headerIcon = null;

		// Check for action
		if (view.getTag().equals("HEADER")) {
			title = fillHeaderEntries(entries);
			headerIcon = (Bitmap) menuModel.getRoot();
		} else if (view.getTag().equals("FOOTER")) {
			title = fillFooterEntries(entries);
			headerIcon = (Bitmap) menuModel.getSelection();
		}

		showItemsDialog(entries, title, headerIcon, view.getTag().equals("FOOTER"));
	}

	@Override
	public void goNext() {
		if (hasJumpAction) {
			final int columns = menuModel.getColumnCount();
			final ArrayList<ListItemData> entries = new ArrayList<>();
			ListItemData itemData;

			// Columns are listed last to first; for example, 4 columns give ids 3, 2, 1, 0. The
			// focus flag goes to the last column because it becomes the first row.
			for (int column = columns-1; column >= 0 ; column--) {
				itemData = new ListItemData(column, menuModel.getAlias(column),
						menuModel.getAlias(column), null,
						null, menuModel.getAdapter(column),
						(Bitmap) menuModel.getProperty(column), new Color2((byte) 0,
						(byte) 1, 0xFF000000),
						(byte) 0, column == columns-1 && isFirstItemFocusable, menuModel.getTooltip(column));
				entries.add(itemData);
			}

			String title = ZenlaroClientProxy.getInstance().getLocalizer().strip("category-jump");
			// Built directly rather than through showItemsDialog, so even a single column would
			// open the picker.
			popupDialog = new ItemPickerDialog(title, menuModel.getStyle(),
					entries, this, null, menuModel.getTitleBrush(),
					menuModel.getListBrush(), false, menuModel
					.isEnabled2(), menuModel.getFont());
			popupDialog.showWithDim(0.4f, Gravity.BOTTOM | Gravity.RIGHT);

		}
	}

	@Override
	public void goBack() {
		 // Pinned models ignore back. Otherwise input is prepared and the host receives code 241
		 // with no payload.
		 if (!menuModel.isPinned()) {
			 prepareInput();
			 sendToHost(241, null);
		 }
	}

	@Override
	public void onSwitchViewClicked() {
		// The screen does not switch its own layout. It tells the host with code 244, and the host
		// is expected to supply a new model.
		prepareInput();
		sendToHost(244, new ObjectHolder(
				new ClickData()));
	}

}
