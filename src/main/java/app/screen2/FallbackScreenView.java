/*
 * Placeholder screen for type values the factories do not map. It builds a header and a single
 * localized not-supported message. It then reports itself as non-interactive, always ready and
 * always navigable, with no event data and with no-op update and state hooks.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.demo.R;

import app.events3.ErrorLog;
import app.form4.FormView;
import app.form4.FormViewOptions;

import app.radio.BaseScreenView;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import screen.ScreenHandler;

/**
 * Screen-View for unsupported Screen-Types.
 */
public class FallbackScreenView extends ScreenView {
   private final FormView screenInfo;

   public FallbackScreenView(View rootView, FormViewOptions scrData,
                             boolean isChildLayout, ScreenHandler screenHandlerCallback, BaseScreenView listener,
                             ErrorLog viewFactory) {
      super(rootView, scrData, isChildLayout, screenHandlerCallback, listener, viewFactory);
      // screenInfo must be set before buildLayout runs, because the layout reads the title and
      // header data from it.
      screenInfo = scrData;
      buildLayout();
   }

   private void buildLayout() {
      ViewGroup layout;
      // A dialog gets a new main layout with a header button. A full screen fills the header bar
      // in rootView and puts the label inside the scroll view's content container.
      if (isDialog) {
         layout = ViewFactory.createComplexMainLayout(getContext());
         addView(layout);
         addHeaderButton(screenInfo, layout);
      }
      else {
         setupHeader(screenInfo);
         View scrollView = ViewFactory.createSimpleScreenScrollView(screenInfo);
         addView(scrollView);
         layout = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
      }
      addTextLabel(resources.strip("not-supported-screen-type"), layout);
   }

   @Override public boolean isInteractive() {
      return false;
   }

   @Override public boolean canNavigate(boolean forward) {
      // Returning true for both directions lets the user move past this screen.
      return true;
   }

   @Override public Object getEventData() {
      return null;
   }

   @Override public void applyUpdates() {
   }

   @Override public void beginUpdates() {
   }

   @Override public void clearState() {
   }

   @Override public boolean isReady() {
      return true;
   }

   @Override public void refreshView() {
   }

   @Override public void applyState(Size2 size) {
   }

   @Override public void onScreenHidden() {

   }
}
