// Stand-in for MPAndroidChart 3.1.0 ILineDataSet: what the chart and its data read from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();
    Entry getEntryForIndex(int index);
    boolean addEntry(Entry e);
    void calcMinMax();
    float getXMin();
    float getXMax();
    float getYMin();
    float getYMax();
    int getColor();
    float getLineWidth();
    boolean isHighlightEnabled();
}
