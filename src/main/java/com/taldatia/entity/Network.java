/*
 * Describes the enabled video networks, rebuilt on each call from parallel string-array resources,
 * and matches URLs to them by host. getNetworkByUrl and getNetwork rebuild the whole list and
 * return the first enabled entry whose host or id matches, or null if none does. isValidUrl
 * accepts a URL only if both URL and URI parse it and its host equals the network's host or is a
 * subdomain of it.
 */
package com.taldatia.entity;

import android.content.Context;
import android.util.Log;

import com.renberia.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class Network {
	private int id;
	private String name;
	private String url;
	private String host;
	private String script;

	public int getResourceIcon(Context context) {
		// Looks up a drawable named ic_<id>, for example ic_3 for id 3. getIdentifier gives 0 when
		// no such drawable exists.
		int resourceId = context.getResources().getIdentifier("ic_" + this.getId(), "drawable",
				context.getPackageName());
		return resourceId;
	}

	public static Network getNetworkByUrl(String url, Context context) {
		ArrayList<Network> collection = getCollection(context);
		Network net = null;
		for (Network n : collection) {
			if (n.isValidUrl(url)) {
				net = n;
				break;
			}
		}

		return net;
	}

	public static Network getNetwork(int networkId, Context context) {
		ArrayList<Network> collection = getCollection(context);
		Network net = null;
		for (Network n : collection) {
			if (n.getId() == networkId) {
				net = n;
				break;
			}
		}

		return net;
	}

	public boolean isValidUrl(String url) {
		try {
			// Parsing with URL first rejects strings without a known protocol before URI extracts
			// the host.
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}

		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			return false;
		}
		String domain = uri.getHost();
		boolean flag = false;
		// The comparison is case-sensitive, so a host written EXAMPLE.com does not match
		// example.com. A URI without a host never matches.
		if (domain != null) {
			Log.d("Domain-Host", domain + "-" + this.getHost());
			// The host itself or a subdomain of it, so m.example.com matches the host example.com
			// and badexample.com does not.
			if (domain.equals(this.getHost()) || domain.endsWith("." + this.getHost())) {
				flag = true;
			}
		}
		return flag;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public static ArrayList<Network> getCollection(Context context) {
		String[] networkId = context.getResources().getStringArray(R.array.network_id);
		String[] networkName = context.getResources().getStringArray(R.array.network_name);
		String[] networkUrl = context.getResources().getStringArray(R.array.network_url);
		String[] networkHost = context.getResources().getStringArray(R.array.network_host);
		String[] networkScript = context.getResources().getStringArray(R.array.network_script);
		String[] networkStatus = context.getResources().getStringArray(R.array.network_status);

		ArrayList<Network> collection = new ArrayList<Network>();

		// Index i ties the six arrays together, so they must list the networks in the same order
		// and be at least as long as network_id. Status 0 skips an entry, and a non-numeric id or
		// status throws NumberFormatException.
		for (int i = 0; i < networkId.length; i++) {
			int networkEnable = Integer.parseInt(networkStatus[i]);
			if (networkEnable == 0) {
				continue;
			}

			Network n = new Network();
			n.setId(Integer.parseInt(networkId[i]));
			n.setName(networkName[i]);
			n.setUrl(networkUrl[i]);
			n.setHost(networkHost[i]);
			n.setScript(networkScript[i]);
			collection.add(n);
		}

		return collection;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

}
