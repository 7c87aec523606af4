// Stand-in for MPAndroidChart 3.1.0 ComponentBase: enabled flag, text colour, size and typeface of a chart part.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected Typeface mTypeface = null;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTypeface(Typeface tf) { mTypeface = tf; }
    public Typeface getTypeface() { return mTypeface; }
    /** In dp, kept between 6 and 24 as the library does. */
    public void setTextSize(float size) { mTextSize = Math.max(6f, Math.min(24f, size)); }
    public float getTextSize() { return mTextSize; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
}
