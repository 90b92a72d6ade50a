package com.zenlaro.client.android.activities;

/**
 * The photo capture screen the client proxy opens from API 21 on (request code 8). It is the
 * camera activity itself; for this request the proxy reads the picture's rotation from its result
 * ("rotate degree": the code 1, 2 or 3 for 90, 180 or 270 degrees, as ImageCaptureView.rotationToDegrees takes it).
 */
public class Camera2Activity extends CameraActivity {
}
