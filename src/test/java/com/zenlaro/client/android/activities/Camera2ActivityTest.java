package com.zenlaro.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.callback.ShareListener;
import app.camera.ui.CameraPreview;
import app.core2.ZenlaroClientProxy;
import app.run.LauncherHost;

@RunWith(RobolectricTestRunner.class)
public class Camera2ActivityTest {

    @Test
    public void aPhotoTakenInTheCameraActivityReachesTheImageListener() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ZenlaroClientMain43 launcher = LauncherHost.create();
        final String[] photo = new String[3];
        ZenlaroClientProxy.getInstance().startCamera(new ShareListener() {
            public void onTextResult(String name, String value, boolean flag) { }
            public void onDataResult(byte[] data, String name) { }
            public void onCodeResult(String name, String value, int code) {
                photo[0] = name;
                photo[1] = value;
                photo[2] = String.valueOf(code);
            }
            public void onImageResult(Bitmap image, String name) { }
            public void onCompleted(boolean success) { }
        }, false);

        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), started.getComponent().getClassName());
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, started).setup().get();
        ViewGroup frame = (ViewGroup) camera.findViewById(com.zenlaro.client.android.app.demo.R.id.CameraActivityMainFrameLayout);
        CameraPreview preview = (CameraPreview) frame.getChildAt(0);
        preview.surfaceCreated(null);
        camera.findViewById(com.zenlaro.client.android.app.demo.R.id.captureButton).performClick();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field field = camera2.CameraManager2.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(camera2.CameraManager2.getInstance());
        // autofocus is on: the picture is taken once the lens has focused
        shadowOf(device).invokeAutoFocusCallback(true, device);
        ShadowLooper.idleMainLooper();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        launcher.onActivityResult(8, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("CaptureTempImage.jpg", photo[0]);
        assertTrue(photo[1], photo[1].endsWith(".jpg"));
        assertTrue(new File(launcher.getFilesDir(), photo[0]).exists());
        // taken upright on a portrait screen: turned a quarter (code 1, 90 degrees)
        assertEquals("1", photo[2]);
    }
}
