/*
 * Lookups over the Android view tree: descendants or ancestors by exact class or by tag, the
 * enclosing ScrollView, summed horizontal spacing and an icon-prefixed Spannable. It also serves
 * as a lazily created ByteToIntMapper singleton that maps a spacing byte to pixels through
 * ViewStyleHelper.
 */
package app.ui.helpers;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import app.form3.ByteToIntMapper;
import app.model2.Border;
import app.tablefield.event.SelectableRow;
import app.ui5.WeakDrawableSpan;

public class ViewTreeHelper implements ByteToIntMapper {

	private static ViewTreeHelper instance;

	// To prevent accidental usage of the constructor.
	private ViewTreeHelper() {}

	/**
	 * Depth-first search from the last child to the first. ViewGroups are only descended into,
	 * never matched, and the match is on exact class, so subclasses of c are not found; null means
	 * no match.
	 */
	public static View findViewByClass(ViewGroup v, Object c){
		for( int i = v.getChildCount() - 1; i >= 0; i--){
			final View child = v.getChildAt(i);
			if( child instanceof ViewGroup){
				View found = findViewByClass((ViewGroup) child, c);
				if (found != null) {
					return found;
				}
			} else {
				if (child != null && child.getClass() == c) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Starts at the parent, so childView itself is never matched; any exception, such as a parent
	 * that is not a View, is logged and null is returned.
	 */
	public static View findParentByTag(View childView, int REALTag, Object c) {
		try {
			View parent = (View) childView.getParent();
			while(parent != null) {
				Object tag = parent.getTag(REALTag);
				if(tag != null && tag.getClass().equals(c.getClass()) && tag.equals(c)) {
					return parent;
				}
				parent = (View) parent.getParent();
			}
		} catch (Exception e) {
			Log.e("LOG_TAG",  "Exception: " + Log.getStackTraceString(e));
		}
		return null;
	}

	public static View findAncestorByClass(View v, Object c) {
		try {
			// Unlike findParentByTag, the starting view itself is checked first; exceptions are
			// swallowed and give null.
			while(v != null) {
				if(v.getClass() == c) {
					return v;
				}
				v = (View) v.getParent();
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static ScrollView findScrollView(View v) {
		while (!(v instanceof ScrollView)) {
			if (!(v.getParent() instanceof View)) return null;
			v = (View) v.getParent();
		}
		return (ScrollView) v;
	}

	public static List<View> findViewsByClass(ViewGroup v, Object c) {
		return collectViewsByClass(v, c, null);
	}

	private static List<View> collectViewsByClass(ViewGroup v, Object c, List<View> out) {
		if (out == null) {
			out = new ArrayList<View>();
		}
		for( int i = v.getChildCount() - 1; i >= 0; i--){
			final View child = v.getChildAt(i);
			if( child instanceof ViewGroup){
				// The same list is passed through the recursion, so matches come back in reverse
				// child order.
				out = collectViewsByClass((ViewGroup) child, c, out);
			} else {
				if (child != null && child.getClass() == c) {
					out.add(child);
				}
			}
		}
		return out;
	}

	public static int totalSpacing(Border... borders) {
		int total = 0;
		// Only left and right spacing are added: two borders whose left and right map to 4 and 6
		// px give 20.
		for (Border b : borders) {
			total += ViewStyleHelper.getSpacingPx(b.getLeft());
			total += ViewStyleHelper.getSpacingPx(b.getRight());
		}
		return total;
	}

	/**
	 * Creates a spannable with an empty space and space for an icon and
	 * sets the bounds of the drawable.
	 *
	 * @param text string to append
	 * @param iconWidthImage icon to use
	 * @return {@link Spannable}
	 */
	public static Spannable buildIconSpannable(String text, Drawable iconWidthImage, View contextView) {
		// The span covers only the first of the two leading spaces, so the icon replaces it and
		// the second space separates the icon from the text.
		Spannable prefixedString = new SpannableString("  " + text);

		iconWidthImage.setBounds(0, 0, iconWidthImage.getIntrinsicWidth(), iconWidthImage.getIntrinsicHeight());
		WeakDrawableSpan span = new WeakDrawableSpan(iconWidthImage);
		prefixedString.setSpan(span,0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (contextView.getBackground() != null) {
			iconWidthImage.setState(contextView.getBackground().getState());
		}

		return prefixedString;
	}

	/**
	 * Finds first ancestor which is an instance of SelectableRow:
	 * @return {@link SelectableRow}
	 */
	public static SelectableRow findTypedAncestor(View selectedChild) {
		View ancestorView = findAncestorByClass(selectedChild, SelectableRow.class);
		SelectableRow clickedSelectable = null;
		if(ancestorView instanceof SelectableRow){
			clickedSelectable = (SelectableRow) ancestorView;
		}
		return clickedSelectable;
	}

	public static ByteToIntMapper getInstance() {
		if (instance == null) {
			instance = new ViewTreeHelper();
		}
		return instance;
	}
	
	@Override
	public int valueFor(byte value) {
		return ViewStyleHelper.getSpacingPx(value);
	}
}
