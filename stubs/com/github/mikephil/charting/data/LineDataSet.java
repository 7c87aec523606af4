// Stand-in for MPAndroidChart 3.1.0 LineDataSet: the entries of one line and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    protected List<Entry> mEntries;
    private final String mLabel;
    private float mYMax, mYMin, mXMax, mXMin;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 2.5f;
    private int mFillAlpha = 85;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;

    public LineDataSet(List<Entry> yVals, String label) {
        mEntries = yVals == null ? new ArrayList<>() : yVals;
        mLabel = label;
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE; mYMin = Float.MAX_VALUE; mXMax = -Float.MAX_VALUE; mXMin = Float.MAX_VALUE;
        for (Entry e : mEntries) calcMinMax(e);
    }

    private void calcMinMax(Entry e) {
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    @Override
    public boolean addEntry(Entry e) {
        if (e == null) return false;
        mEntries.add(e);
        calcMinMax(e);
        return true;
    }

    @Override public int getEntryCount() { return mEntries.size(); }
    @Override public Entry getEntryForIndex(int index) { return mEntries.get(index); }
    @Override public float getXMin() { return mXMin; }
    @Override public float getXMax() { return mXMax; }
    @Override public float getYMin() { return mYMin; }
    @Override public float getYMax() { return mYMax; }
    @Override public int getColor() { return mColor; }
    /**
     * Returns the width as clamped, in dp, unlike the library, which converts it to pixels when it
     * is set.
     */
    @Override public float getLineWidth() { return mLineWidth; }
    @Override public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }
    public void setColor(int color) { mColor = color; }
    /** In dp, kept between 0 and 10 as the library does. */
    public void setLineWidth(float width) { mLineWidth = Math.max(0f, Math.min(10f, width)); }
    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
    public void setFillColor(int color) { mFillColor = color; }
    public void setHighLightColor(int color) { mHighLightColor = color; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
}
