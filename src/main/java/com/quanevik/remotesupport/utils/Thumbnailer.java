/*
 * Decodes an image from a content URI into a bitmap shrunk toward 100 dp on its longer side. The
 * stream is read twice: a bounds-only pass to learn the size, then a real decode with a
 * power-of-two sample size.
 */
package com.quanevik.remotesupport.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quanevik.remotesupport.Utils;

import java.io.IOException;
import java.io.InputStream;

public class Thumbnailer {

    public static Bitmap getThumbnail(Context context, Uri uri) throws IOException {
        int THUMBNAIL_SIZE = Utils.dp2px(context, 100);
        Bitmap bitmap;

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        }
        // A size of -1 means the stream could not be decoded, so null is returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth)
                ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;
        // For example, a 1000 px longest side against 300 px gives ratio 3.33 and sample size 2,
        // so the decoded image is 500 px, not 300.
        double ratio = (originalSize > THUMBNAIL_SIZE)
                ? ((float) originalSize / (float) THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // The URI is reopened because the first stream was read and closed.
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        }

        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio){
        // Rounds the ratio down to a power of two; k is 0 only for ratios below 1, which fall back
        // to 1.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        return (k == 0) ? 1 : k;
    }
}
