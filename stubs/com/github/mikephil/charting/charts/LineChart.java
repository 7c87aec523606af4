// Stand-in for MPAndroidChart 3.1.0 LineChart: a View that holds its LineData and draws each data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    /**
     * Configured but never drawn in this stub; the library draws the right axis, which is enabled
     * by default.
     */
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description mDescription = new Description();
    /**
     * Never drawn here; the library draws the legend below the chart by default.
     */
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    /**
     * Autoscale, pinch zoom and double-tap zoom are stored but never read, so they have no effect
     * here, unlike the library.
     */
    private boolean mAutoScaleMinMaxEnabled, mTouchEnabled = true, mDragEnabled = true, mPinchZoomEnabled,
            mDoubleTapToZoomEnabled = true, mDrawBorders, mDrawGridBackground = true;
    private int mBorderColor = Color.BLACK;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    /** Left edge of the view port as asked for; drawing keeps it inside the data. */
    private float mLowestVisibleX = Float.NEGATIVE_INFINITY;
    private float mDrawnLowX, mScaleX = 1f, mTouchDownX, mLastTouchX;
    private boolean mDragged;
    private final RectF mContent = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public LineData getData() { return mData; }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void clearValues() {
        if (mData != null) mData.clearValues();
        invalidate();
    }

    /** Fits the axes to the data, as the library does after data changed. */
    public void notifyDataSetChanged() {
        if (mData == null || mData.getEntryCount() == 0) return;
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    public void setVisibleXRangeMaximum(float maxXRange) { mVisibleXRangeMaximum = maxXRange; }

    public void moveViewToX(float xValue) {
        mLowestVisibleX = xValue;
        invalidate();
    }

    public void fitScreen() {
        mLowestVisibleX = Float.NEGATIVE_INFINITY;
        invalidate();
    }

    public void resetZoom() {
        fitScreen();
    }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { mAutoScaleMinMaxEnabled = enabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoomEnabled = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }
    public void setDrawBorders(boolean enabled) { mDrawBorders = enabled; }
    public void setBorderColor(int color) { mBorderColor = color; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float d = getResources().getDisplayMetrics().density;
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        boolean yLabels = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled();
        // Margins are fixed multiples of dp here; the library sizes its offsets from label widths
        // and the legend.
        mContent.set(getPaddingLeft() + (yLabels ? 40 : 10) * d, getPaddingTop() + 10 * d,
                getWidth() - getPaddingRight() - 10 * d,
                getHeight() - getPaddingBottom() - (xLabels ? 10 + 4 * mXAxis.getTextSize() : 10) * d);
        if (mContent.width() <= 0 || mContent.height() <= 0) return;
        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(mGridBackgroundColor);
            c.drawRect(mContent, mPaint);
        }
        // With no data only the background is drawn; the library draws its no-data text instead.
        if (mData != null && mData.getEntryCount() > 0) {
            float range = Math.min(mVisibleXRangeMaximum, mData.getXMax() - mData.getXMin());
            mDrawnLowX = Math.max(mData.getXMin(), Math.min(mLowestVisibleX, mData.getXMax() - range));
            mScaleX = mContent.width() / (range > 0 ? range : 1f);
            float yMin = mAxisLeft.getAxisMinimum(), yMax = mAxisLeft.getAxisMaximum();
            float scaleY = mContent.height() / (yMax > yMin ? yMax - yMin : 1f);
            float xMax = mDrawnLowX + range;
            c.save();
            c.clipRect(mContent);
            drawGrid(c, mXAxis, mDrawnLowX, xMax, scaleY, true, d);
            drawGrid(c, mAxisLeft, yMin, yMax, scaleY, false, d);
            if (mXAxis.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(c, mXAxis, scaleY, true, d);
            if (mAxisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(c, mAxisLeft, scaleY, false, d);
            if (mAxisLeft.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
                mPaint.setColor(Color.GRAY);
                mPaint.setStrokeWidth(d);
                c.drawLine(mContent.left, py(0, scaleY), mContent.right, py(0, scaleY), mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                ILineDataSet set = mData.getDataSetByIndex(i);
                mPath.reset();
                boolean open = false;
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    float x = px(e.getX());
                    if (x < mContent.left - mContent.width() || x > mContent.right + mContent.width() || Float.isNaN(e.getY())) {
                        open = false;
                        continue;
                    }
                    if (open) mPath.lineTo(x, py(e.getY(), scaleY));
                    else mPath.moveTo(x, py(e.getY(), scaleY));
                    open = true;
                }
                // Only the line is drawn; the library also draws circles and value texts by
                // default for a line data set.
                mPaint.setColor(set.getColor());
                mPaint.setStrokeWidth(set.getLineWidth() * d);
                c.drawPath(mPath, mPaint);
            }
            if (!mXAxis.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(c, mXAxis, scaleY, true, d);
            if (!mAxisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(c, mAxisLeft, scaleY, false, d);
            c.restore();
            if (xLabels) drawLabels(c, mXAxis, mDrawnLowX, xMax, scaleY, true, d);
            if (yLabels) drawLabels(c, mAxisLeft, yMin, yMax, scaleY, false, d);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(d);
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled())
            c.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled())
            c.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        if (mDrawBorders) {
            mPaint.setColor(mBorderColor);
            c.drawRect(mContent, mPaint);
        }
        if (mDescription.isEnabled() && mDescription.getText() != null) {
            textPaint(mDescription, d);
            mPaint.setTextAlign(mDescription.getTextAlign());
            c.drawText(mDescription.getText(), mContent.right - 5 * d, mContent.bottom - 5 * d, mPaint);
        }
    }

    private float px(float x) { return mContent.left + (x - mDrawnLowX) * mScaleX; }

    private float py(float y, float scaleY) { return mContent.bottom - (y - mAxisLeft.getAxisMinimum()) * scaleY; }

    /** Label spacing: the range over the label count, raised to the granularity, rounded to 1, 2, 5 or 10. */
    private static float interval(AxisBase axis, float min, float max) {
        float raw = (max - min) / axis.getLabelCount();
        if (axis.isGranularityEnabled() && raw < axis.getGranularity()) raw = axis.getGranularity();
        if (!(raw > 0)) return 0;
        // The library keeps the raw step unless its leading digit is above 5, when it takes the
        // next power of ten; steps of 2 or 5 come only from this stub.
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double digit = Math.ceil(raw / mag);
        return (float) ((digit > 5 ? 10 : digit > 2 ? 5 : digit) * mag);
    }

    private void drawGrid(Canvas c, AxisBase axis, float min, float max, float scaleY, boolean vertical, float d) {
        float step = interval(axis, min, max);
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled() || step <= 0 || (max - min) / step > 1000) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getGridColor());
        mPaint.setStrokeWidth(d);
        for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
            if (vertical) c.drawLine(px(v), mContent.top, px(v), mContent.bottom, mPaint);
            else c.drawLine(mContent.left, py(v, scaleY), mContent.right, py(v, scaleY), mPaint);
        }
    }

    private void drawLimitLines(Canvas c, AxisBase axis, float scaleY, boolean vertical, float d) {
        mPaint.setStyle(Paint.Style.STROKE);
        for (LimitLine l : axis.getLimitLines()) {
            mPaint.setColor(l.getLineColor());
            mPaint.setStrokeWidth(l.getLineWidth() * d);
            if (vertical) c.drawLine(px(l.getLimit()), mContent.top, px(l.getLimit()), mContent.bottom, mPaint);
            else c.drawLine(mContent.left, py(l.getLimit(), scaleY), mContent.right, py(l.getLimit(), scaleY), mPaint);
        }
    }

    private void drawLabels(Canvas c, AxisBase axis, float min, float max, float scaleY, boolean bottom, float d) {
        float step = interval(axis, min, max);
        if (step <= 0 || (max - min) / step > 1000) return;
        textPaint(axis, d);
        mPaint.setTextAlign(bottom ? Paint.Align.CENTER : Paint.Align.RIGHT);
        for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
            String label = axis.getValueFormatter().getAxisLabel(v, axis);
            if (!bottom) {
                c.drawText(label, mContent.left - 3 * d, py(v, scaleY), mPaint);
                continue;
            }
            float x = px(v), y = mContent.bottom + mPaint.getTextSize() + 3 * d;
            c.save();
            c.rotate(mXAxis.getLabelRotationAngle(), x, y);
            c.drawText(label, x, y, mPaint);
            c.restore();
        }
    }

    private void textPaint(ComponentBase part, float d) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(part.getTextColor());
        mPaint.setTextSize(part.getTextSize() * d);
        mPaint.setTypeface(part.getTypeface());
    }

    /** Drag scrolls the view port; a tap selects the nearest point of the first data set that allows it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = mLastTouchX = event.getX();
                mDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragged && Math.abs(event.getX() - mTouchDownX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) break;
                mDragged = true;
                if (mDragEnabled) {
                    mLowestVisibleX = mDrawnLowX - (event.getX() - mLastTouchX) / mScaleX;
                    invalidate();
                }
                mLastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragged) selectAt(event.getX());
                break;
        }
        return true;
    }

    /**
     * Picks by x alone from the first data set that allows highlighting, and draws no highlight;
     * the library compares all data sets by distance to the touch and marks the chosen point.
     */
    private void selectAt(float touchX) {
        if (mSelectionListener == null) return;
        float x = mDrawnLowX + (touchX - mContent.left) / mScaleX;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled() || set.getEntryCount() == 0) continue;
            Entry nearest = set.getEntryForIndex(0);
            for (int j = 1; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
            }
            mSelectionListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), i));
            return;
        }
        mSelectionListener.onNothingSelected();
    }
}
