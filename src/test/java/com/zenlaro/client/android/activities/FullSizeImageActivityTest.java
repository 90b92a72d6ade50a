package com.zenlaro.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.app.demo.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core2.ZenlaroClientProxy;
import app.run.LauncherHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullSizeImageActivityTest {

    /** An image screen's picture shown full size: the viewer reads the image the proxy stored for it. */
    @Test
    public void theViewerShowsTheStoredImage() throws Exception {
        ZenlaroClientMain43 launcher = LauncherHost.create();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ZenlaroClientProxy.getInstance().showFullSizeImage(png.toByteArray(), null);

        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        FullSizeImageActivity viewer = Robolectric.buildActivity(FullSizeImageActivity.class, started).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.FullSizeImageView)).getDrawable();
        assertNotNull(shown);
        assertEquals(40, shown.getBitmap().getWidth());
    }
}
