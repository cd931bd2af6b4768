package net.evvotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * Decodes a bitmap resource sub-sampled by a power of two, keeping both sides at least
     * size px, so large images do not fill the memory.
     */
    public static Bitmap decodeScaleBitmapResource(Context ctx, int resId, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), resId, opts);

        int scale = 1;
        while (opts.outWidth / (scale * 2) >= size && opts.outHeight / (scale * 2) >= size)
            scale *= 2;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        return BitmapFactory.decodeResource(ctx.getResources(), resId, opts);
    }
}
