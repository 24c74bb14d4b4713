package com.taldatia.client;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.taldatia.MainActivity;
import com.taldatia.entity.Video;

public class JavaScriptInterface {

	Context context;

	/** Instantiate the interface and set the context */
	public JavaScriptInterface(Context c) {
		context = c;
	}

	/** Hand a video found by the web page over to the activity for download */
	@JavascriptInterface
	public void startDownload(String videoUrl, String coverPath, int networkId) {
		// The context must be a MainActivity. Any other Context throws ClassCastException when the
		// page calls this method.
		MainActivity mainActivity = (MainActivity) context;
		Video videoInfo = new Video();
		videoInfo.setUrl(videoUrl);
		videoInfo.setCoverPath(coverPath);
		videoInfo.setNetwork(networkId);

		mainActivity.setCurrentVideoDownload(videoInfo);
	}
}
