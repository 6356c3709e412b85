/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif). The served library decodes
 * GIFs with its own native code, which exists only for Android devices; here the platform decodes
 * the GIF's first frame and the drawable shows it still.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        if (bitmap == null) {
            throw new IOException("not a GIF: " + res.getResourceName(id));
        }
        return bitmap;
    }
}
