/*
 * Abstract base of every view the factories return. It is a vertical LinearLayout that takes its
 * context, mode, localizer and inflater from the proxy singleton and keeps the screen data, event
 * handler, root view and listeners for subclasses. It supplies shared builders for the header,
 * trailer label, buttons and search bar, and it looks up the header and footer bars in rootView
 * rather than in itself. On keyboard changes the factory calls updateLayoutForKeyboard, which
 * saves and collapses the footer bar and later restores it. Subclasses implement the abstract
 * lifecycle and state methods.
 */
package app.screen2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.util.StringUtil;

import app.form4.AnswerRecord;
import app.form4.FormView;
import app.form4.FormViewOptions;

import app.bluetooth.callback.ConnectionListener;

import app.ui.header.SwitchViewListener;
import app.ui.action.SignatureCallback;
import app.ui.complex.ComplexTitleBar;
import app.ui.complex.ScreenLayoutView;

import app.events2.ScreenValueChangeData;
import app.events3.ErrorLog;
import app.radio.BaseScreenView;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.text2.TextCodec;
import app.core2.ZenlaroClientProxy;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import screen.Refreshable;
import screen.ScreenHandler;
import search.SearchBarView;
import search.SearchListener;

/**
 * Base class of the screen views.
 */
public abstract class ScreenView extends LinearLayout implements ConnectionListener {
   protected final FormViewOptions screenData;
   protected final TextCodec resources;
   protected int layoutWidth, layoutHeight;
   protected final int screenWidthDp;
   protected final ScreenHandler eventSink;
   protected final Refreshable eventSinkCopy;
   protected final View rootView;
   /**
    * Copy of the constructor's isChildLayout flag. FallbackScreenView and ScrollingScreenView
    * choose their layout and scroll handling from it.
    */
   protected final boolean isDialog;
   /**
    * Mode byte taken from the proxy at construction. ScrollingScreenView treats mode 1 as screens
    * placed directly in the scroll view's content layout.
    */
   protected final byte screenType;
   protected final ValueSource fieldConfig;
   protected final Canvas2 actionConfig;
   protected final boolean compactLayout;

   protected final BaseScreenView listener;
   protected final ErrorLog viewCreator;
   // Factories fuer die Inflation und Erzeugung der View aus einen Layout
   // heraus
   protected final LayoutInflater inflater;
   protected ComplexTitleBar headerButton;

   protected TextView label;

   /**
    * Footer size saved by saveFooterLayout before collapsing and used by restoreFooterLayout. A
    * value of 0 means nothing was recorded.
    */
   private int footerWidth = 0, footerHeight = 0;
   private float footerWeight = 0;
   /**
    * True while the footer is collapsed, so repeated keyboard-visible events do not overwrite the
    * saved size with the collapsed 0 by 0 params.
    */
   private boolean footerCollapsed = false;

   /**
    * Requires the ZenlaroClientProxy instance to be set up, since the context, mode, localizer
    * and inflater all come from it. eventSink and eventSinkCopy hold the same handler.
    */
   public ScreenView(View rootView, FormViewOptions scrData,
                     boolean isChildLayout, ScreenHandler screenHandlerCallback,
                     BaseScreenView viewListener, ErrorLog viewFactory) {
      super(ZenlaroClientProxy.getInstance().getActivityContext());
      final ZenlaroClientProxy proxy = ZenlaroClientProxy.getInstance();
      this.screenData = scrData;

      compactLayout = KeyboardHelper.needsSoftKeyboard(getContext());
      screenWidthDp = KeyboardHelper.getStoredKeyboardState(getContext());
      eventSink = screenHandlerCallback;
      eventSinkCopy = screenHandlerCallback;
      this.rootView = rootView;
      isDialog = isChildLayout;

      screenType = proxy.getMode();
      fieldConfig = scrData.getFont();
      actionConfig = scrData.getStyle();
      resources = proxy.getLocalizer();
      listener = viewListener;
      viewCreator = viewFactory;
      inflater = (LayoutInflater) proxy.getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Width matches the parent and height is 0 with weight 1, so inside a vertical LinearLayout
      // the screen takes the space its siblings leave over.
      setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      setOrientation(VERTICAL);
      setTag(R.id.tag_question_view, true);
      ViewStyleHelper.setPaddingFromSpacing(this, scrData.getHeaderAlign());
   }

   private void saveFooterLayout() {
      // Runs only where needsSoftKeyboard is false. The saved values come from the footer's
      // LinearLayout params when they are set, otherwise from its measured size, and the footer is
      // then shrunk to 0 by 0 params. findFooterBar throws when rootView lacks the footer id, so
      // this path needs that footer present.
      if (!footerCollapsed && !KeyboardHelper.needsSoftKeyboard(getContext())) {
         FooterBar footer = findFooterBar();
         if (footer != null) {
            if (findFooterBar().getLayoutParams() != null) {
               footerWidth =
                     ((LayoutParams) findFooterBar().getLayoutParams()).width;
               footerHeight =
                     ((LayoutParams) findFooterBar().getLayoutParams()).height;
               footerWeight =
                     ((LayoutParams) findFooterBar().getLayoutParams()).weight;
            }
            else {
               footerWidth = findFooterBar().getMeasuredWidth();
               footerHeight = findFooterBar().getMeasuredHeight();
            }
         }
         if (footer != null) {
            findFooterBar().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            footerCollapsed = true;
         }
      }
   }

   private void restoreFooterLayout() {
      footerCollapsed = false;
      // The flag is cleared first so the next keyboard-visible event saves again. Restoring needs
      // both saved dimensions to be nonzero. For example, width MATCH_PARENT (-1) and height
      // WRAP_CONTENT (-2) pass, and they are set back with the saved weight.
      if (!KeyboardHelper.needsSoftKeyboard(getContext()) && footerWidth != 0
            && footerHeight != 0 && findFooterBar() != null) {
         findFooterBar().setLayoutParams(new LinearLayout.LayoutParams(
               footerWidth, footerHeight, footerWeight));
      }
   }

   public void updateHeaderButton() {
      if (headerButton != null) {
         // Pushes the current screenData into the button made by addHeaderButton; does nothing if
         // none was added.
         headerButton.applyState(screenData);
      }
   }

   /**
    * The button is created and added even with a blank title, only hidden, so updateHeaderButton can still
    * update it.
    */
   protected void addHeaderButton(FormView scrData, ViewGroup parent) {
      headerButton = new ComplexTitleBar(getContext(), screenData);
      parent.addView(headerButton);
      if (StringUtil.isBlank(scrData.getTitle())) {
         headerButton.setVisibility(View.GONE);
      }
   }

   protected void addTextLabel(String text, ViewGroup parent) {
      // createLabel assigns label and applies the trailer text first. Margins are set only after
      // addView, because the parent supplies the label's layout params there.
      label = createLabel(text);
      parent.addView(label);
      ViewStyleHelper.setMarginsFromSpacing(label.getLayoutParams(),
            screenData.getFooterAlign(), getContext());
      ViewStyleHelper.setPaddingFromSpacing(label, screenData.getBodyAlign());
   }

   /**
    * Called by ScreenFactory.update with the keyboard flag: true collapses the footer and false
    * restores it.
    */
   protected void updateLayoutForKeyboard(boolean keyboardVisible) {
      if (keyboardVisible) {
         saveFooterLayout();
      }
      else {
         restoreFooterLayout();
      }
   }

   protected void notifyDone() {
      if (listener != null) {
         listener.clearComponentFocus();
      }
   }

   /**
    * Wraps an action code and an answer into a change event that carries screenData.getGap().
    */
   protected ScreenValueChangeData createEvent(byte action, AnswerRecord data) {
      return new ScreenValueChangeData(screenData.getGap(), action, data);
   }

   public void applyTrailerLabel() {
      // Does nothing until a label exists. The label shows the trailer text with the header layout
      // and priority styling. It gets a background colour only when isOptional is true, and it is
      // hidden whenever StringUtil.isBlank reports the text blank.
      String headerText = screenData.getTrailer();
      if (label != null) {
         label.setText(headerText);
         ViewStyleHelper.applyTextViewStyleWithGravity(label,
               screenData.getHeaderLayout(), screenData.getPriority());
         if (screenData.isOptional()) {
            label.setBackgroundColor(screenData.getPageSize());
         }
         if (StringUtil.isBlank(headerText)) {
            label.setVisibility(View.GONE);
         } else {
            label.setVisibility(View.VISIBLE);
         }
      }
   }

   public void applyBackgroundShape() {
      ViewStyleHelper.setBackgroundShape(this, screenData.isMultiSelect(),
            screenData.getLabelBytes(), screenData.getMinChoices(),
            UiDimens.cornerRadiusSmall);
   }

   protected HeaderBar setupHeader(FormView scrData) {
      HeaderBar header =
            findViewByIdChecked(R.id.SynevelScreenHeaderBar, HeaderBar.class);
      // getValue must hold a Bitmap for the type icon; any other non-null object fails the cast.
      header.setScreenTypeIconBitmap((Bitmap) scrData.getValue());
      header.setScreenTitle(scrData.getTitle());
      return header;
   }

   protected FooterBar findFooterBar() {
      return findViewByIdChecked(R.id.SynevelScreenFooterBar, FooterBar.class);
   }

   /**
    * Searches rootView, not this view, so it finds bars placed outside the screen. It never
    * returns null: a missing id, or a view that is not an instance of clazz (subclasses count),
    * raises RuntimeException.
    */
   protected <T extends View> T findViewByIdChecked(int id, Class<T> clazz) {
      View result = rootView.findViewById(id);
      if (result == null) {
         throw new RuntimeException("Can't find View with ID " + id);
      }
      if (clazz.isAssignableFrom(result.getClass())) {
         return (T) result;
      }
      else {
         throw new RuntimeException("The Type of the given Id isn't a "
               + clazz.getName());
      }
   }

   protected ComplexTitleBar addButtonView(ViewGroup parent, Bitmap backTouchImage,
                                            Bitmap backOnImage, SwitchViewListener listener) {
      ComplexTitleBar buttonView =
            createButton(backTouchImage, backOnImage, listener);
      parent.addView(buttonView);
      return buttonView;
   }

   protected ComplexTitleBar createButtonWithListeners(Bitmap backTouchImage,
                                                        Bitmap backOnImage, Bitmap doneTouchImage, Bitmap doneOnImage, String constantText,
                                                        SwitchViewListener switchViewListener,
                                                        SignatureCallback doneListener) {
      ComplexTitleBar buttonView =
            new ComplexTitleBar(getContext(), screenData, backTouchImage,
                  backOnImage, doneTouchImage, doneOnImage, constantText);
      buttonView.setSwitchViewButtonListener(switchViewListener);
      buttonView.setActionButtonListener(doneListener);
      return buttonView;
   }

   protected ComplexTitleBar createButton(Bitmap imageResourceNormal, Bitmap imageResourcePressed, SwitchViewListener listener) {
      // Passes null for the done images and text, so only the switch-view listener is wired.
      // createButtonWithListeners sets both listeners.
      ComplexTitleBar buttonView =
            new ComplexTitleBar(getContext(), screenData, imageResourceNormal, imageResourcePressed, null, null, null);
      buttonView.setSwitchViewButtonListener(listener);
      return buttonView;
   }

   protected ScreenLayoutView createSecondaryButton(Bitmap imageNormal, Bitmap imagePressed, SignatureCallback listener) {
      ScreenLayoutView buttonView =
            new ScreenLayoutView(getContext(), imageNormal, imagePressed);
      buttonView.setActionButtonListener(listener);
      return buttonView;
   }

   /**
    * label is assigned before applyTrailerLabel because that call styles whatever label currently
    * holds.
    */
   protected TextView createLabel(String text) {
      label = ViewFactory.createQuestionTextView();
      applyTrailerLabel();
      return label;
   }

   protected SearchBarView createSearchBar(Context activity,
                                           SearchListener searchListener, boolean exactMatchString) {
      // Uses screenData's body layout with the style and font captured at construction.
      return new SearchBarView(activity, true,
            exactMatchString, screenData.getBodyLayout(), actionConfig, fieldConfig, searchListener, eventSinkCopy);
   }

   @Override protected void onLayout(boolean changed, int left, int top,
                                     int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // Example: left 0 and right 720 give layoutWidth 720. Both sizes stay 0 until the first
      // layout pass and are refreshed on every pass.
      int width = right - left;
      int height = bottom - top;
      new StringBuilder("onLayout(changed=").append(changed).append(", width=")
            .append(width).append(", height=").append(height);
      layoutWidth = width;
      layoutHeight = height;
   }

   /**
    * Default no-op hooks; subclasses override onLoad and onPrepare when they need them.
    */
   public void onLoad() {
   }

   public abstract void onScreenHidden();

   public abstract boolean canNavigate(boolean forward);

   public abstract Object getEventData();

   public void onPrepare() {
   }

   public abstract void clearState();

   public abstract boolean isReady();

   public abstract boolean isInteractive();

   public abstract void applyState(Size2 scrState);

   public abstract void refreshView();
}
