// Stand-in for MPAndroidChart 3.1.0 XAxis: the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition;
    private boolean mAvoidFirstLastClipping = false;
    public float mLabelRotationAngle = 0f;

    public void setPosition(XAxisPosition pos) { mPosition = pos; }
    /**
     * Ignored here; the library shifts the edge labels inward.
     */
    public void setAvoidFirstLastClipping(boolean enabled) { mAvoidFirstLastClipping = enabled; }
    public void setLabelRotationAngle(float angle) { mLabelRotationAngle = angle; }
    public float getLabelRotationAngle() { return mLabelRotationAngle; }
}
