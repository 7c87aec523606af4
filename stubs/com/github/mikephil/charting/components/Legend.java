// Stand-in for MPAndroidChart 3.1.0 Legend: the chart's legend settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    private LegendForm mShape;

    public void setForm(LegendForm shape) { mShape = shape; }
}
