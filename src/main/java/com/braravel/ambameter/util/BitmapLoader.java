package com.braravel.ambameter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the driver photo that the login reply gives as a hex string (LoginPref "DriverPhoto").
 */
public class BitmapLoader {

	/**
	 * Two hex digits per byte, e.g. "FFD8" gives 0xFF, 0xD8. A missing photo ("" or "0"), text that
	 * is not hex, or bytes that are no image throw IllegalArgumentException, so the caller falls
	 * back to its default picture.
	 */
	public static Bitmap decodeBitmap(String hex) {
		if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
			throw new IllegalArgumentException("No driver photo");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Driver photo is not hex");
			}
			bytes[i] = (byte) ((high << 4) + low);
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			throw new IllegalArgumentException("Driver photo is no image");
		}
		return bitmap;
	}
}
