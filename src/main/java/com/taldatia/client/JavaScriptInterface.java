package com.taldatia.client;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taldatia.MainActivity;
import com.taldatia.entity.Network;
import com.taldatia.entity.Video;

public class JavaScriptInterface {

	Context context;
	WebView view;

	/** Instantiate the interface and set the context and the WebView whose pages call it */
	public JavaScriptInterface(Context c, WebView view) {
		context = c;
		this.view = view;
	}

	/** Hand a video found by the web page over to the activity for download */
	@JavascriptInterface
	public void startDownload(String videoUrl, String coverPath, int networkId) {
		// The context must be a MainActivity. Any other Context throws ClassCastException when the
		// page calls this method.
		final MainActivity mainActivity = (MainActivity) context;
		final Video videoInfo = new Video();
		videoInfo.setUrl(videoUrl);
		videoInfo.setCoverPath(coverPath);
		videoInfo.setNetwork(networkId);

		// Only a page of a supported network hands a video on; the WebView is read on the main thread.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Network.getNetworkByUrl(view.getUrl(), mainActivity) != null)
					mainActivity.setCurrentVideoDownload(videoInfo);
			}
		});
	}
}
