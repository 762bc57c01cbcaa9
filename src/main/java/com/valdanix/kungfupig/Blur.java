/*
 * Blurs a bitmap with a box filter split into two one-dimensional passes. fastblur copies the
 * input into a mutable ARGB_8888 bitmap and reads its pixels. boxPass then runs along the rows
 * into a scratch array and along the columns back into the pixel array, and the result is written
 * into the copy.
 */
package com.valdanix.kungfupig;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur for the profile background.
 */
public class Blur {

	/**
	 * Returns a blurred copy, averaging each pixel over a (2 * radius + 1) square, or null when
	 * the bitmap cannot be copied or the radius is below 1.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || radius < 1)
			return null;
		Bitmap bitmap;
		try {
			// Copying leaves the caller's bitmap untouched and gives a mutable bitmap that
			// setPixels can write into.
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} catch (RuntimeException e) {
			return null;
		}
		if (bitmap == null)
			return null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// The first pass walks rows: each row is w pixels long, its pixels are 1 apart and rows
		// start w apart. The second pass swaps the roles, so each column of h pixels is walked
		// with step w and columns start 1 apart.
		boxPass(pixels, tmp, w, h, radius, 1, w);
		boxPass(tmp, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages along lines of length len; step moves along a line, lineStep to the next line.
	 */
	private static void boxPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// Near an edge the window is clipped and n shrinks: with radius 2, i = 0 averages
				// k = 0..2, so n = 3. Each channel is averaged on its own with truncating
				// division, and >>> keeps alpha from going negative.
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
