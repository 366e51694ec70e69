// Stand-in for the WeChat SDK: a shared message with its title, description and media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	// There is no WeChat here to show the thumbnail, so the message keeps none.
	public void setThumbImage(Bitmap bmp) {
	}
}
