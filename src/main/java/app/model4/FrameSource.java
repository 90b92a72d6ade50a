/*
 * Declares per-index title value, byte role and Color2 frame.
 */
package app.model4;

import app.model2.Color2;

public interface FrameSource {
    String getTitleValue(int index);

    byte getRole(int index);

    Color2 getFrame(int index);
}
