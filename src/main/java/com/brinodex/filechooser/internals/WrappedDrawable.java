/*
 * Wraps another drawable and reports a fixed intrinsic size, converted from dp with the system
 * display density. Drawing, alpha, colour filter and opacity are all passed to the inner drawable,
 * which is stretched to this drawable's bounds. `getConstantState` lets copies be made at the same
 * dp size.
 */
package com.brinodex.filechooser.internals;

// The file chooser's sized drawable: draws another drawable at a fixed size given in dp.

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class WrappedDrawable extends Drawable {
    private final Drawable drawable;
    private final float widthDp;
    private final float heightDp;

    public WrappedDrawable(Drawable drawable, float widthDp, float heightDp) {
        this.drawable = drawable;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        // Sets the bounds to the intrinsic size, so the drawable draws at the fixed size even if
        // its container never sets bounds.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        // Uses the system density, not the density of a context. For example, 24 dp at density 1.5
        // gives 36 px, and 10 dp at 1.33 truncates to 13 px.
        return (int) (widthDp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (heightDp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        // The inner drawable takes these bounds on every draw, so it is scaled to fit rather than
        // drawn at its own size.
        drawable.setBounds(getBounds());
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                // Without a constant state, the copy wraps the same inner drawable, so the copies
                // share its alpha and filter.
                ConstantState state = drawable.getConstantState();
                return new WrappedDrawable(state != null ? state.newDrawable() : drawable, widthDp, heightDp);
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
