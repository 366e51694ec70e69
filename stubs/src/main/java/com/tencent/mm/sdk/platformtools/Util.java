// Stand-in for the WeChat SDK's helpers: a thumbnail from a picture file.
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Util {
	// Scales the picture at path to width x height: with crop it fills the box and the middle is
	// cut out, without it the whole picture fits inside. Null if the file cannot be decoded.
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		Bitmap src = BitmapFactory.decodeFile(path);
		if (src == null) {
			return null;
		}
		float sw = (float) width / src.getWidth(), sh = (float) height / src.getHeight();
		float scale = crop ? Math.max(sw, sh) : Math.min(sw, sh);
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
		if (!crop) {
			return scaled;
		}
		int cw = Math.min(width, w), ch = Math.min(height, h);
		return Bitmap.createBitmap(scaled, (w - cw) / 2, (h - ch) / 2, cw, ch);
	}
}
