// Stand-in for MPAndroidChart 3.1.0 ColorTemplate: the library's colour constants.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static int getHoloBlue() { return Color.rgb(51, 181, 229); }
}
