/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.animation;

/** Drawing progress; charts here are drawn at once, so both phases stay 1. */
public class ChartAnimator {
    private float phaseX = 1f;
    private float phaseY = 1f;

    public float getPhaseX() { return phaseX; }
    public float getPhaseY() { return phaseY; }
}
