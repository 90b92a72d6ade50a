package records;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One parsed record of an NDEF message. Its view carries the record's value as its tag.
 */
public interface OptionValidator {

    View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
}
