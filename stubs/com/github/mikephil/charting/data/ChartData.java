// Stand-in for MPAndroidChart 3.1.0 ChartData: the data sets of a chart and their joint min and max.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends ILineDataSet> {
    /**
     * One joint Y range; the library also keeps separate left- and right-axis ranges from each
     * set's axis dependency.
     */
    protected float mYMax = -Float.MAX_VALUE, mYMin = Float.MAX_VALUE, mXMax = -Float.MAX_VALUE, mXMin = Float.MAX_VALUE;
    protected List<T> mDataSets = new ArrayList<>();
    private int mValueTextColor = Color.BLACK;

    public void notifyDataChanged() {
        mYMax = -Float.MAX_VALUE; mYMin = Float.MAX_VALUE; mXMax = -Float.MAX_VALUE; mXMin = Float.MAX_VALUE;
        for (T set : mDataSets) {
            set.calcMinMax();
            calcMinMax(set);
        }
    }

    private void calcMinMax(T set) {
        if (set.getEntryCount() == 0) return;
        mXMin = Math.min(mXMin, set.getXMin());
        mXMax = Math.max(mXMax, set.getXMax());
        mYMin = Math.min(mYMin, set.getYMin());
        mYMax = Math.max(mYMax, set.getYMax());
    }

    public int getDataSetCount() { return mDataSets.size(); }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    public void addDataSet(T d) {
        if (d == null) return;
        calcMinMax(d);
        mDataSets.add(d);
    }

    public void addEntry(Entry e, int dataSetIndex) {
        T set = getDataSetByIndex(dataSetIndex);
        if (set == null || !set.addEntry(e)) return;
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) count += set.getEntryCount();
        return count;
    }

    public void clearValues() {
        mDataSets.clear();
        notifyDataChanged();
    }

    public void setValueTextColor(int color) { mValueTextColor = color; }
    public float getXMin() { return mXMin; }
    public float getXMax() { return mXMax; }
    public float getYMin() { return mYMin; }
    public float getYMax() { return mYMax; }
}
