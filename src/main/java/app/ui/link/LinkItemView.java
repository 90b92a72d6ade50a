/*
 * Shows a clickable row with an optional icon and a single-line, ellipsized text, and reports a
 * click to a SelectionListener with the bound text. bind sets the value that the touch underline
 * and the listener both read, and the enabled state decides whether touches get through.
 */
package app.ui.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.Color2;
import app.radio.SelectionListener;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;

import com.zenlaro.client.android.app.demo.R;

public class LinkItemView extends LinearLayout {

    private static final String TAG = LinkItemView.class.getSimpleName();

    private final ImageView icon;
    private final TextView text;

    private String value;

    private SelectionListener listener;

    public LinkItemView(Context context) {
        super(context);
        // Focusable for keys but not in touch mode, so a tap clicks without taking focus.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(true);
        setMinimumHeight(UiDimens.iconSizeSmall);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflate the item layout
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout params on the XML root are not applied; the container
        // is then added as the only child.
        LinearLayout container = (LinearLayout) li.inflate(R.layout.link_item, null);
        this.icon = container.findViewById(R.id.LinkItemIcon);
        this.text = container.findViewById(R.id.LinkItemText);
        this.text.setMaxLines(1);
        this.text.setEllipsize(TextUtils.TruncateAt.END);
        this.text.setMinimumHeight(UiDimens.iconSizeSmall);
        addView(container);

        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A disabled view consumes every touch, so no click follows.
                if (!isEnabled()) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The underline is built as HTML around value while the finger is down. Up,
                    // cancel or outside restores the plain text.
                    text.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(String.valueOf(value)) + "</u>"));
                    text.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    text.setText(value);
                    text.invalidate();
                }
                // Returning false leaves the event to normal handling, so clicks still fire.
                return false;
            }
        });
    }

    /**
     * The icon is hidden when null and the text when blank, both as GONE so they free their space;
     * value keeps the text for the underline and the listener.
     */
    public void bind(Bitmap iconParam, String text, Color2 textColor, byte fontStyle, boolean enabled) {
        this.setEnabled(enabled);

        if (iconParam != null) {
            this.icon.setVisibility(View.VISIBLE);
            this.icon.setImageBitmap(iconParam);
        } else {
            this.icon.setVisibility(GONE);
        }

        this.value = text;
        this.text.setText(text);
        this.text.setVisibility(StringUtil.isBlank(text) ? GONE : View.VISIBLE);
        // Text style and container gravity both derive from fontStyle.
        ViewStyleHelper.applyTextViewStyleAligned(this.text, textColor, fontStyle);
        ViewStyleHelper.setContainerGravity(this, fontStyle);
    }

    public View[] getSubViews() {
        // Returns the icon and text views in that order, not the container.
        return new View[]{ this.icon, this.text };
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setId(int id) {
        // The icon and text get the same id as this view.
        super.setId(id);
        icon.setId(id);
        text.setId(id);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    public void setValueChangeListener(SelectionListener listener) {
        this.listener = listener;
        // Each call installs a fresh click listener that replaces any earlier one; it reads the
        // field at click time, so passing null leaves clicks that report nothing.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinkItemView.this.listener != null) {
                    LinkItemView.this.listener.onItemSelected(LinkItemView.this, LinkItemView.this.value);
                }
            }
        });
    }
}
