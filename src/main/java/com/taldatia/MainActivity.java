/*
 * Hosts the browse and library tabs in a ViewPager that is kept in step with action bar tabs in
 * both directions. On create it reads the launching intent, and a shared text or viewed URI that
 * Network.getNetworkByUrl recognises is held as the pending URL and network until
 * erasePendingInformation clears them. A download chosen in DownloadActivity comes back through
 * onActivityResult, is stored through DataHelper, started as DownloadService, and its intent is
 * kept in downloadQueue by video id so it can be stopped alone or with all others. Back presses go
 * to the first fragment before the default handling.
 */
package com.taldatia;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taldatia.adapter.TabsPagerAdapter;
import com.taldatia.database.DataHelper;
import com.taldatia.entity.Network;
import com.taldatia.entity.Video;
import com.taldatia.service.DownloadService;
import com.taldatia.utils.AppRater;
import com.taldatia.utils.ExternalAdJSON;
import com.taldatia.utils.KeyboardDetectorViewPager;
import com.renberia.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements
	ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	/**
	 * Keys are String.valueOf of the video id; each value is the same intent passed to
	 * startService, so stopService can name that service again.
	 */
	private HashMap<String, Intent> downloadQueue;
	/**
	 * A non-null value is what makes hasPendingNavegation return true.
	 */
	private String pendingUrl;
    private Network pendingNetwork;

	private DataHelper dataHelper;
	private Video currentVideoDownload;
	private AdView adView;
	KeyboardDetectorViewPager rootLayout;

	/**
	 * Looks the ad view up in the inflated layout, so it must run after setContentView, as it does
	 * in onCreate.
	 */
	public void addAdView() {
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		addAdView();

		// Initilization
		actionBar = getActionBar();
	    actionBar.setCustomView(R.layout.action_bar);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		String strBrowse = getResources().getString(R.string.tab_browse);
		    ActionBar.Tab browseTab = actionBar.newTab();
		browseTab.setText(strBrowse);
		browseTab.setTabListener(this);
		actionBar.addTab(browseTab);

		String strLibrary = getResources().getString(R.string.tab_library);
		ActionBar.Tab libraryTab = actionBar.newTab();
		libraryTab.setText(strLibrary);
		libraryTab.setTabListener(this);
		actionBar.addTab(libraryTab);



		// Swiping selects the matching tab while onTabSelected moves the pager, with positions
		// passed straight through in both directions; the tabs are added browse first, library
		// second.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		 // Created before performActions, whose download paths later use them; performActions also
		 // needs viewPager, which is set above.
		 dataHelper = new DataHelper(this);
		 downloadQueue = new HashMap<String, Intent>();

		 performActions();

			// ExternalAdJSON is only constructed when AppRater.app_launched returns false.
			if (!AppRater.app_launched(this)) {
				 new ExternalAdJSON(this);

			}
	}
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

	 /**
	  * An extra select_tab of "downloads" jumps to the library tab. ACTION_SEND takes the URL from
	  * EXTRA_TEXT and ACTION_VIEW takes it from the data URI; when getData is null, the exception
	  * is caught, intentUrl stays null and only a log line is written. A URL from an unrecognised
	  * network shows a toast and sets nothing pending.
	  */
	 public void performActions() {
	        Intent i = getIntent();
	        if (i != null) {
	            if ("downloads".equals(i.getStringExtra("select_tab"))) {
	                viewPager.setCurrentItem(App.TAB_LIBRARY);
	            }
	            String action = i.getAction();
	            if (action != null) {
	                if (action.equals(Intent.ACTION_SEND)) {
	                    String sharedUrl = i.getStringExtra(Intent.EXTRA_TEXT);
	                    Network network = Network.getNetworkByUrl(sharedUrl, this);
	                    if(network != null) {
	                    	setPendingNetwork(network);
	                    	setPendingUrl(sharedUrl);
	                    } else {
	                    	Toast.makeText(this, R.string.notice_unsupported_url, Toast.LENGTH_LONG).show();
	                    }
	                } else if (action.equals(Intent.ACTION_VIEW)) {
	                	String intentUrl = null;
	                	try {
		                    Uri intentUri = i.getData();
		                    intentUrl = intentUri.toString();
	                	} catch (Exception ex) {}
	                	if (intentUrl != null) {
	                		Network network = Network.getNetworkByUrl(intentUrl, this);
		                    if(network != null) {
		                    	setPendingNetwork(network);
		                    	setPendingUrl(intentUrl);
		                    } else {
		                    	Toast.makeText(this, R.string.notice_unsupported_url, Toast.LENGTH_LONG).show();
		                    }
	                	} else {
	                		Log.d("Null", "null");
	                	}

	                }
	            }
	        }
	    }

	 public void addDownloadService(String key, Intent i) {
		 downloadQueue.put(key, i);
	 }

	 public Intent getDownloadService(String key) {
		 Intent i = null;
		 try {
			i = downloadQueue.get(key);
		} catch (Exception ex) {
		}
		 return i;
	 }

	 /**
	  * Does nothing when no intent is stored under the video's id; otherwise it stops that service
	  * and drops the entry.
	  */
	 public void stopDownloadService(Video v) {
		 String k = String.valueOf(v.getId());
		 Intent i = getDownloadService(k);
		 if(i != null) {
			 stopService(i);
			 downloadQueue.remove(k);
		 }

	 }

	 /**
	  * Entries are removed through the iterator so the map can shrink while it is being walked
	  * without a ConcurrentModificationException.
	  */
	 public void clearDownloadServices() {
		 Iterator<Map.Entry<String, Intent>> it = downloadQueue.entrySet().iterator();
		 while (it.hasNext()) {
			  Map.Entry<String, Intent> entry = it.next();
			  Intent i = entry.getValue();
			  stopService(i);
			  it.remove();
		 }
	 }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public Video getCurrentVideoDownload() {
		return currentVideoDownload;
	}

	/**
	 * Opens DownloadActivity with request code 1 unless App reports it already visible; its result
	 * comes back in onActivityResult.
	 */
	public void showCurrentDownload() {
		if (currentVideoDownload != null && !App.isDownloadActivityVisible()) {
			Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
			intent.putExtra("video", currentVideoDownload);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Setting a video also tries to show it at once through showCurrentDownload.
	 */
	public void setCurrentVideoDownload(Video currentVideoDownload) {
		this.currentVideoDownload = currentVideoDownload;
		showCurrentDownload();
	}

	/**
	 * Returns null while no fragments are attached; otherwise the cast requires the first fragment
	 * to be a FragmentBrowse.
	 */
	public FragmentBrowse getFragmentBrowse() {
		List<Fragment> l = getSupportFragmentManager().getFragments();
	    return (l == null || l.size() == 0) ? null : (FragmentBrowse) l.get(0);
	}

	/**
	 * Only a result for request code 1 with extras starts a download, using the Video stored under
	 * "video".
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null) {
	       if (requestCode == 1) {
	    	   Bundle b = data.getExtras();
	    	   if(b != null) {
	    	     Video video = (Video)b.getSerializable("video");
	    	     Log.d("Video",video.getUrl());
	    	     startDownload(video);
	    	   }
	       }
		}
    }

	/**
	 * The row id returned by DataHelper.addVideo is narrowed to int and becomes the video's id
	 * before the intent is built, so the service extra and the queue key both use the stored id;
	 * the pager then switches to the library tab.
	 */
	public void startDownload(Video video) {
		Log.d("CHegou", "siimmmmmm");
	   	int id = (int)dataHelper.addVideo(video);
	    video.setId(id);
    	Intent intent = new Intent(this, DownloadService.class);
    	intent.putExtra("video", video);
    	startService(intent);
    	addDownloadService(String.valueOf(video.getId()), intent);

    	viewPager.setCurrentItem(App.TAB_LIBRARY);
	}

	/**
	 * A false return from FragmentBrowse.onBackPressed means it did not consume the press, so the
	 * default handling runs.
	 */
	@Override
	public void onBackPressed() {
		FragmentBrowse f = getFragmentBrowse();
		if(f == null) {
			super.onBackPressed();
		} else {
			if(f.onBackPressed(this) == false) {
				super.onBackPressed();
			}
		}
	}

	public String getPendingUrl() {
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public Network getPendingNetwork() {
		return pendingNetwork;
	}

	public void setPendingNetwork(Network pendingNetwork) {
		this.pendingNetwork = pendingNetwork;
	}

	public boolean hasPendingNavegation() {
		return getPendingUrl() != null;
	}

	/**
	 * Clears the URL and the network together, so hasPendingNavegation turns false.
	 */
	public void erasePendingInformation() {
		setPendingUrl(null);
		setPendingNetwork(null);
	}
}
