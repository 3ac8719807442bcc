package com.galnevel.PathAwayPro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;

public class ImageHelper {
	private static final String TAG = "ImageHelper";

	/**
	 * Rotation in degrees ("0", "90", "180" or "270") from the file's EXIF orientation, or
	 * defaultOrientation when the file has none or can't be read.
	 */
	public static String getExifOrientation(String imagePath, String defaultOrientation) {
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
			case ExifInterface.ORIENTATION_NORMAL:
				return "0";
			case ExifInterface.ORIENTATION_ROTATE_90:
				return "90";
			case ExifInterface.ORIENTATION_ROTATE_180:
				return "180";
			case ExifInterface.ORIENTATION_ROTATE_270:
				return "270";
			}
		} catch (Exception e) {
			Globals.LogException(TAG, "getExifOrientation", e);
		}
		return defaultOrientation;
	}

	/**
	 * A JPEG of the image scaled to fit maxSize pixels and rotated by orientation degrees (null or
	 * empty means 0). When the image can't be decoded the given bytes are returned unchanged, so
	 * the result is never null. tiny and screenDPI are not used.
	 */
	public static byte[] createThumbnail(byte[] imageData, String maxSize, String orientation, boolean tiny, int screenDPI) {
		if (imageData == null)
			return new byte[0];
		try {
			int size = Integer.parseInt(maxSize);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			opts.inSampleSize = 1;
			while (opts.outWidth / (opts.inSampleSize * 2) >= size || opts.outHeight / (opts.inSampleSize * 2) >= size)
				opts.inSampleSize *= 2;
			opts.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			if (bm == null)
				return imageData;

			Matrix matrix = new Matrix();
			float scale = Math.min(1f, (float) size / Math.max(bm.getWidth(), bm.getHeight()));
			matrix.postScale(scale, scale);
			if (orientation != null && orientation.length() > 0)
				matrix.postRotate(Integer.parseInt(orientation));
			Bitmap thumb = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			return out.toByteArray();
		} catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "createThumbnail", e);
		} catch (Exception e) {
			Globals.LogException(TAG, "createThumbnail", e);
		}
		return imageData;
	}
}
