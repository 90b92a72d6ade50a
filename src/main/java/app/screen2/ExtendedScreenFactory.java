/*
 * Adds one screen type to the base factory. When getRowHeight is 15 it builds a MapScreenView, and
 * it passes every other value unchanged to ScreenFactory.createScreen.
 */
package app.screen2;

import android.view.View;

import app.form4.FormViewOptions;

import app.map.MapScreenView;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.radio.BaseScreenView;
import app.ui.helpers.Size2;
import app.ui5.FocusGroupListener;
import screen.QuestionScreen;
import screen.ScreenHandler;

public class ExtendedScreenFactory extends ScreenFactory {
   @Override public ScreenView createScreen(View rootView, FormViewOptions scrData, boolean isChildLayout, ErrorLog viewFactory, EventOptions actionFlags, ScreenHandler screenHandlerCallback, BaseScreenView listener, Size2 screenState, QuestionScreen screen, FocusGroupListener focusGroupListener) {
      switch (scrData.getRowHeight()) {
         case 15:
            // The map view is returned directly and is not stored in currentScreen, so the
            // inherited update() keyboard handling does not reach it.
            return new MapScreenView(rootView, scrData, isChildLayout,
                  screenHandlerCallback, listener, viewFactory, screenState);
         default:
            return super
                  .createScreen(rootView, scrData, isChildLayout, viewFactory,
                        actionFlags, screenHandlerCallback, listener,
                        screenState, screen, focusGroupListener);
      }
   }
}
