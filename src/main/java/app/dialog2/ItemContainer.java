package app.dialog2;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.model2.Canvas2;

/**
 * Container for collecting items for alert dialogs and displaying them in a single or
 * two-column arrangement depending on the available number of field elements.
 */
public class ItemContainer extends LinearLayout {

	private final boolean singleColumn;
	private final List<View> items = new ArrayList<View>();

	private LinearLayout leftColumn;
	private LinearLayout rightColumn;
	private byte leftCount = 0;
	private Canvas2 config;

	public ItemContainer(Context context, boolean textOnly, Canvas2 config) {
		super(context);

		// singleColumn is fixed to false, so addItem always adds views directly to this layout.
		this.singleColumn = false;
		this.config = config;
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void addItem(View view) {
		this.items.add(view);

		if (!(view instanceof FieldRow)) {
			// leftCount counts only views that are not FieldRow.
			this.leftCount++;
		}

		if (!this.singleColumn) {
			this.addView(view);

		} else {
			if (this.leftCount <= 3) {
				this.leftColumn.addView(view);
			} else {
				this.rightColumn.addView(view);
			}
		}
	}

	/**
	 * Indexes follow insertion order. An index out of range throws IndexOutOfBoundsException.
	 */
	public View getItem(int index) {
		return this.items.get(index);
	}
}
