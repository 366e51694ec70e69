/*
 * The handler is bound to the main looper when the class loads, so any pool thread can post to it.
 * The ImageView is never touched here; it is only handed to the callback along with the picture.
 */
package com.torveto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torveto.entity.Common;

/**
 * Loads a picture off the main thread through Common.GetImages (its SD cache, small and reload
 * flags) on the picture thread pool, and hands it to the callback on the main thread.
 */
public class AsyncImageLoader {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageView image);
	}

	/**
	 * The picture is http://subweb/imageUrl+size, or imageUrl+size as it is when subweb is "".
	 * The callback is not called when nothing could be loaded.
	 */
	public void loadDrawable(final String imageUrl, final ImageView imageView, final Context context,
			final String subweb, final String size, final ImageCallback callback,
			final boolean small, final boolean isReload) {
		ThreadPoolFactory_pic.getInstance().execute(new Runnable() {
			public void run() {
				// size is appended for the load, but the callback gets the bare imageUrl. For
				// example, "a/b.jpg" with size "_s" loads "a/b.jpg_s" and reports "a/b.jpg".
				final Bitmap bitmap = new Common().GetImages(imageUrl + size, subweb, context, small, isReload);
				if (bitmap == null)
					return;
				// The hand-off is posted because views may only be changed on the main thread.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap, imageUrl, imageView);
					}
				});
			}
		});
	}
}
