/*
 * Decodes an image from a content URI, a resource id or a file path at reduced resolution. Each
 * decoder makes two passes: the first reads only the image size, calculateInSampleSize turns that
 * size and the requested size into a sample factor, and the second pass decodes the pixels with
 * that factor. The scaled variants first turn dimension resource ids into pixel sizes, then call
 * the plain decoders.
 */
package com.vallalin.tinyplayer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Uses the smaller of the rounded height and width ratios, so one axis ends up close to the
     * requested size. For example, a 4000x3000 image with a 1000x1000 request gives heightRatio 3
     * and widthRatio 4, so it returns 3. It returns 1 when neither dimension is larger than the
     * request.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);

            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }
        return inSampleSize;
    }


    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {

        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode decodeStream only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        Log.d("BitmapUtils", "canvas width="+reqWidth+" height="+reqHeight);
        Log.d("BitmapUtils", "image width="+options.outWidth+" height="+options.outHeight);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.d("BitmapUtils", "samplesize = "+options.inSampleSize);

        // This flag must be cleared, or the second decode would again return no bitmap. A fresh
        // stream is opened because the first pass has consumed the previous one.
        options.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        return bitmap;

    }

    public static Bitmap decodeResourceScaled(Resources res, int resId, int reqWidth, int reqHeight) {

        // Here reqWidth and reqHeight arrive as dimension resource ids and are replaced with their
        // pixel sizes.
        reqWidth = res.getDimensionPixelSize(reqWidth);
        reqHeight = res.getDimensionPixelSize(reqHeight);

        return decodeResource(res, resId, reqWidth, reqHeight);
    }

    public static Bitmap decodeFileScaled(Resources res, String filename, int reqWidth, int reqHeight) {

        reqWidth = res.getDimensionPixelSize(reqWidth);
        reqHeight = res.getDimensionPixelSize(reqHeight);

        return decodeFile(res, filename, reqWidth, reqHeight);
    }

    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeFile(Resources res, String filename, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);

    }



}
