package app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Where focus searches start: the root of a view's window, its direct layout, or an enclosing
 * view that carries a tag.
 */
public final class FocusUtil {

    private FocusUtil() {
    }

    /** The root view group of the view's window, searched for the next focus. */
    public static ViewGroup getFocusRoot(View view) {
        View root = view.getRootView();
        if (root instanceof ViewGroup) {
            return (ViewGroup) root;
        }
        return view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
    }

    /** The layout that directly holds the view. */
    public static ViewGroup findRootLayout(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof ViewGroup ? (ViewGroup) parent : null;
    }

    /** The nearest enclosing view group that has a tag under tagId. */
    public static ViewGroup findParentWithTag(View view, int tagId) {
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (group.getTag(tagId) != null) {
                return group;
            }
            parent = group.getParent();
        }
        return null;
    }
}
