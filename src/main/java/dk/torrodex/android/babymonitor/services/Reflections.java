package dk.torrodex.android.babymonitor.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Makes "mirror" images for the main grid: the original image on top and, after a small gap, its
 * lower half flipped upside down and fading out towards the bottom, as if standing on a glossy
 * surface.
 */
public class Reflections {

    /** Gap between the image and its reflection, in dp. */
    private static final float REFLECTION_GAP_DP = 4f;
    /** Alpha of the reflection where it starts; it fades to fully transparent. */
    private static final int REFLECTION_START_COLOR = 0x70ffffff;
    private static final int REFLECTION_END_COLOR = 0x00ffffff;

    private final Context mContext;

    public Reflections(Context context) {
        mContext = context;
    }

    /**
     * Returns a new bitmap of the same width holding the original and its reflection below it; the
     * original bitmap is left untouched. A null image gives null, and an image too small to halve
     * is returned as it is.
     */
    public Bitmap createReflections(Bitmap originalImage) {
        if (originalImage == null) {
            return null;
        }

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        // Integer halving: a 101 px high image gets a 50 px reflection, and a 1 px high one gets 0
        // and is returned unchanged.
        int reflectionHeight = height / 2;
        if (width == 0 || reflectionHeight == 0) {
            return originalImage;
        }

        // At density 2.0, the 4 dp gap is 8 px.
        int gap = Math.round(REFLECTION_GAP_DP * mContext.getResources().getDisplayMetrics().density);

        // The lower half of the image, flipped vertically
        Matrix matrix = new Matrix();
        // The vertical flip puts the source's bottom row at the reflection's top, next to the
        // image.
        matrix.preScale(1, -1);
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height - reflectionHeight, width,
                reflectionHeight, matrix, false);

        // For example, a 200 px image with an 8 px gap gives 200 + 8 + 100 = 308 px. ARGB_8888
        // keeps the alpha needed for the fade.
        Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(originalImage, 0, 0, null);
        canvas.drawBitmap(reflectionImage, 0, height + gap, null);

        // Keep the reflection's pixels (DST_IN) only as far as the gradient's alpha allows, so it
        // fades out downwards
        Paint paint = new Paint();
        // The gradient spans only the reflection area. CLAMP holds the end colours beyond it.
        paint.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(),
                REFLECTION_START_COLOR, REFLECTION_END_COLOR, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height + gap, width, result.getHeight(), paint);

        // Bitmap.createBitmap can return the source itself, and the caller's bitmap must not be
        // recycled.
        if (reflectionImage != originalImage) {
            reflectionImage.recycle();
        }
        return result;
    }
}
