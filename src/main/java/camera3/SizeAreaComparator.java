package camera3;

import android.annotation.TargetApi;
import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s based on their areas.
 */
@TargetApi(21)
public class SizeAreaComparator implements Comparator<Size> {
    /**
     * Orders sizes ascending by pixel area. Sizes of different shape but equal area compare as 0.
     */
    @Override
    public int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                (long) rhs.getWidth() * rhs.getHeight());
    }
}
