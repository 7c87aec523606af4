// Stand-in for MPAndroidChart 3.1.0 LimitLine: a fixed line across the chart at one axis value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { LEFT_BOTTOM }

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = Color.rgb(237, 91, 91);
    private LimitLabelPosition mLabelPosition;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() { return mLimit; }
    /** In dp, kept between 0.2 and 12 as the library does. */
    public void setLineWidth(float width) { mLineWidth = Math.max(0.2f, Math.min(12f, width)); }
    public float getLineWidth() { return mLineWidth; }
    public int getLineColor() { return mLineColor; }
    public void setLabelPosition(LimitLabelPosition pos) { mLabelPosition = pos; }
}
