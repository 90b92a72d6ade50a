/*
 * Orders Size values by width times height, computed as long so large areas cannot overflow int.
 */
package app.camera2;

import android.util.Size;

import java.util.Comparator;

public class AreaSizeComparator implements Comparator<Size> {
	@Override
	public int compare(Size lhs, Size rhs) {
		return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
				(long) rhs.getWidth() * rhs.getHeight());
	}
}
