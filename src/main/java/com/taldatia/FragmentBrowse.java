/*
 * Lets the user pick a video network from a grid and browse it in an embedded WebView. Browsing
 * starts in three ways: a tap on a grid item, a URL typed into a dialog, or a pending navigation
 * handed over by MainActivity. Each path ends in startNetworkBrowse, which installs page and
 * chrome clients and a JavaScript bridge tied to that network, loads the URL, and replaces the
 * button set with the web frame. Back and the before button step through page history or return to
 * the grid. A broadcast receiver registered with the host activity pauses every video on the page
 * when a matching media broadcast arrives.
 */
package com.taldatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatia.client.ChromeClient;
import com.taldatia.client.JavaScriptInterface;
import com.taldatia.client.WebClient;
import com.taldatia.database.DataHelper;
import com.taldatia.entity.Network;
import com.renberia.R;

import java.util.ArrayList;

public class FragmentBrowse extends Fragment implements View.OnClickListener {
	

	WebView browser;
	
	ProgressBar webProgress;
	
	Button btGoTo;
	Button btGoToURL;
	RelativeLayout buttonSet;
	RelativeLayout webFrame;
	
	ImageButton btRefresh;
	ImageButton btBefore;
	
	TextView networkTitle;
	ImageView icNetwork;
	
	public JavaScriptInterface jsInterface;
	
	GridView networkList;
	NetworkListAdapter listAdapter;
	
	ArrayList<Network> networks;
	
	int currentNetwork;
	
	/**
	 * Set by each loadUrl call to the network whose page was last loaded.
	 */
	Network lastNetwork;
	
	DataHelper dataHelper;
	
	/**
	 * Only the videoexist action leads to pauseAll; any other action that arrives is just logged.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.d("Action", action);

			if(action.equalsIgnoreCase("android.media.IMediaPlayer.videoexist")){
				pauseAll();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_browse, container, false);

		buttonSet = ((RelativeLayout)rootView.findViewById(R.id.buttonSet));
		webFrame = (RelativeLayout)rootView.findViewById(R.id.webFrame);
		webProgress = (ProgressBar)rootView.findViewById(R.id.webProgress);
		
		btGoTo = (Button)rootView.findViewById(R.id.btGoTo);
		btGoToURL = (Button)rootView.findViewById(R.id.btGoToURL);
		btRefresh = (ImageButton)rootView.findViewById(R.id.btRefresh);
		btBefore = (ImageButton)rootView.findViewById(R.id.btBefore);
		
		networkTitle = (TextView) rootView.findViewById(R.id.networkTitle);
		icNetwork = (ImageView) rootView.findViewById(R.id.icNetwork);
		
		btBefore.setOnClickListener(this);
		btRefresh.setOnClickListener(this);
		btGoTo.setOnClickListener(this);
		btGoToURL.setOnClickListener(this);
		
		browser = (WebView)rootView.findViewById(R.id.browser);
		
		//Common Settings
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);
	    browser.getSettings().setPluginState(WebSettings.PluginState.ON);	    
	    
	    browser.getSettings().setDomStorageEnabled(true);
	   
	    // Every page sees this fixed mobile user agent instead of the WebView's default one.
	    String ua = "Mozilla/5.0 (Linux; Android 4.1.1; HTC One X Build/JRO03C) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31";
	    browser.getSettings().setUserAgentString(ua);
	    browser.getSettings().setUseWideViewPort(true);
	    
	    dataHelper = new DataHelper(getActivity());
	    
	    // The grid shows the networks from Network.getCollection in the order that collection
	    // gives.
	    networks = Network.getCollection(getActivity());
	    networkList = (GridView) rootView.findViewById(R.id.networkList);
	    listAdapter = new NetworkListAdapter(networks);
	    networkList.setAdapter(listAdapter);
	    registerReceiver();

	    // Runs last because startNetworkBrowse needs the browser, the containers and the title
	    // views already bound.
	    browseIfPending();
	    
	    return rootView;
	}
	
	/**
	 * Returns true when the press was used here. While the web frame shows, back goes one page
	 * back in the WebView, or closes the frame when there is no history left. Otherwise it returns
	 * false so the activity can handle back itself. The null checks cover calls made before the
	 * view exists.
	 */
	public boolean onBackPressed(MainActivity act){
		
		boolean response = false;
		
		if(webFrame != null && browser != null && webFrame.getVisibility() != View.GONE) {
			if(browser.canGoBack())
				browser.goBack();
			else
				stopNetworkBrowse();
			response = true;
		}
		
		return response;
	}
	
	public void pauseAll(){
		// Injected script that pauses each video element on the current page; it works only
		// because JavaScript was enabled on the browser.
		browser.loadUrl("javascript:var d = document.getElementsByTagName('video'); for(var i = 0 ; i < d.length ; i++) d[i].pause();");
	}
	
	/**
	 * The pending information is erased whether or not a navigation was started, so a pending
	 * request opens at most once.
	 */
	public void browseIfPending(){
		MainActivity main = getMainActivity();
		
		if(main.hasPendingNavegation()){

			startNetworkBrowse(
				main.getPendingNetwork(),
				main.getPendingUrl()
			);
			
		}
		
		main.erasePendingInformation();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.IMediaPlayer.videoexist");
		filter.addAction("SMART_PAUSE_start()");
		
		// The receiver is tied to the host activity, and onPause unregisters it.
		getActivity().registerReceiver(receiver, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btGoTo:
			// Both buttons open the same URL prompt.
			case R.id.btGoToURL:
				promptUrl();
			break;
			case R.id.btRefresh:
				if(browser != null) browser.reload();
			break;
			case R.id.btBefore:
				stopNetworkBrowse();
			break;
		}
		
	}
	
	/**
	 * The dialog cannot be dismissed by back or an outside tap, so only OK or Cancel close it.
	 */
	public void promptUrl(){
		LayoutInflater layoutInflater = LayoutInflater.from (getActivity());
		final View promptView = layoutInflater.inflate(R.layout.prompt_url, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle(R.string.label_url);
		
		final EditText input = (EditText) promptView.findViewById(R.id.inputUrl);
		
		// setup a dialog window
		alertDialogBuilder.setCancelable(false)
			.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The URL must match a known network. If none matches, a notice is shown and
					// nothing loads. If one matches, browsing starts at the exact URL typed, not
					// at the network's start page.
					if(input != null){
						String url = input.getText().toString();
						Network network = Network.getNetworkByUrl(url, getActivity());
						
						if(network == null){
							Toast.makeText(getActivity(), R.string.notice_unsupported_url, Toast.LENGTH_SHORT).show();
						}else{
							browser.setVisibility(View.GONE);
							startNetworkBrowse(network, url);
						}
					}
				}
			  })
			.setNegativeButton(R.string.bt_cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			  });
		
		// create an alert dialog
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}
	
	/**
	 * Adapter for the network grid; each row is tagged with its Network and uses this adapter as
	 * its click listener.
	 */
	public class NetworkListAdapter extends BaseAdapter implements View.OnClickListener {

		private ArrayList<Network> list;

		public NetworkListAdapter(ArrayList<Network> list) {
			setList(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Network getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The previously held list is emptied before the new one is stored, so passing the same
		 * list object again would leave the adapter empty. On construction the field is still
		 * null, so nothing is cleared.
		 */
		public void setList(ArrayList<Network> list) {
			if(this.list != null) this.list.clear();
			this.list = list;
			Log.d("REFRESH", String.valueOf(list.size()));
		}

		/**
		 * Each call inflates a new row and does not use the recycled view v, and the holder only
		 * groups the two child lookups for this row.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View row;

			LayoutInflater inflater = getActivity().getLayoutInflater();
			row = inflater.inflate(R.layout.network_item, parent, false);

			Network network = getItem(position);

			holder.icNetwork = (ImageView) row.findViewById(R.id.icNetwork);
			holder.dscNetwork = (TextView) row.findViewById(R.id.dscNetwork);

			holder.icNetwork.setImageResource(network.getResourceIcon(getActivity()));
			holder.dscNetwork.setText(network.getName());

			// The tag lets onClick recover the Network without knowing the row position.
			row.setTag(network);
			row.setOnClickListener(this);

			return row;
		}

		class ViewHolder {
			public TextView dscNetwork;
			public ImageView icNetwork;
		}

		public void onClick(View v) {
			Network network = (Network)v.getTag();
			// A grid tap opens the network at its own start URL through the one-argument overload.
			startNetworkBrowse(network);
		}
	}
	
	public void startNetworkBrowse(Network network){
		startNetworkBrowse(network, network.getUrl());
	}
	
	public void startNetworkBrowse(Network network, String url){
		
		buttonSet.setVisibility(View.GONE);
		
		// Each call builds a new page client and chrome client bound to this network, replacing
		// the previous ones. The chrome client also drives the progress bar.
		WebClient web = new WebClient((MainActivity)getActivity());
		web.setNetwork(network);
		
		browser.setWebViewClient(web);
		
		ChromeClient chrome = new ChromeClient((MainActivity)getActivity());
		chrome.setNetwork(network);
		chrome.setProgressBar(webProgress);

		browser.setWebChromeClient(chrome);

		// Page scripts reach the bridge under the name "Android". The field is replaced on every
		// call, so it always refers to the bridge of the latest network.
		jsInterface = new JavaScriptInterface(getActivity(), browser);

		browser.addJavascriptInterface(jsInterface, "Android");

		// The load starts before the title, icon and frame are updated, so lastNetwork already
		// names this network when the frame becomes visible.
		loadUrl(url, network);

		networkTitle.setText(network.getName());
		icNetwork.setImageResource(network.getResourceIcon(getActivity()));

		webFrame.setVisibility(View.VISIBLE);
	}
	
	public void loadUrl(String url, Network network){
		browser.loadUrl(url);
		lastNetwork = network;
	}

	/**
	 * The page stays loaded in the WebView; only the grid buttons are shown again, and the frame
	 * and browser are hidden.
	 */
	public void stopNetworkBrowse(){
		buttonSet.setVisibility(View.VISIBLE);
		webFrame.setVisibility(View.GONE);
		browser.setVisibility(View.GONE);
	}
	
	public MainActivity getMainActivity(){
		// The cast throws a ClassCastException if the fragment is hosted by any activity other
		// than MainActivity.
		return (MainActivity)getActivity();
	}

}
