/*
 * Shows a list of settings rows from a Row model and turns taps on them into events sent to the
 * host with code 244. handleData stores the model and calls reloadContent, which rebuilds one view
 * per row: a FieldRow for most cell types and a progress view for cell type 9. A row tap toggles a
 * BooleanOption at once or opens a dialog chosen by the option's type. A pick in the
 * SelectionDialog comes back through onListItemClick, with the row position as the extra.
 * refreshOption and refreshOptions update the existing views in place, so they rely on
 * reloadContent having built itemViews first.
 */
package screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.bluetooth.callback.NotificationCallback;
import app.core.SplashScreenPrefs;
import app.core2.ZenlaroClientProxy;
import app.dialog.SelectionDialog;
import app.dialog2.BaseDialog;
import app.dialog2.FieldRow;
import app.dialog2.ItemContainer;
import app.dialog2.ItemPickDialog;
import app.dialog2.ItemSelectListener;
import app.dialog2.MultiFieldDialog;
import app.dialog2.SingleInputDialog;
import app.dialog2.TextInputDialog;
import app.events2.ChangeTracker;
import app.events2.FocusListener;
import app.events2.IndexedValue;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ObjectHolder;
import app.events3.ResultCallback2;
import app.layout.Row;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.navigation.NavigationListener;
import options.AccountOption;
import options.ActionItem;
import options.BooleanOption;
import options.ChoiceOption;
import options.DetailOption;
import options.EditableOption;
import options.Option;
import push.PushManager;
import app.sidebar.SidebarListener;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui4.ButtonView;
import app.ui7.ViewFactory;
import event.EventInfo;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.ArrayList;

public class OptionScreen extends BaseScreen implements NavigationListener, ItemSelectListener, ItemClickListener, NotificationCallback {

	/**
	 * Style and font of the current row, taken in reloadContent and read when each FieldRow is
	 * bound and when the footer back icons are set.
	 */
	private Canvas2 canvas;
	private ValueSource valueSource;

	private LinearLayout mainContent;

	private HeaderBar headerBar;
	private FooterBar footerBar;

	private ItemContainer optionList;
	/**
	 * Holds the views in row order; each row adds exactly one view, so the list index equals the
	 * row index used by refreshOption.
	 */
	private ArrayList<View> itemViews=new ArrayList<>();
	/**
	 * Only the choice dialog is kept here; dialogs opened through showDialog are not tracked, so
	 * goBack and the cancel in onListItemClick see only this one.
	 */
	private SelectionDialog dialog;
	private Row row;


	public OptionScreen(EventOptions events, ErrorLog errorLog, SidebarListener sidebarListener) {
		super(R.layout.option_screen, events, errorLog, sidebarListener);
	}

	/**
	 * Builds a FieldRow bound to the row at index; the click handler reads the id that
	 * reloadContent gives the view, so that id must be set before a tap can arrive.
	 */
	private View createOptionView(Option handler, int index) {
		FieldRow item = new FieldRow(getContext());

		item.bind(index,row,handler,valueSource,canvas,row.getStatus());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view id is the row index, set in reloadContent. A null extra marks
				// this as a row tap rather than a choice pick.
				int id = v.getId();
				onListItemClick(id, null);
			}
		});
		return item;
	}

	/**
	 * The dialog is shown at the width given by the client's bounded screen size.
	 */
	private void showDialog(BaseDialog inputDialog){
		inputDialog.showWithWidth(ZenlaroClientProxy.getInstance().getBoundedScreenSize());

	}

	@Override
	public void applyUpdates() {
		mainContent.invalidate();
	}


	@Override
	public void setLoading(boolean loading) {
		// The loading flag is passed straight on as the header's side bar button visibility.
		headerBar.setSideBarButtonVisibility(loading);
	}


	/**
	 * Only FocusListener events are acted on, by letting them dispatch back to this screen; the
	 * callback is not used.
	 */
	@Override
	public void handleEvent(ChangeTracker event, ResultCallback2 callback) {
		if (event instanceof FocusListener) {
			((FocusListener) event).dispatch(this);
		}
	}


	@Override
	public void refreshOptions() {

		// The dp scale is set from the row before any row is refreshed, so each view is drawn at
		// the current scale.
		SplashScreenPrefs.setDpScale(row.getScale());
		int size = row.getCount();
		for (int i=0; i < size; i++) {
			refreshOption(i);
		}
	}

	@Override
	public void onItemSelected(final Option optionItem) {
		new StringBuilder().append("onOptionItemChanged: optionItem:").append(optionItem.toString());
		// The event is built and sent on a new thread. ActionItem sends a null value;
		// AccountOption, DetailOption and EditableOption send their account, hint or text. An
		// option of any other type sends a holder with a null event.
		new Thread(() -> {
			IndexedValue evt = null;
			if (optionItem instanceof ActionItem){
				// The action with id 10 also clears the stored push service data and cancels the
				// push alarm before its event is sent.
				if (optionItem.getId()==10){
					PushManager.setPushServiceData(getContext(),0,"",0,0,0);
					PushManager.cancelAlarm(getContext());
				}
				evt = new IndexedValue(optionItem.getId(), null);
			}else if (optionItem instanceof AccountOption){
				evt = new IndexedValue(optionItem.getId(), ((AccountOption) optionItem).getAccount());
			}else if (optionItem instanceof DetailOption){
				evt = new IndexedValue(optionItem.getId(), ((DetailOption) optionItem).getHint());
			}else if (optionItem instanceof EditableOption){
				evt = new IndexedValue(optionItem.getId(), ((EditableOption) optionItem).getText());
			}

			sendToHost(244, new ObjectHolder(evt));
		}).start();
	}

	@Override
	public void onListItemClick(int position, Object extra) {
		new StringBuilder().append("onListViewItemSelected key=").append(position);

		// Any open choice dialog is closed first, both before a new dialog opens and after a pick.
		if (dialog != null) {
			dialog.cancel();
		}

		// A null extra means a tap on the row at position.
		if (extra == null) {
			IndexedValue evt;
			Option optionItem = row.getHandler(position);
			if (optionItem instanceof BooleanOption) {
				BooleanOption cb = (BooleanOption) optionItem;
				// For id 13 the data source is given the opposite of the box's current checked
				// state.
				if (optionItem.getId()==13){
					boolean checked = !cb.isChecked();
					dataSource.setCheckable(checked);
				}
				evt = new IndexedValue(optionItem.getId(), cb.isUnchecked());
				sendToHost(244, new ObjectHolder(evt));
			} else if (optionItem instanceof ChoiceOption) {
				ArrayList<ListItemData> items = new ArrayList<>();
				String title = optionItem.getName();
				ChoiceOption choice = (ChoiceOption) optionItem;
				String[] displayValues = choice.getDisplayValues();
				for (int i = 0; i < displayValues.length; i++) {
					// Each entry keeps the row position as its Integer argument, which the pick
					// branch below reads back from extra to find the option.
					items.add(new ListItemData(i, displayValues[i], null, null, null, Integer.valueOf(position), null, row.getTheme(), (byte) 0,
							choice.isSelected(i), null));
				}

				dialog = new SelectionDialog(title, (byte) 0, items, this, row);
				dialog.show();

			} else if (optionItem instanceof DetailOption) {
				showDialog(new TextInputDialog((DetailOption) optionItem, this, row));
			} else if (optionItem instanceof EditableOption) {
				showDialog(new SingleInputDialog((EditableOption) optionItem, this, row));
			} else if (optionItem instanceof ActionItem) {
				showDialog(new ItemPickDialog((ActionItem) optionItem, this, row));
			} else if (optionItem instanceof AccountOption) {
				showDialog(new MultiFieldDialog((AccountOption) optionItem, this, row));
			}
		} else {

			// Here position is the chosen entry and extra is the row position, so the value is
			// read from the choice at that row.
			if (extra instanceof Integer) {
				Integer optionPosition = (Integer) extra;

				Option optionItem = row.getHandler(optionPosition);
				IndexedValue evt = null;
				if (optionItem instanceof ChoiceOption) {
					ChoiceOption choice = (ChoiceOption) optionItem;

					// For id 29 the chosen value is a percentage: 150 becomes a dp scale of 1.5.
					if (choice.getId()==29){
						Integer val=(Integer) choice.getPossibleValue(position);
						SplashScreenPrefs.setDpScale(val/100.0);
					}
					evt = new IndexedValue(optionItem.getId(), choice.getPossibleValue(position));

					sendToHost(244,new ObjectHolder(evt));

					// When the screen holds a single row with id 18, code 240 follows the choice
					// after 400 ms. This pairs with the automatic open at the end of
					// reloadContent.
					if(row.getCount() == 1 ){

						if (optionItem.getId() == 18) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									sendCode(240);
								}
							}, 400);
						}
					}
				}


			}

		}
	}

	@Override
	protected void handleData(EventInfo data) {
		// navigateToError from the base class runs before the new row replaces the old one.
		super.navigateToError();
		// row must be set before reloadContent, which reads it throughout.
		row = (Row) data;
		reloadContent();
	}


	@Override
	public void refreshHeaderAndFooter() {
		SplashScreenPrefs.setDpScale(row.getScale());
		ViewStyleHelper.buildHeaderBar(view, row, R.id.OptionScreenHeaderBar,dataSource,null);

		// The back label here comes from the localizer key command-back, while reloadContent uses
		// row.getLabel().
		String backButtonText = ZenlaroClientProxy.getInstance().getLocalizer().strip("command-back");
		footerBar.setBackButton(backButtonText,(Bitmap) valueSource.getBackIcon(false),(Bitmap) valueSource.getBackIcon(true));
		ViewStyleHelper.setupFooterBar(footerBar,row);
	}

	@Override
	public void reloadContent() {

		valueSource = row.getFont();
		canvas = row.getStyle();
		//draw header
        headerBar = ViewStyleHelper.buildHeaderBar(view, row, R.id.OptionScreenHeaderBar,dataSource,null);
		itemViews.clear();
		// The main layout and the option container are looked up or created once and reused on
		// later reloads.
		if (mainContent == null) {
			mainContent = findView(R.id.OptionScreenMainContent, LinearLayout.class);
		}
		ViewStyleHelper.applyMarginsToViews(row.getLeftHeader(), mainContent);
		ViewStyleHelper.applyPaddingToViews(row.getRightHeader(), mainContent);

		ViewStyleHelper.applyScrollViewStyle(ViewTreeHelper.findScrollView(mainContent), row);

		if (optionList == null) {
			optionList = new ItemContainer(getContext(),row.isFixed(),row.getStyle());
			mainContent.addView(optionList);
		}
		//clear the container before the items are added again
		optionList.removeAllViews();
		int size = row.getCount();

		for (int i = 0; i < size; i++) {
			// cell type 9 is shown as a progress view
			if (row.getCellType(i)!=9) {
				Option handler = row.getHandler(i);
				View child = createOptionView(handler, i);
				FieldRow item = (FieldRow) child;
				item.setMargin(row.getBorderAt(i));
				item.setPadding(row.getPaddingAt(i));

				// The index becomes the view id that the click listener in createOptionView passes
				// to onListItemClick.
				child.setId(i);
				optionList.addItem(child);
				itemViews.add(child);

			}else{
				LinearLayout child = ViewFactory.createProgressView(getContext(), row, i);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				Border margin= row.getBorderAt(i);
				// The border values are turned into pixels by getSpacingPx and set as margins on
				// the progress view's own layout params.
				params.leftMargin=ViewStyleHelper.getSpacingPx(margin.getLeft());
				params.topMargin=ViewStyleHelper.getSpacingPx(margin.getTop());
				params.rightMargin=ViewStyleHelper.getSpacingPx(margin.getRight());
				params.bottomMargin=ViewStyleHelper.getSpacingPx(margin.getBottom());
				ViewStyleHelper.applyPaddingToViews(row.getPaddingAt(i),child);
				optionList.addItem(child);
				itemViews.add(child);
				// A progress row hides the divider of the row just above it.
				if (i>0) {
					((FieldRow) itemViews.get(i - 1)).hideDivider();
				}

			}
		}
		if (footerBar == null) {
			footerBar = findView(R.id.OptionScreenFooterBar, FooterBar.class);
		}
		footerBar.setNavigationListener(this);
		footerBar.setBackButton(row.getLabel(),(Bitmap) valueSource.getBackIcon(false),(Bitmap) valueSource.getBackIcon(true));
		footerBar.setBackButtonEnabled(true);
		ViewStyleHelper.setupFooterBar(footerBar,row);

		// A screen with one row whose option id is 18 opens that row's dialog at once; a pick
		// there then also sends code 240 (see onListItemClick).
		if (size==1 && row.getHandler(0).getId()==18){
			onListItemClick(0, null);
		}


	}


	@Override
	public void refreshOption(int option) {

		// Nothing is done before the first reloadContent has created the container.
		if (optionList!=null) {
			if (row.getCellType(option)!=9) {
				// trigger the option update for relevant field only
				FieldRow item = (FieldRow) itemViews.get(option);
				Option handler = row.getHandler(option);
				item.updateValue(handler, row, row.getStatus(), option);
			} else {
				ViewFactory.bindProgressView((ButtonView) optionList.getItem(option), row, option);
			}
		}
	}

	@Override
	public void goNext() {

	}

	@Override
	public void beginUpdates() {

	}

	@Override
	public void cancelTasks() {

	}

	@Override
	public void bindData(Size2 size) {

	}

	@Override
	public void goBack() {
		// Code 241 is sent only when no choice dialog is showing; while one is open, back does
		// nothing here.
		if (dialog == null || !dialog.isShowing()) {
			sendToHost(241,null);
		}
	}

	@Override
	public boolean hasChanges() {
		return true;
	}
}
