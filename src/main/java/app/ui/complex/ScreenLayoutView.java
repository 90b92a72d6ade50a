/*
 * Toolbar row for a complex screen that holds a single centered action button and forwards its
 * clicks to a SignatureCallback. The row spans the parent's width and wraps its content's height,
 * with the row and the button both centered. The button's visibility, icons and accessibility
 * description are changed through the ScreenContentView methods.
 */
package app.ui.complex;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import accessibility.AccessibilityHelper;
import app.ui.action.ScreenContentView;
import app.ui.action.SignatureCallback;

public class ScreenLayoutView
  extends LinearLayout
  implements IconButton.OnIconButtonClickListener, ScreenContentView
{
  private final IconButton actionButton;
  private SignatureCallback actionListener;
  
  public ScreenLayoutView(Context context, Bitmap actionButtonNormalIcon, Bitmap actionButtonPressedIcon)
  {
    super(context);

    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lParams.gravity = Gravity.CENTER;
    setLayoutParams(lParams);
    setGravity(Gravity.CENTER);


    LinearLayout.LayoutParams buttonParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonParameter.gravity = Gravity.CENTER;

    this.actionButton = new IconButton(getContext(), IconButton.ButtonType.ACTION, this);
    this.actionButton.setContentDescription("COMPLEX_TOOLBAR_ACTION");
    this.actionButton.setLayoutParams(buttonParameter);
    this.actionButton.setFocusable(true);
    this.actionButton.setIcons(actionButtonNormalIcon, actionButtonPressedIcon);
    addView(this.actionButton);
  }

  @Override
  public void setActionButtonVisible(boolean show, String actionButtonText)
  {
    this.actionButton.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    // The accessibility description follows visibility: set to the given text when shown, cleared
    // when hidden, and left alone while accessibility is off.
    if (AccessibilityHelper.isAccessibilityEnabled()) {
      if (show) {
        AccessibilityHelper.setDescription(this.actionButton, actionButtonText, false, false);
      } else
      {
        AccessibilityHelper.clearDescription(this.actionButton); }
    }
  }

  @Override
  public void setActionButtonIcons(Bitmap normal, Bitmap pressed)
  {
    // An incomplete pair is ignored, keeping the current icons and visibility.
    if ((normal != null) && (pressed != null)) {
      this.actionButton.setIcons(normal, pressed);
    }
  }

  @Override
  public void onIconButtonClick(IconButton button)
  {
    // With only one button there is nothing to compare; a click before any listener is set does
    // nothing.
    if (this.actionListener != null)
      this.actionListener.clearState();
  }

  @Override
  public void setActionButtonListener(SignatureCallback listener)
  {
    this.actionListener = listener;
  }
}
