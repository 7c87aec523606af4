// Stand-in for MPAndroidChart 3.1.0 AxisBase: range, grid, labels and limit lines of a chart axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    private int mGridColor = Color.GRAY;
    private int mLabelCount = 6;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected boolean mDrawLimitLineBehindData = false;
    protected List<LimitLine> mLimitLines = new ArrayList<>();
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    public float mAxisRange = 0f;

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setGridColor(int color) { mGridColor = color; }
    public int getGridColor() { return mGridColor; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setLabelCount(int count) { mLabelCount = Math.max(2, Math.min(25, count)); }
    public int getLabelCount() { return mLabelCount; }
    public void setGranularityEnabled(boolean enabled) { mGranularityEnabled = enabled; }
    public boolean isGranularityEnabled() { return mGranularityEnabled; }
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }
    public float getGranularity() { return mGranularity; }
    public void addLimitLine(LimitLine l) { mLimitLines.add(l); }
    public void removeAllLimitLines() { mLimitLines.clear(); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }
    public void setDrawLimitLinesBehindData(boolean enabled) { mDrawLimitLineBehindData = enabled; }
    public boolean isDrawLimitLinesBehindDataEnabled() { return mDrawLimitLineBehindData; }

    public void setValueFormatter(ValueFormatter f) { mAxisValueFormatter = f; }
    public ValueFormatter getValueFormatter() {
        // The library instead installs a DefaultAxisValueFormatter whose decimals follow the axis
        // range.
        if (mAxisValueFormatter == null) mAxisValueFormatter = new ValueFormatter() { };
        return mAxisValueFormatter;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - min);
    }
    public float getAxisMaximum() { return mAxisMaximum; }
    public float getAxisMinimum() { return mAxisMinimum; }

    /** Sets the range from the data's, unless a minimum or maximum was set by hand. */
    public void calculate(float dataMin, float dataMax) {
        // No extra room is added: the library's YAxis overrides calculate to pad top and bottom by
        // 10% of the range by default, so lines here touch the chart's edges.
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
    }
}
