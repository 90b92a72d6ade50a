package app.run;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import app.core2.DayCellView;
import app.events3.EventOptions;

import java.util.List;

/**
 * The launcher of a test build: the start-up config made with EventOptions' full constructor, as
 * BaseSplashActivity.createClientConfig lets a launcher do, with "ordered" (the main menu's SPI
 * tests entry and the test menu's tests) and "durable" (the minimize entry and the minimized
 * state's autosync) set; every other value as the release launcher's.
 */
public class TestBuildLauncher extends ZenlaroClientMain43 {

    @Override
    public EventOptions createClientConfig() {
        List<Byte> features = getCameraFeatures(this);
        byte[] types = new byte[features.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = features.get(i);
        }
        boolean hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera");
        return new EventOptions(null, (byte) 1, new DayCellView(), false, true, true, sessionType, true, true, false, true,
                true, true, false, (byte) 11, types, hasCamera, true);
    }
}
