/*
 * Declares per-slot radius, padding and edge values, plus key-with-suffix and scaled text
 * formatting.
 */
package app.model4;

public interface BleScanConnectCallback {
    String formatKey(byte key, String suffix);
    float getRadius(int slot);
    int getPadding(int slot);
    byte getEdge(int slot);
    String formatScaled(int slot, double factor);
}
