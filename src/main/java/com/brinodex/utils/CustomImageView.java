/*
 * Extends ImageView with three ways to show a bitmap: plain, shifted down so it is vertically
 * centered, or stretched vertically to the view height while keeping its width. It records the
 * view size in onSizeChanged and reuses one Matrix, so both positioning calls depend on a size
 * having been reported first.
 */
package com.brinodex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {


    Matrix matrix = new Matrix();
    private int viewWidth;
    private int viewHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private Point offset = new Point();

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only viewHeight is read later. Before the first size change it is 0, so centering gives
        // a negative offset and the left variant scales the bitmap to zero height.
        viewWidth = w;
        viewHeight = h;

    }

    public void setBitmap(Bitmap mBitmap) {
        if (mBitmap != null)
            setImageBitmap(mBitmap);
    }

    public void setBitmapCentered(Bitmap mBitmap) {
        if (mBitmap != null) {
            setImageBitmap(mBitmap);
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
            offset.x = 0;
            // This is integer division: a view 401 high and a bitmap 100 high give 200 - 50 = 150.
            offset.y = viewHeight / 2 - bitmapHeight /2;
            // setTranslate replaces the whole matrix, so no earlier offset or scale carries over.
            matrix.setTranslate(0, offset.y);
            setImageMatrix(matrix);
        }
    }

    public void setBitmapLeft(Bitmap mBitmap) {
        if (mBitmap != null) {
            setImageBitmap(mBitmap);
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
            offset.x = 0;
            offset.y = 0;
            Float scaleH = new Float((float)viewHeight/bitmapHeight);
            matrix.setScale(1, scaleH);
            matrix.postTranslate(offset.x, offset.y);
            setImageMatrix(matrix);
        }
    }

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
