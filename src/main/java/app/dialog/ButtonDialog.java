/*
 * Shows a list of FormItem buttons in a ListViewDialog and reports the chosen item to a
 * RowListener. Selected items are drawn as progress rows, while the others become
 * ActionMenuItemView rows tagged with their FormItem. onClick reads that tag back, dismisses the
 * dialog and notifies the listener. On HMT devices the window is sized to its content after the
 * first layout and anchored to the bottom edge when started. Key-up events go to the supplied
 * KeyEventHandler instead of the default handling whenever one is given.
 */
package app.dialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.form4.FormItem;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.KeyEventHandler;
import app.radio.RowListener;
import app.ui7.ViewFactory;
import app.widget.ActionMenuItemView;

import accessibility.AccessibilityHelper;

public class ButtonDialog extends ListViewDialog
{
    /**
     * Multiplier of the screen height that the laid-out dialog must exceed before the window is
     * stretched to full height; 1 means the whole screen.
     */
    private final double ratio = 1;
    private final KeyEventHandler keyListener;
    private final RowListener clickListener;

    public ButtonDialog(FormItem[] buttons, final KeyEventHandler kl, final RowListener cl, final int colorBackground, final Canvas2 canvas, final boolean columns, ValueSource source, Bitmap headerIcon, String headerTitle, Color2 colorBorderFrame)
    {
        super(canvas,columns,source);
        keyListener = kl;
        clickListener = cl;

        int white = colorBackground;
        // The first entry is transparent and the other two are the background colour; the same
        // array styles every row and the close action.
        final int[] colors =  new int[] {android.graphics.Color.TRANSPARENT, white, white};
        for (int i=0;i<buttons.length;i++)
        {
            FormItem button = buttons[i];
            if (button.isSelected())
            {
                // Progress rows get no tag, so onClick ignores taps on them.
                LinearLayout row = ViewFactory.createProgressView(getContext(), button, 0);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                addItemView(row);
            }
            else
            {
                ActionMenuItemView view = new ActionMenuItemView(getContext(),colors,button, 2);
                view.setTag(button);
                addItemView(view);
            }
        }
        removeHeader();
        fitWindowToContent();
        showCloseAction(colors);
    }


    /**
     * Changes the window gravity in place on HMT devices; called from onStart after super.onStart.
     */
    private void setGravityBottom()
    {
        if (AccessibilityHelper.isHmtDevice())
        {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }


    private void fitWindowToContent()
    {
        if (AccessibilityHelper.isHmtDevice())
        {
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Removed on its first call, so the size is decided once, from the first
                    // laid-out height. With a 1920-pixel screen, a 2000-pixel decor view gets
                    // MATCH_PARENT height and an 800-pixel one gets WRAP_CONTENT.
                    getWindow().getDecorView().removeOnLayoutChangeListener(this);
                    if (AccessibilityHelper.isHmtDevice())
                    {
                        int heightMargin = getWindow().getDecorView().getHeight();
                        if (heightMargin > Resources.getSystem().getDisplayMetrics().heightPixels * ratio)
                            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        else
                            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
            });
        }
    }


    @Override
    public void onClick(final View view)
    {
        final FormItem formItem = (FormItem) view.getTag();
        if ( formItem != null )
        {
            // The dialog is dismissed before the listener learns of the chosen item.
            view.requestFocusFromTouch();
            dismiss();
            clickListener.onRowChanged(formItem);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        // A supplied KeyEventHandler fully replaces the inherited key-up handling, and its return
        // value is what the framework receives.
        boolean result = false;
        if ( keyListener != null )
        {
            result = keyListener.onKeyEvent(keyCode, event);
        }
        else
        {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setGravityBottom();
    }
}
