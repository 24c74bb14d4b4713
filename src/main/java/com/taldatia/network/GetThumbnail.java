package com.taldatia.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the URL given to setUrl off the main thread and hands the bitmap to the
 * listener, or calls onFail when it cannot be read.
 */
public class GetThumbnail extends AsyncTask<Void, Void, Bitmap> {

	private String url;
	private OnThumbnailListener listener;

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			InputStream input = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		if (bitmap != null) {
			listener.onDownloaded(bitmap);
		} else {
			listener.onFail();
		}
	}

	public void setListener(OnThumbnailListener listener) {
		this.listener = listener;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
