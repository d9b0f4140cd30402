/*
 * Picasso transformation that clips an image to a rounded rectangle of the given corner radius. It
 * paints the source through a clamped BitmapShader onto a new ARGB_8888 bitmap of the same size,
 * which leaves the corners transparent.
 */
package com.vallalin.tinyplayer.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransformation implements Transformation {

        private final int radius;

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {

            // With radius 0 the source is returned untouched, which Picasso accepts without a
            // recycle.
            if (radius == 0) {
                return source;
            }

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // Picasso requires a transformation that returns a new bitmap to recycle its input.
            if (source != output) {
                source.recycle();
            }
            return output;
        }
        @Override
        public String key() {
            // Picasso uses this string in its cache key, so images with different radii are cached
            // separately.
            return "rounded(radius=" + radius + ")";
        }
}
