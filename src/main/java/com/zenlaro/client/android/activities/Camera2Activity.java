package com.zenlaro.client.android.activities;

/**
 * The photo capture screen the client proxy opens from API 21 on (request code 8). It is the
 * camera activity itself; for this request the proxy reads the picture's rotation in degrees
 * ("rotate degree") from its result.
 */
public class Camera2Activity extends CameraActivity {
}
