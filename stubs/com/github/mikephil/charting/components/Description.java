// Stand-in for MPAndroidChart 3.1.0 Description: the text drawn in the chart's bottom right corner.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class Description extends ComponentBase {
    private String text = "Description Label";
    private Paint.Align mTextAlign = Paint.Align.RIGHT;

    public Description() { mTextSize = 8f; }

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    public void setTextAlign(Paint.Align align) { mTextAlign = align; }
    public Paint.Align getTextAlign() { return mTextAlign; }
}
