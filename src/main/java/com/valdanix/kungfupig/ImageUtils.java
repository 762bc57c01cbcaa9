/*
 * Reads profile images from file paths into bitmaps or views, and writes bitmaps back as JPEG or
 * PNG. Both store methods share storeImage, which only changes the compression format.
 */
package com.valdanix.kungfupig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the profile pictures: decoding them into views and storing bitmaps.
 */
public class ImageUtils {

	/**
	 * Returns null when the path is null or the file cannot be decoded.
	 */
	public static Bitmap getFileBitmap(String path) {
		if (path == null || path.length() == 0)
			return null;
		// BitmapFactory.decodeFile yields null when the file is missing or is not an image.
		return BitmapFactory.decodeFile(path);
	}

	public static void getFileBitmap(String path, ImageView view) {
		Bitmap bitmap = getFileBitmap(path);
		// On a failed decode the view keeps whatever it showed before.
		if (bitmap != null)
			view.setImageBitmap(bitmap);
	}

	/**
	 * Drops the view's current image, then shows resId unless it is -1.
	 */
	public static void recycleImage(Context context, int resId, ImageView view) {
		ImageUtil.recycleBitmap(view);
		if (resId != -1)
			view.setImageResource(resId);
	}

	public static boolean storeJPGImage(Bitmap bitmap, String path) {
		return storeImage(bitmap, path, Bitmap.CompressFormat.JPEG);
	}

	public static boolean storePNGImage(Bitmap bitmap, String path) {
		return storeImage(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	private static boolean storeImage(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Quality 90 applies to JPEG; PNG is lossless and ignores it. The stream is closed by
			// try-with-resources, and an IOException while opening or writing makes the result
			// false.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
