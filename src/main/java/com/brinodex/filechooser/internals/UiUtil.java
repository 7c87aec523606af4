/*
 * Makes a small image from the content at a `Uri` by decoding it twice. The first pass reads only
 * the dimensions; the second decodes a downsampled bitmap whose longer side comes out near 96 px.
 * Any exception, or a size that can't be read, gives null.
 */
package com.brinodex.filechooser.internals;

// The file chooser's UI helpers: a small thumbnail of an image file, or null.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

public class UiUtil {
    public static Drawable getThumbnail(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            // A bounds-only decode returns no bitmap and only fills `outWidth`/`outHeight`; a
            // value that is not positive means the stream could not be decoded.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            // For example, 4000×3000 gives 4000/96 = 41. Images whose longer side is under 192 px
            // get 1, so small images are never enlarged.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 96);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, uri, options);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        // Each pass opens its own stream because the first pass consumes it; try-with-resources
        // closes it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
