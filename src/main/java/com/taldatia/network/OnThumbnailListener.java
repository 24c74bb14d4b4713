/*
 * Callbacks for a downloaded thumbnail Bitmap or a failed download.
 */
package com.taldatia.network;

import android.graphics.Bitmap;

public abstract class OnThumbnailListener {
	public abstract void onDownloaded(Bitmap bitmap);
	public abstract void onFail();
}
