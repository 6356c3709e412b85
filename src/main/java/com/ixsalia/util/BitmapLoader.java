/*
 * Decodes an image file into a Bitmap through BitmapFactory using its absolute path.
 */
package com.ixsalia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapLoader {

	public static Bitmap decodeBitmap(File imageFile) {
		return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
	}

}
