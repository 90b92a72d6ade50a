/*
 * Maps the numeric type returned by getRowHeight to a concrete ScreenView subclass and keeps the
 * last created view in currentScreen. Several values share one class (2 and 14, 7 and 13, 9 and
 * 16, 10 and 33, 22 to 25, 36 and 37, 45 and 46), and values not listed fall back to
 * FallbackScreenView. As an Observer of a keyboard flag, update forwards keyboard visibility to
 * currentScreen so it can collapse or restore its footer. createScreen must run first, because
 * update only acts on the screen stored there.
 */
package app.screen2;

import android.view.View;

import app.form4.FormViewOptions;

import app.tablescreen.BarcodeCaptureView;
import app.tablescreen.BarcodeScreenView;
import app.tablescreen.CalendarScreenView;
import app.tablescreen.ChartScreenView;
import app.tablescreen.CordovaScreenView;
import app.tablescreen.FullTextScreenView;
import app.tablescreen.ImageCaptureView;
import app.tablescreen.ImageMenuScreenView;
import app.tablescreen.ImageScreenView;
import app.tablescreen.LinkItemMenuScreenView;
import app.tablescreen.ListTileMenuScreenView;
import app.tablescreen.LocationCaptureView;
import app.tablescreen.MenuScreenView;
import app.tablescreen.MenuScreenView2;
import app.tablescreen.MessageScreenView;
import app.tablescreen.MultiSelectScreenView;
import app.tablescreen.MultiTextScreenView;
import app.tablescreen.PdfScreenView;
import app.tablescreen.SignatureScreenView;
import app.tablescreen.SingleSelectScreenView;
import app.tablescreen.TableScreenView;
import app.tablescreen.TableScreenView2;
import app.tablescreen.TileScreenView;
import app.tablescreen.VideoDocumentView;
import app.tablescreen.WebLinkView;

import app.core2.ZenlaroClientProxy;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.radio.BaseScreenView;
import app.ui.helpers.Size2;
import app.ui5.FocusGroupListener;
import app.ui5.ObservableFlag;
import screen.QuestionScreen;
import screen.ScreenHandler;

import java.util.Observable;
import java.util.Observer;

/**
 * Creates the screen views for the screen types.
 */
public class ScreenFactory implements Observer {
	/**
	 * Last view built by createScreen. It is null until the first call and is read by update.
	 * Cases that return early leave the previous value in place.
	 */
	ScreenView currentScreen;

	public ScreenView createScreen(final View rootView, final FormViewOptions screenData, final boolean isChildLayout, ErrorLog viewFactory,
								   final EventOptions actionFlags, ScreenHandler screenHandlerCallback, BaseScreenView listener,
								   final Size2 screenState, final QuestionScreen screen, final FocusGroupListener focusGroupListener) {
		// Example: a value of 14 builds the same SingleSelectScreenView as 2, while a value not
		// listed, such as 40, reaches the default branch.
		switch (screenData.getRowHeight()) {
			case 0:
				// The anonymous subclass runs the normal applyUpdates first and then, if a focus
				// listener was given, reports the screen data to it. Only types 0, 1, 2/14, 4, 5,
				// 6, 18 and 38 get this wrapper; the focus listener is not handed to any other
				// type.
				currentScreen = new MessageScreenView(rootView, screenData, isChildLayout, screenHandlerCallback, listener, viewFactory) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 1:
				currentScreen = new ImageScreenView(rootView, screenData, isChildLayout, screenHandlerCallback, listener, viewFactory, screenState) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 2:
			case 14:
				// actionFlags is dereferenced here and in every other case that passes
				// isExclusive, so it must not be null for those types.
				currentScreen = new SingleSelectScreenView(rootView, screenData, isChildLayout, screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive()) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 3:
				currentScreen = new FullTextScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory);
				break;
			case 4:
				currentScreen = new MultiSelectScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive()) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 5:
				currentScreen = new MultiTextScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(), screenState) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 6:
				currentScreen = new MenuScreenView2(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(), screenState) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 18:
				currentScreen = new MenuScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(), screenState) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
			case 7:
			case 13:
				currentScreen = new ImageMenuScreenView(rootView, screenData, isChildLayout, screenHandlerCallback,
						listener, viewFactory, screenState);
				break;
			case 8:
				currentScreen = new CalendarScreenView(rootView, screenData, isChildLayout, screenHandlerCallback,
						listener, viewFactory, screenState);
				break;
			case 9:
			case 16:
				currentScreen = new TableScreenView2(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(),
						screenState
				);
				break;

			case 10:
			case 33:
				currentScreen = new ImageCaptureView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screenState);
				break;
			case 11:
				currentScreen = new SignatureScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screenState);
				break;
			case 12:
				currentScreen = new WebLinkView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory);
				break;

			case 17:
				currentScreen = new ListTileMenuScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(),
						screenState
				);
				break;
			case 19:
				currentScreen = new LinkItemMenuScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(),
						screenState
				);
				break;
			case 20:
				currentScreen = new LocationCaptureView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory);
				break;
			case 21:
				currentScreen = new BarcodeCaptureView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory);
				break;

			case 22:
			case 23:
			case 24:
			case 25:
				currentScreen = new BarcodeScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screenState);
				break;
			case 30:
				// The PDF license flag is read from the proxy singleton once, at creation time,
				// and handed to the view.
				boolean isLicensed = ZenlaroClientProxy.getInstance().getPdfLicensed();
				currentScreen = new PdfScreenView(rootView, screenData,
						isChildLayout, screenHandlerCallback, listener,
						isLicensed, viewFactory);
				break;
			case 31:
				currentScreen = new VideoDocumentView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screenState);
				break;
			case 32:
			case 34:
				// Types 32 and 34 return without assigning currentScreen. update therefore keeps
				// notifying whatever screen was built before, and this view gets no keyboard
				// callbacks from here.
				return new CordovaScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screen);
			case 36:
			case 37:
				currentScreen = new TableScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, actionFlags.isExclusive(),
						screenState
				);
				break;
			case 38:
				currentScreen = new ChartScreenView(rootView, screenData, isChildLayout,
						screenHandlerCallback, listener, viewFactory, screenState
				) {
					@Override public void applyUpdates() {
						super.applyUpdates();
						if (focusGroupListener != null) {
							focusGroupListener.onItemsReady(screenData);
						}
					}
				};
				break;
            case 45:
            case 46:
            currentScreen = new TileScreenView(rootView, screenData, isChildLayout,
                  screenHandlerCallback, listener, viewFactory, screenState);
            break;
			default:
				// Any value not listed above gets the fallback view, including 15, which only
				// ExtendedScreenFactory maps.
				currentScreen = new FallbackScreenView(rootView, screenData,
						isChildLayout, screenHandlerCallback, listener, viewFactory);
		}
		return currentScreen;
	}

	/**
	 * Called when the observed flag changes. The observable must be an ObservableFlag or the cast
	 * throws ClassCastException. Its enabled state is taken as keyboard visibility: true collapses
	 * currentScreen's footer and false restores it. Nothing happens before a screen has been
	 * created.
	 */
	@Override public void update(Observable observable, Object data) {
		final boolean keyboardVisible = ((ObservableFlag) observable).getEnabled();
		if (currentScreen != null) {
			currentScreen.updateLayoutForKeyboard(keyboardVisible);
		}
	}
}
