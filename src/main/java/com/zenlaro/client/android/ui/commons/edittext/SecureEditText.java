/*
 * Rejects touch events that arrive while another window obscures this text field, and otherwise
 * leaves the decision to the standard EditText security filter.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

public class SecureEditText extends EditText {

    public SecureEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == 0x1)
            return false;
        return super.onFilterTouchEventForSecurity(event);
    }
}
