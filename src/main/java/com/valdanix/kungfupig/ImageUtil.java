/*
 * Builds new ARGB bitmaps by masking a source image. Each method fills a transparent canvas with a
 * mask: a white rounded rectangle, another bitmap, or a view's background. It then switches the
 * paint to SRC_IN and draws the source over the mask, so source pixels remain only where the mask
 * has alpha. The rounded variants size the output to the input bitmap, to an ImageView's current
 * size with a centered crop, or to explicit dimensions. The SRC_IN-image variants fit the source
 * to the mask's aspect ratio by cropping its overflow, and a last helper detaches an ImageView's
 * drawable.
 */
package com.valdanix.kungfupig;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageUtil {
	/**
	 * Pixel format of every output from the rounded-corner methods. It is public and mutable, so
	 * reassigning it changes all later calls. It must keep an alpha channel, or the area outside
	 * the rounded mask cannot stay transparent.
	 */
	public static Bitmap.Config roundedConfig = Bitmap.Config.ARGB_8888;
	public static Bitmap getRoundedCornerImage(final Bitmap in, float roundPixels) {
		// The output matches the input size and the whole input is drawn into it, so only the
		// corners are cut away.
		Bitmap output = Bitmap.createBitmap(in.getWidth(), in.getHeight(), roundedConfig);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect src = new Rect(0, 0, in.getWidth(), in.getHeight());
		final RectF dest = new RectF(0, 0, in.getWidth(), in.getHeight());

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so everything outside the mask drawn next has
		// zero alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		
		canvas.drawRoundRect(dest, roundPixels, roundPixels, paint);

		// SRC_IN keeps the bitmap's pixels only where the destination already has alpha, which is
		// inside the white rounded rectangle. The mask must therefore be drawn before this; on an
		// empty canvas nothing would remain.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(in, src, dest, paint);

		return output;
	}

	public static Bitmap getRoundedCornerImage(Bitmap original, ImageView image, float cornerRadius) {
		int originWidth = image.getWidth();// 被设置的控件宽度
		int originHeight = image.getHeight();// 被设置的高度

		// These are the ratios of bitmap size to view size, and the smaller one is kept as the
		// view-to-bitmap factor. Example: a 1000x500 bitmap in a 200x200 view gives 5 and 2.5, so
		// scale becomes 2.5. The source region is then 500x500, and src spans 250..750 by 0..500.
		float scale = (float) original.getWidth() / (float) originWidth;
		float scaleH = (float) original.getHeight() / (float) originHeight;

		// use the smaller ratio so the source region stays inside the bitmap (center crop)
		if (!(scale < scaleH))
			scale = scaleH;
		int scaledWidth = (int) (originWidth * scale);
		int scaledHeight = (int) (originHeight * scale);

		// The output takes the view's size, and createBitmap rejects a zero width or height, so
		// the view must already be laid out.
		Bitmap output = Bitmap.createBitmap(originWidth, originHeight, roundedConfig);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		// Centers the scaledWidth x scaledHeight window inside the bitmap; that window is then
		// stretched over the whole output.
		final Rect src = new Rect((original.getWidth() - scaledWidth) / 2, (original.getHeight() - scaledHeight) / 2, ((original.getWidth() - scaledWidth) / 2) + scaledWidth, ((original.getHeight() - scaledHeight) / 2) + scaledHeight);
		final RectF dest = new RectF(0, 0, originWidth, originHeight);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		
		canvas.drawRoundRect(dest, cornerRadius, cornerRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(original, src, dest, paint);

		return output;
	}

	public static Bitmap getRoundedCornerImage(Bitmap original, int originWidth, int originHeight, float cornerRadius) {
		float scale = (float) originWidth / (float) original.getWidth();
		float scaleH = (float) originHeight / (float) original.getHeight();

		Bitmap output = Bitmap.createBitmap(originWidth, originHeight, roundedConfig);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		// The source is the whole bitmap and the destination is the requested size, so the image
		// is stretched without cropping and distorts when the aspect ratios differ.
		final Rect src = new Rect(0, 0, original.getWidth(), original.getHeight());
		final RectF dest = new RectF(0, 0, originWidth, originHeight);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		
		canvas.drawRoundRect(dest, cornerRadius, cornerRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(original, src, dest, paint);

		return output;
	}

	public static Bitmap getTopRoundedCornerImage(Bitmap original, ImageView image, float cornerRadius) {
		int originWidth = image.getWidth();// 被设置的控件宽度
		int originHeight = image.getHeight();// 被设置的高度
		
		// A view that has not been laid out reports 0. Falling back to the bitmap's own size keeps
		// createBitmap valid and makes that axis's ratio 1.
		if (originWidth == 0)
			originWidth = original.getWidth();
		if (originHeight == 0) 
			originHeight = original.getHeight();

		float scale = (float) original.getWidth() / (float) originWidth;
		float scaleH = (float) original.getHeight() / (float) originHeight;

		// use the smaller ratio so the source region stays inside the bitmap (center crop)
		if (!(scale < scaleH))
			scale = scaleH;
		int scaledWidth = (int) (originWidth * scale);
		int scaledHeight = (int) (originHeight * scale);

		Bitmap output = Bitmap.createBitmap(originWidth, originHeight, roundedConfig);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect src = new Rect((original.getWidth() - scaledWidth) / 2, (original.getHeight() - scaledHeight) / 2, ((original.getWidth() - scaledWidth) / 2) + scaledWidth, ((original.getHeight() - scaledHeight) / 2) + scaledHeight);
		final RectF dest = new RectF(0, 0, originWidth, originHeight);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		
		canvas.drawRoundRect(dest, cornerRadius, cornerRadius, paint);
		
		// fill the lower half so only the top corners stay rounded
		canvas.drawRect(new Rect(0, originHeight / 2, originWidth, originHeight), paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(original, src, dest, paint);

		return output;
	}

	public static Bitmap getSRC_InImage(Bitmap original, Bitmap back) {
		// The output takes the mask bitmap's size, and back is drawn first with a plain paint so
		// its alpha becomes the mask.
		Bitmap bitmap = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(back, 0, 0, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Rect srcRect = new Rect(0, 0, original.getWidth(), original.getHeight());

		// The width/height ratios decide the fitting axis: a relatively wider source is scaled to
		// the mask's height, and any other source to its width.
		float rateSrc, rateDest;
		rateSrc = (float) original.getWidth() / (float) original.getHeight();
		rateDest = (float) back.getWidth() / (float) back.getHeight();
		Rect destRect = new Rect();
		float rateEqual;
		int widthEqual, heightEqual;
		if (rateSrc > rateDest) {
			rateEqual = (float) back.getHeight() / (float) original.getHeight();
			widthEqual = (int) (original.getWidth() * rateEqual);
			destRect.left = (back.getWidth() - widthEqual) / 2;
			// A positive offset means the scaled source is narrower than the mask, so the
			// destination is inset by that margin on each side. Otherwise the overflow is cut from
			// the source. Example: an 800x400 source on a 300x300 mask gives rateEqual 0.75,
			// widthEqual 600 and left -150. srcRect then becomes 200..600 and is drawn into
			// 0..300.
			if (destRect.left > 0) {
				destRect.right = back.getWidth() - destRect.left;
			} else {
				srcRect.left = (int) (-(destRect.left / rateEqual));
				// Trims the same amount from the right edge, which keeps the crop centered.
				srcRect.right -= srcRect.left;
				destRect.left = 0;
				destRect.right = back.getWidth();
			}
			destRect.top = 0;
			destRect.bottom = back.getHeight();
		} else {
			rateEqual = (float) back.getWidth() / (float) original.getWidth();
			heightEqual = (int) (original.getHeight() * rateEqual);
			destRect.top = (back.getHeight() - heightEqual) / 2;
			// Applies the same rule on the vertical axis when the source is relatively taller.
			if (destRect.top > 0) {
				destRect.bottom = back.getHeight() - destRect.top;
			} else {
				srcRect.top = (int) (-(destRect.top / rateEqual));
				srcRect.bottom -= srcRect.top;
				destRect.top = 0;
				destRect.bottom = back.getHeight();
			}
			destRect.left = 0;
			destRect.right = back.getWidth();
		}
		canvas.drawBitmap(original, srcRect, destRect, paint);

		return bitmap;
	}

	public static Bitmap getSRC_InImage(Bitmap original, ImageView imgCover) {
		int w = imgCover.getWidth();
		int h = imgCover.getHeight();

		// The output takes the view's current size, and its background drawable, drawn at its own
		// bounds, serves as the mask.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Drawable drawable = imgCover.getBackground();
		drawable.draw(canvas);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Rect srcRect = new Rect(0, 0, original.getWidth(), original.getHeight());

		// Fitting follows the same steps as the bitmap-mask overload, with w and h in place of
		// back's size.
		float rateSrc, rateDest;
		rateSrc = (float) original.getWidth() / (float) original.getHeight();
		rateDest = (float) w / (float) h;
		Rect destRect = new Rect();
		float rateEqual;
		int widthEqual, heightEqual;
		if (rateSrc > rateDest) {
			rateEqual = (float) h / (float) original.getHeight();
			widthEqual = (int) (original.getWidth() * rateEqual);
			destRect.left = (w - widthEqual) / 2;
			if (destRect.left > 0) {
				destRect.right = w - destRect.left;
			} else {
				srcRect.left = (int) (-(destRect.left / rateEqual));
				srcRect.right -= srcRect.left;
				destRect.left = 0;
				destRect.right = w;
			}
			destRect.top = 0;
			destRect.bottom = h;
		} else {
			rateEqual = (float) w / (float) original.getWidth();
			heightEqual = (int) (original.getHeight() * rateEqual);
			destRect.top = (h - heightEqual) / 2;
			if (destRect.top > 0) {
				destRect.bottom = h - destRect.top;
			} else {
				srcRect.top = (int) (-(destRect.top / rateEqual));
				srcRect.bottom -= srcRect.top;
				destRect.top = 0;
				destRect.bottom = h;
			}
			destRect.left = 0;
			destRect.right = w;
		}
		canvas.drawBitmap(original, srcRect, destRect, paint);

		return bitmap;
	}

	/**
	 * The output height follows original's aspect ratio at the view's width. Example: view width
	 * 300 with a 600x400 bitmap gives scale 0.5 and h 200. The ratios are then equal, so the whole
	 * bitmap fills the output.
	 */
	public static Bitmap getSRC_InScaledImage(Bitmap original, ImageView imgCover) {
		int w = imgCover.getWidth();

		float scale = (float) imgCover.getWidth() / (float) original.getWidth();
		int h = (int) (original.getHeight() * scale);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The background is drawn at its own bounds, so any part beyond the computed height h
		// falls outside this canvas and is clipped.
		Drawable drawable = imgCover.getBackground();
		drawable.draw(canvas);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Rect srcRect = new Rect(0, 0, original.getWidth(), original.getHeight());

		float rateSrc, rateDest;
		rateSrc = (float) original.getWidth() / (float) original.getHeight();
		rateDest = (float) w / (float) h;
		Rect destRect = new Rect();
		float rateEqual;
		int widthEqual, heightEqual;
		if (rateSrc > rateDest) {
			rateEqual = (float) h / (float) original.getHeight();
			widthEqual = (int) (original.getWidth() * rateEqual);
			destRect.left = (w - widthEqual) / 2;
			if (destRect.left > 0) {
				destRect.right = w - destRect.left;
			} else {
				srcRect.left = (int) (-(destRect.left / rateEqual));
				srcRect.right -= srcRect.left;
				destRect.left = 0;
				destRect.right = w;
			}
			destRect.top = 0;
			destRect.bottom = h;
		} else {
			rateEqual = (float) w / (float) original.getWidth();
			heightEqual = (int) (original.getHeight() * rateEqual);
			destRect.top = (h - heightEqual) / 2;
			if (destRect.top > 0) {
				destRect.bottom = h - destRect.top;
			} else {
				srcRect.top = (int) (-(destRect.top / rateEqual));
				srcRect.bottom -= srcRect.top;
				destRect.top = 0;
				destRect.bottom = h;
			}
			destRect.left = 0;
			destRect.right = w;
		}
		canvas.drawBitmap(original, srcRect, destRect, paint);

		return bitmap;
	}
	
	/**
	 * Detaches the view's drawable. Its callback is cleared first so the drawable no longer points
	 * back at the view, and then the view's image is set to null. A view with no drawable is left
	 * as it is.
	 */
	public static void recycleBitmap(ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				((BitmapDrawable) d).getBitmap();
			}
			d.setCallback(null);
			iv.setImageDrawable(null);
		}
	} 
}
