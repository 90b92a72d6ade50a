package ui.gauge;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArcGaugeTest {

    /** At 25 of 100 the ring is drawn in the track colour and the quarter arc over it in the gauge colour. */
    @Test
    public void ringInTrackColourArcInGaugeColour() {
        ArcGauge gauge = new ArcGauge(RuntimeEnvironment.getApplication());
        gauge.setData(25, Color.BLUE, Color.LTGRAY, 10, "", "", null, (byte) 0, Color.BLACK);
        gauge.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 100, 100);
        final List<String> arcs = new ArrayList<>();
        gauge.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                arcs.add((int) sweepAngle + ":" + Integer.toHexString(paint.getColor()));
            }
        });

        assertEquals("[360:" + Integer.toHexString(Color.LTGRAY) + ", 90:" + Integer.toHexString(Color.BLUE) + "]", arcs.toString());
    }
}
