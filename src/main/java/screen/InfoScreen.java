/*
 * Builds an information page from a `Session` event: a header bar, a vertical list of label/text
 * rows and a footer with a back button. `handleData` walks the session items by index. Items of
 * type 9 become progress views from `ViewFactory`; every other item type is inflated from one of
 * two row layouts. Rows flagged hidden or set get underlined, clickable text: hidden rows send
 * code 215, and set rows open their text as a URL through `openUrl`. The footer's back button
 * reaches `goBack`, which sends code 241. `header` and `footer` are assigned only in `handleData`,
 * and `setLoading` depends on `header` being there.
 */
package screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.events2.ChangeTracker;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ResultCallback2;
import app.navigation.NavigationListener;
import app.layout.Session;
import app.model2.Border;
import app.model2.ValueSource;
import app.sidebar.SidebarListener;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui7.ViewFactory;
import event.EventInfo;

/**
 * Info screen -- shows label/value + events.
 *
 */
public class InfoScreen extends BaseScreen implements NavigationListener {
    private HeaderBar header;
    private FooterBar footer;

    public InfoScreen(EventOptions eventOptions, ErrorLog errorLog, SidebarListener sidebarListener) {
        super(R.layout.info_screen, eventOptions, errorLog, sidebarListener);
    }

    @Override
    public boolean hasChanges() {
        return true;
    }

    @Override
    public void bindData(Size2 parentSize) {
    }

    /**
     * The URL is passed on as given; nothing is opened if no app handles it.
     */
    private void openUrl(String url) {
        // Builds an `ACTION_VIEW` intent for the parsed URI and starts it from the proxy's
        // activity. `ActivityNotFoundException` is caught and ignored, so when no app matches, the
        // click has no effect.
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no app can open this URL
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // The loading flag is passed straight through as the sidebar button's visibility. This
        // needs `handleData` to have already created `header`.
        header.setSideBarButtonVisibility(loading);
    }

    @Override
    public void handleEvent(ChangeTracker changeTracker, ResultCallback2 resultCallback) {
    }

    @Override
    public void cancelTasks() {
    }

    @Override
    protected void handleData(EventInfo eventInfo) {
        // The event must be a `Session`, or this cast throws.
        final Session session = (Session) eventInfo;
        // The font value source is read here, but it is only used at the end of this method to
        // supply the footer's back-button bitmaps.
        final ValueSource valueSource = eventInfo.getFont();
        header = ViewStyleHelper.buildHeaderBar(view, eventInfo, R.id.InfoScreenHeaderBar, dataSource, null);
        final LinearLayout contentLayout = findView(R.id.InfoScreenContentLayout, LinearLayout.class);
        // The content layout's enclosing scroll view is styled from the session. The session's
        // left header value supplies the layout's margins and its right header value supplies its
        // padding.
        ViewStyleHelper.applyScrollViewStyle(ViewTreeHelper.findScrollView(contentLayout), session);
        ViewStyleHelper.applyMarginsToViews(session.getLeftHeader(), contentLayout);
        ViewStyleHelper.applyPaddingToViews(session.getRightHeader(), contentLayout);

        // Items are appended in index order, so the on-screen order matches the session's item
        // order. A count of zero leaves the content layout empty.
        final int count = session.getLength();
        for (int i = 0; i < count; i++) {
            final int elementType = session.getItemType(i);
            // type 9 items are built by the view factory, all others from a layout resource
            if (elementType != 9) {
                // style 2 uses the multi-row item layout
                int resourceId = session.getItemStyle(i) == 2 ? R.layout.info_screen_item_rows : R.layout.info_screen_item;

                // The layout is inflated with no parent, so it gets no layout params from a
                // container; the next line sets full width and wrap-content height explicitly.
                View itemLayout = ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(resourceId, null);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ViewStyleHelper.applyMarginsToViews(session.getItemMargin(i), itemLayout);
                ViewStyleHelper.applyPaddingToViews(session.getItemPadding(i), itemLayout);
                final TextView itemLabel = (TextView) itemLayout.findViewById(R.id.InfoScreenItemLabel);
                itemLabel.setText(session.getItemLabel(i));
                ViewStyleHelper.applyTextStyleDefault(itemLabel, session.getItemLabelStyle(i));
                final TextView itemText = (TextView) itemLayout.findViewById(R.id.InfoScreenItemText);

                // The plain text is set first. It is replaced below by an underlined copy only
                // when the item is hidden or set.
                itemText.setText(session.getItemText(i));
                ViewStyleHelper.applyTextStyleDefault(itemText, session.getItemTextStyle(i));
                // The hidden check comes first, so an item that is both hidden and set gets the
                // code-215 handlers rather than the URL handlers.
                if (session.isHiddenAt(i) || session.isSetAt(i)) {
                    SpannableString content = new SpannableString(session.getItemText(i));
                    // The underline span runs from 0 to the full text length, so the whole value
                    // is underlined.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    itemText.setText(content);
                    if (session.isHiddenAt(i)) {
                        itemLabel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                sendCode(215);
                            }
                        });
                        itemText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                sendCode(215);
                            }
                        });
                        // Accessibility adjustments are applied only while accessibility is
                        // enabled, so otherwise the clickable rows keep their default
                        // accessibility settings.
                        if (AccessibilityHelper.isAccessibilityEnabled()) {
                            AccessibilityHelper.makeAccessible(itemLabel);
                            AccessibilityHelper.setAccessible(itemText, true, false);
                        }
                    } else {
                        itemLabel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The URL is the text view's current text; `toString()` drops the
                                // underline span and leaves the plain item text.
                                openUrl(itemText.getText().toString());
                            }
                        });
                        itemText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                openUrl(itemText.getText().toString());
                            }
                        });
                        if (AccessibilityHelper.isAccessibilityEnabled()) {
                            AccessibilityHelper.makeAccessible(itemLabel);
                            AccessibilityHelper.setAccessible(itemText, true, false);
                        }
                    }
                }

                contentLayout.addView(itemLayout);
            } else {
                // Progress views are not inflated here. Their margins are written directly into
                // the view's existing `LinearLayout.LayoutParams`, with each border side converted
                // to pixels by `getSpacingPx`.
                LinearLayout itemView = ViewFactory.createProgressView(getContext(), session, i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                Border border = session.getItemMargin(i);
                params.leftMargin = ViewStyleHelper.getSpacingPx(border.getLeft());
                params.topMargin = ViewStyleHelper.getSpacingPx(border.getTop());
                params.rightMargin = ViewStyleHelper.getSpacingPx(border.getRight());
                params.bottomMargin = ViewStyleHelper.getSpacingPx(border.getBottom());
                ViewStyleHelper.applyPaddingToViews(session.getItemPadding(i), itemView);
                contentLayout.addView(itemView);
            }
        }

        footer = findView(R.id.InfoScreenFooterBar, FooterBar.class);
        footer.setNavigationListener(this);
        // Label comes from the session, the two bitmaps from getBackIcon(false) and getBackIcon(true).
        footer.setBackButton(session.getLabel(), (Bitmap) valueSource.getBackIcon(false), (Bitmap) valueSource.getBackIcon(true));
        footer.setBackButtonEnabled(true);
        ViewStyleHelper.setupFooterBar(footer, session);
    }

    @Override
    public void goNext() {
    }

    /**
     * Reached from the footer back button registered above. `goNext` is left empty, so only
     * backward navigation sends a code.
     */
    @Override
    public void goBack() {
        sendCode(241);
    }
}
