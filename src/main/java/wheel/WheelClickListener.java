/*
 * Callback that receives the wheel and the index of the clicked item.
 */
package wheel;

import com.jzxiang.pickerview.wheel.WheelView;

public interface WheelClickListener {
    void onClick(WheelView wheel, int index);
}
