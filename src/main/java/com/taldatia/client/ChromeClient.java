/*
 * Shows a WebView's page-load progress on an optional ProgressBar and otherwise keeps the
 * browser's default behaviour. Custom (full-screen) views are only logged, and the MediaPlayer
 * callbacks do nothing. The activity, network and bar are held for callers to set and read.
 */
package com.taldatia.client;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.taldatia.MainActivity;
import com.taldatia.entity.Network;

public class ChromeClient extends WebChromeClient implements OnCompletionListener, OnErrorListener, OnPreparedListener {

	private MainActivity activity;
	private Network network;
	private ProgressBar progressBar;


	public ChromeClient(MainActivity activity) {
		this.setActivity(activity);
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// The bar is optional, and until setProgressBar is called progress updates are ignored.
		if (this.getProgressBar() != null) {
			// The bar hides only at 100. Any lower value shows it again, so each new navigation
			// brings it back.
			if (newProgress == 100) {
				this.getProgressBar().setVisibility(ProgressBar.GONE);
			} else {
				this.getProgressBar().setVisibility(ProgressBar.VISIBLE);
			}
			this.getProgressBar().setProgress(newProgress);
		}
	}

	/**
	 * This only logs and never invokes the callback, so no custom view is shown.
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Log.d("ma", "onShowCustomView");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, and MediaPlayer then calls
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

}
