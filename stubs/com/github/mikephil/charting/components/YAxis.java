// Stand-in for MPAndroidChart 3.1.0 YAxis: a vertical axis, left or right.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    protected boolean mDrawZeroLine = false;

    public YAxis(AxisDependency position) { mAxisDependency = position; }

    public void setDrawZeroLine(boolean drawZeroLine) { mDrawZeroLine = drawZeroLine; }
    public boolean isDrawZeroLineEnabled() { return mDrawZeroLine; }
}
