package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Gray and disabled versions of images.
 */
public class BitmapUtil {

	/**
	 * A gray copy of the bitmap; null stays null.
	 */
	public static Bitmap toGrayscale(Bitmap src) {
		if (src == null) {
			return null;
		}
		// ARGB_8888 keeps the source's transparency in the copy.
		Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its gray luminance and leaves alpha as it is.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(src, 0, 0, paint);
		return gray;
	}

	public static Bitmap toGrayBitmap(Bitmap src) {
		return toGrayscale(src);
	}

	/**
	 * The drawable drawn in gray (its own state is changed); null stays null.
	 */
	public static Drawable toGrayDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		// mutate first, so the filter does not spread to other drawables sharing the same state.
		drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
		return drawable;
	}

	/**
	 * The drawable in gray and half transparent, as a disabled item shows it.
	 */
	public static Drawable toDisabledDrawable(Drawable drawable) {
		Drawable gray = toGrayDrawable(drawable);
		if (gray != null) {
			// 128 of 255 is about half opacity.
			gray.setAlpha(128);
		}
		return gray;
	}
}
