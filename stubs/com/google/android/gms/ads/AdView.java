/*
 * Stand-in for the ad service's banner view (not served from a registry here). It takes its place
 * in the layout and logs each ad request; it shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.d("AdView", "loadAd " + request);
	}
}
