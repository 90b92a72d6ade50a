package app.sidebar;

import android.app.Activity;
import android.widget.LinearLayout;

import app.layout.Frame;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

/**
 * The side menu shown left of the content in landscape: the menu tree of the current frame in a
 * SidebarListView. While it is styled, its colour is published in the static fields so that the
 * header, footer and menu cards can start their gradients from it; -1 means no colour.
 */
public class SideBar extends LinearLayout {

    /** Colour of the first pixel of the content background, set by the screen manager. */
    public static int lastPixelColor = -1;
    public static int headerStartColor = -1;
    public static int overrideColor = -1;
    public static int backgroundColor = -1;

    private final SidebarListView listView;

    public SideBar(Activity activity, Frame frame, float weight, SidebarListener listener) {
        super(activity);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
        listView = new SidebarListView(activity, frame.getNavigator(), frame.getSelectedKeys(), frame.isModified(), listener,
                frame.getRootScreen(), frame.getStyle(), frame.getFont());
        addView(listView);
    }

    /** Shows a new menu tree with the given keys selected. */
    public void showItems(PreparedMenuHierarchy navigator, ItemKey[] selectedKeys, boolean showDetails) {
        listView.reloadTree(navigator, selectedKeys, showDetails);
    }

    /** Selects the given keys in the tree shown. */
    public void showChildren(ItemKey[] selectedKeys) {
        listView.setKeys(selectedKeys);
    }

    public void applyStyle(Color2 style, Canvas2 config, ValueSource icons) {
        listView.updateConfig(config, style);
        int color = config != null ? config.getBackgroundColors().getFirst() : -1;
        if (color != -1) {
            setBackgroundColor(color);
        }
        backgroundColor = color;
        overrideColor = color;
        headerStartColor = color;
    }
}
