/*
 * Two static helpers: one hides any number of views, the other compares a DateParts against a
 * leading run of year, month, day and hour.
 */
package app.ui6;

import android.view.View;

import app.date.DateParts;

public class ViewUtils {

    public static void hideAll(View... views) {
        for (int i = 0; i < views.length; i++) {
            // GONE also frees the view's layout space; a null element throws.
            views[i].setVisibility(View.GONE);
        }
    }

    public static boolean matchesFields(DateParts parts, int... expected) {
        // One to four values compare that many fields in order, e.g. two values check year and
        // month only; zero or more than four values return false.
        switch (expected.length) {
            case 1:
                return parts.year == expected[0];
            case 2:
                return parts.year == expected[0] && parts.month == expected[1];
            case 3:
                return parts.year == expected[0] && parts.month == expected[1] && parts.day == expected[2];
            case 4:
                return parts.year == expected[0] && parts.month == expected[1] && parts.day == expected[2] && parts.hour == expected[3];
            default:
                return false;
        }
    }
}
