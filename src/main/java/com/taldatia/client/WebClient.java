/*
 * Makes the WebView visible once a page finishes loading, then injects JavaScript into it. It
 * first runs jQuery from the assets, switched to noConflict mode, and then the script asset named
 * by the current network. setNetwork must be called before any page finishes, since loadScript
 * reads the script name from the network.
 */
package com.taldatia.client;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldatia.MainActivity;
import com.taldatia.entity.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class WebClient extends WebViewClient {
	private MainActivity activity;
	private Network network;


	public WebClient(MainActivity activity) {
		this.setActivity(activity);
	}

	/**
	 * Returning false lets the WebView load every link itself instead of handing it to another
	 * app.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		return false;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);

		// jQuery is injected first so that it is defined before the network's script runs.
		this.loadJQuery(view);
		this.loadScript(view);
	}

	public void loadScript(WebView view) {
		this.loadScriptFromAsset(this.getNetwork().getScript(), view);
	}

	public void loadJQuery(WebView view) {
		this.loadScriptFromAsset("jquery.min.js", view);
		// noConflict gives $ back to whatever the page defined, so the injected library is reached
		// through the name jQuery.
		view.loadUrl("javascript:$.noConflict();");
	}

	public void loadScriptFromAsset(String file, WebView view) {
		StringBuilder buf = new StringBuilder();
		InputStream json = null;

		// A missing asset ends the call without injecting anything.
		try {
			json = this.activity.getResources().getAssets().open(file);
		} catch (IOException e) {
			return;
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return;
		}

		// readLine drops line breaks and the lines are joined with nothing between them. An asset
		// that relies on them, such as one with // comments, therefore runs differently once
		// injected.
		String str;
		try {
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("D", buf.toString());

		view.loadUrl("javascript:" + buf.toString());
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

}
