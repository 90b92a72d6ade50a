/*
 * Base for screens whose items sit inside a ScrollView and can be scrolled into view. scrollToItem
 * records a target index. The next onDraw gets that item's view and offset through getViewAt and
 * getViewOffset and scrolls the enclosing ScrollView there. In a dialog, onPreDraw also runs
 * updateScrollPosition to add the heights placed above this screen, and onDraw keeps the request
 * pending until a pre-draw pass has happened. An optional search bar sends its text to the event
 * handler.
 */
package app.screen2;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.core2.ZenlaroClientProxy;
import app.events2.TextValueData;
import app.events3.ErrorLog;
import app.form4.FormLayout;
import app.form4.FormViewOptions;
import app.bluetooth.callback.CharacteristicCallback;
import app.bluetooth.callback.ServiceCallback;
import app.model2.Border;
import app.model4.SearchVisibility;
import app.radio.BaseScreenView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewTreeHelper;
import screen.ScreenHandler;
import search.SearchBarView;
import search.SearchListener;

import java.util.List;

public abstract class ScrollingScreenView extends ScreenView
      implements ServiceCallback, CharacteristicCallback,
                 ViewTreeObserver.OnPreDrawListener {
   // Index of the field which should be scrolled to visible area
   protected int scrollIndex = -1;
   protected int anchorIndex = -1;
   /**
    * Set by addSearchBar. The next onDraw that finds a search bar focuses it, shows the keyboard
    * and clears the flag, so this happens once.
    */
   protected boolean needsRefresh = false;
   protected SearchBarView searchBar;
   protected final boolean searchEnabled;
   /**
    * Height in pixels of the content above this screen in a dialog's scroll layout.
    * updateScrollPosition computes it and onDraw adds it to every scroll target; it stays 0
    * outside dialogs.
    */
   private int scrollOffset = 0;
   /**
    * Reset to false by scrollToItem, so each new request in a dialog waits for a fresh pre-draw
    * pass.
    */
   private boolean preDrawn = false;
   private final int margin;

   public ScrollingScreenView(View rootView, FormViewOptions scrData,
                              boolean isChildLayout, ScreenHandler screenHandlerCallback,
                              BaseScreenView listener, ErrorLog viewFactory,
                              boolean searchEnabled) {
      super(rootView, scrData, isChildLayout, screenHandlerCallback, listener,
            viewFactory);
      this.searchEnabled = searchEnabled;
      // A LinearLayout skips onDraw by default, and the scroll logic runs in onDraw, so drawing
      // must be turned on.
      setWillNotDraw(false);
      // Gap in pixels left above the target item when onDraw scrolls.
      margin = (int) DisplayUtils.dpToPx(3);
      // The listener is registered here only in this case; onDraw also registers it while a
      // dialog scroll is pending. onPreDraw sets preDrawn, which onDraw checks before it drops a
      // pending scroll in a dialog.
      if (scrData.isInputEnabled() && !scrData.isAutoFocus()) {
         getViewTreeObserver().addOnPreDrawListener(this);
      }
   }

   private ScrollView findScrollView(View viewContainedByScrollView) {
      return ViewTreeHelper.findScrollView(viewContainedByScrollView);
   }

   @Override public void focusSearchBar() {
      if (searchBar != null) {
         searchBar.focusAndShowKeyboard();
      }
   }

   @Override public void onScreenHidden() {
      // Unregisters the pre-draw listener so a hidden screen no longer runs updateScrollPosition,
      // and closes the search bar's scanner when search is on.
      getViewTreeObserver().removeOnPreDrawListener(this);
      if (searchEnabled && searchBar != null) {
         searchBar.closeScanner();
      }
   }

   @Override public void focusItem(int index) {
   }

   @Override public void scrollToItem(int startItem) {
      // Only records the request; the scroll happens in the next onDraw. preDrawn is cleared so a
      // dialog waits for a new pre-draw pass before it drops the request.
      clearFocus();
      preDrawn = false;
      scrollIndex = startItem;
   }

   protected abstract View getViewAt(int index);

   /**
    * Gets the vertical offset of a specific sub-view, used as scroll target.
    *
    * @param viewOfElement view which offset should be computed
    * @return The computed offset
    */
   protected abstract int getViewOffset(View viewOfElement) throws Exception;

   protected void updateScrollPosition() {
      // Works only for dialogs. Each branch walks the scroll view's content in a different
      // nesting, sums the heights of the entries before the one holding this view, and scrolls
      // there.
      if (! isDialog) {
         return;
      }
      scrollOffset = 0;
      final boolean scrollableStyle =
            screenData.isScrollable();
      final boolean listStyle = screenData.isVisible2();

      View child;
      // Mode 1: this view is a direct child of the content layout. Example: children of 200 and
      // 150 px ahead of this one give scrollOffset 350 and scrollY 350. With a single child
      // nothing is summed and no scroll is set.
      if (screenType == 1) {
         ScrollView parent = findScrollView(this);
         final LinearLayout scrollViewLayout = (LinearLayout) parent.getChildAt(0);
         final int noOfScollViewLayoutChilds = scrollViewLayout.getChildCount();
         if (noOfScollViewLayoutChilds > 1) {
            for (int i = 0; i < noOfScollViewLayoutChilds; i ++ ) {
               child = scrollViewLayout.getChildAt(i);
               if (child.equals(this)) {
                  // setScrollY exists from API level 14. Older devices skip the scroll, while
                  // scrollOffset is still kept for onDraw.
                  if (android.os.Build.VERSION.SDK_INT >= 14) {
                     parent.setScrollY(scrollOffset);
                  }
                  return;
               }
               else {
                  scrollOffset += child.getHeight();
               }
            }
         }
      }
      else if ( ! scrollableStyle && listStyle) {// Question is displayed as list
         ScrollView parent = findScrollView(this);
         final LinearLayout scrollViewLayout = (LinearLayout) parent.getChildAt(0);
         final int noOfScollViewLayoutChilds = scrollViewLayout.getChildCount();

         if (noOfScollViewLayoutChilds > 1) {
            ViewGroup screenSostenuto;
            View child1;
            for (int i = 0; i < noOfScollViewLayoutChilds; i ++ ) {
               screenSostenuto = (ViewGroup) scrollViewLayout.getChildAt(i);
               child1 = screenSostenuto.getChildAt(0);
               if (child1.equals(this)) {
                  if (android.os.Build.VERSION.SDK_INT >= 14) {
                     parent.setScrollY(scrollOffset);
                  }
                  return;
               }
               else {
                  scrollOffset += child1.getHeight();
               }
            }
         }
      }
      else if (scrollableStyle && !listStyle) {
         ScrollView parent = findScrollView(this);
         final LinearLayout scrollViewLayout =  (LinearLayout) parent.getChildAt(0);
         final int childCount = scrollViewLayout.getChildCount();
         ViewGroup[] columns = new ViewGroup[childCount];
         ViewGroup column, child1;
         ViewGroup foundColumn = null;
         for (int i=0; i<childCount; i++) {
            column = (ViewGroup) scrollViewLayout.getChildAt(i);
            columns[i] = column;
            final int rowCount = column.getChildCount();
            for (int j=0; j<rowCount; j++) {
               child1 = (ViewGroup) column.getChildAt(j);
               final int colCount2 = child1.getChildCount();
               for (int k=0; k<colCount2; k++) {
                  if (child1.getChildAt(k).equals(this)) {
                     foundColumn = column;
                     break;
                  }
               }
               if (foundColumn != null) {
                  break;
               }
            }
            if (foundColumn != null) {
               break;
            }
         }

         if (foundColumn != null) {
            for (int i=0; i<childCount; i++) {
               if (columns[i].equals(foundColumn)) {
                  if (android.os.Build.VERSION.SDK_INT >= 14) {
                     parent.setScrollY(scrollOffset);
                  }
                  return;
               }
               else {
                  scrollOffset += columns[i].getHeight();
               }
            }
         }

      } else if (scrollableStyle && listStyle) {
         // The content child at index getValueStyle holds, as its first child, the group whose
         // children are the screens. A null first child skips the scroll.
         ScrollView parent = findScrollView(this);
         final LinearLayout scrollViewLayout = (LinearLayout) parent.getChildAt(0);
         final ViewGroup child1 = (ViewGroup) scrollViewLayout.getChildAt(screenData.getValueStyle());
         ViewGroup child2 = (ViewGroup)
               child1.getChildAt(0);
         if (child2 != null) {
            final int noOfScollViewLayoutChilds = child2.getChildCount();
            if (noOfScollViewLayoutChilds > 1) {
               for (int i = 0; i < noOfScollViewLayoutChilds; i ++ ) {
                  child = child2
                        .getChildAt(i);
                  if (child.equals(this)) {
                     if (android.os.Build.VERSION.SDK_INT >= 14) {
                        parent.setScrollY(scrollOffset);
                     }
                     return;
                  }
                  else {
                     scrollOffset += child.getHeight();
                  }
               }
            }
         }
      }

   }

   @Override protected void onDraw(Canvas canvas) {
      new StringBuilder("onDraw: ancidx: ").append(scrollIndex);
      super.onDraw(canvas);
      if (needsRefresh && searchBar != null) {
         searchBar.focusAndShowKeyboard();
         needsRefresh = false;
      }
      // Example with margin 6: an item at offset 400 under a scrollOffset of 350 scrolls to 744.
      // An item at offset 4, smaller than the margin, scrolls to 354 with no margin subtracted.
      if (scrollIndex > - 1) {
         try {
            View view = getViewAt(scrollIndex);
            ScrollView parent = findScrollView(view);
            int offset = getViewOffset(view);
            if (offset >= margin) {
               parent.scrollTo(0, offset + scrollOffset - margin);
            } else {
               parent.scrollTo(0, offset + scrollOffset);
            }
         } catch (Exception e) {
            //We are only safe if we perform the task after the view has been rendered. Otherwise, the
            //view may sill have zero negative dimensions.
            if(preDrawn || !isDialog){
               scrollIndex = -1;
            }
         } finally {
            // A full screen, or a dialog that has already pre-drawn, drops the request even after
            // an exception. Otherwise the pre-draw listener is removed and added again, which
            // keeps one registration; onPreDraw then computes scrollOffset and the following draw
            // tries again.
            if(preDrawn || !isDialog){
               scrollIndex = -1;
            } else {
               ViewTreeObserver observer = getViewTreeObserver();
               observer.removeOnPreDrawListener(this);
               observer.addOnPreDrawListener(this);
            }
         }
      }
   }

   /**
    * Returning true lets the frame draw. The offset is recomputed only while a scroll is pending.
    */
   @Override public boolean onPreDraw() {
      preDrawn = true;
      if ( scrollIndex > -1) {
         updateScrollPosition();
      }
      return true;
   }

   /**
    * Subtracts from the screen width the combined spacing of the subtitle and header borders and
    * the layout's end and start borders for the alignment. Example: width 720 with spacing 48
    * gives 672.
    */
   protected short computeOffset(Size2 screenSize, FormViewOptions info, FormLayout layout, byte alignment) {
      Border subtitleAlignment = info.getSubtitleAlign();
      Border headerAlignment = info.getHeaderAlign();

      Border currentAlignment = layout.getEndAlignFor(alignment);
      Border possibleAlignment = layout.getStartAlignFor(alignment);
      int totalSpacing =
            ViewTreeHelper
                  .totalSpacing(subtitleAlignment, headerAlignment, currentAlignment,
                        possibleAlignment);
      return (short) (screenSize.getWidth() - totalSpacing);
   }

   protected void applySearchText(final String searchText) {
      // Posting runs the update after the current UI work. A null text is ignored; any other text
      // goes to the handler as a TextValueData, even when no search bar exists.
      post(new Runnable() {
         public void run() {
            if (searchText != null) {
               if (searchBar != null) {
                  searchBar.setSearchText(searchText);
               }
               eventSink.onRequest(new TextValueData(screenData.getGap(),
                     searchText));
            }
         }
      });
   }

   protected void addSearchBar(ViewGroup parent, SearchListener listener,
                               boolean refreshSearchBar, SearchVisibility visibility) {
      // Visible only when the visibility flag and searchEnabled are both true. Otherwise the bar
      // is still added but set to GONE, so updateVisibility can show it later.
      searchBar = super.createSearchBar(ZenlaroClientProxy.getInstance().getActivity(),
                                        listener, readSearchFlag());
      searchBar.setVisibility((visibility.isVisible() && searchEnabled) ? View.VISIBLE : View.GONE);
      parent.addView(searchBar);
      needsRefresh = refreshSearchBar;
   }

   protected boolean readSearchFlag() {
      boolean fullMatchRequired;
      try {
         // A null or non-Boolean item 0 throws during the cast or unboxing and yields false, as
         // does any exception from getItem.
         fullMatchRequired = (Boolean) screenData.getItem(0);
      } catch (Exception e) {
         fullMatchRequired = false;
      }
      return fullMatchRequired;
   }

   protected void applyVisibility(List<View> fieldViews, int[] visibleItems) {
      // Each field is visible exactly when its index appears in visibleItems. Example: four fields
      // with visibleItems {0, 2} show fields 0 and 2 and hide 1 and 3. Out-of-range or repeated
      // indices have no further effect.
      for (int i = 0; i < fieldViews.size(); i ++ ) {
         boolean visible = false;
         for (int j = 0; j < visibleItems.length; j ++ ) {
            if (visibleItems[j] == i) {
               fieldViews.get(i).setVisibility(View.VISIBLE);
               visible = true;
               break;
            }
         }
         if ( ! visible) {
            fieldViews.get(i).setVisibility(View.GONE);
         }
      }
   }

   protected void updateVisibility(SearchVisibility visibility) {
      // searchBar must already exist from addSearchBar. Hiding a bar that is visible first sends
      // an empty search text, so the handler sees the search cleared.
      int newVisibility = (visibility.isVisible() && searchEnabled) ? View.VISIBLE : View.GONE;
      if (searchBar.getVisibility() == View.VISIBLE && newVisibility == View.GONE) {
         applySearchText("");
      }
      searchBar.setVisibility(newVisibility);
   }
}
