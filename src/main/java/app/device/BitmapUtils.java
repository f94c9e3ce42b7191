/*
 * encodeToBase64 compresses a bitmap to single-line Base64 text. cropToCircle copies the bitmap's
 * centred square into a new bitmap masked to a circle, then recycles the input.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class BitmapUtils {
    public static final BitmapUtils INSTANCE = new BitmapUtils();

    public static final String encodeToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is fixed at 100 whatever the format.
        bitmap.compress(compressFormat, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    // Crops the centre square of the bitmap into a circle and recycles the source bitmap
    public final Bitmap cropToCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output;
        Rect src;
        Rect dst;
        float radius;
        // The shorter side sets the square. A 400x300 bitmap gives a 300x300 output, offset
        // (400-300)/2 = 50, src (50,0,350,300) and radius 150. Because of integer division, an odd
        // side such as 301 also gives radius 150.
        if (width > height) {
            output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
            int offset = (width - height) / 2;
            src = new Rect(offset, 0, offset + height, height);
            dst = new Rect(0, 0, height, height);
            radius = height / 2;
        } else {
            output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            int offset = (height - width) / 2;
            src = new Rect(0, offset, width, offset + width);
            dst = new Rect(0, 0, width, width);
            radius = width / 2;
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The circle's colour does not matter: with SRC_IN, bitmap pixels are kept only where the
        // opaque circle was drawn, and the rest stays transparent.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        // Callers must not use the passed bitmap after this point.
        bitmap.recycle();
        return output;
    }

    private BitmapUtils() {
    }
}
