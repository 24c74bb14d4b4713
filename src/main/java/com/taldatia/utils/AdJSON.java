/*
 * Holds one ad's fields, filled through setters by ExternalAdJSON, with no logic of its own.
 */
package com.taldatia.utils;

import android.graphics.Bitmap;

/**
 * One ad as ExternalAdJSON parses it from the ad server's JSON.
 */
public class AdJSON {

	private String id;
	private String pack;
	/**
	 * force and block arrive as JSON booleans; HelpersTest expects an ad with both set to show
	 * again under an already seen id, without a negative button and without being cancelable.
	 */
	private boolean force;
	private boolean block;
	private String title;
	private String message;
	private String url;
	private String language;
	private String labelYes;
	private String labelNo;
	/**
	 * icon is a decoded Bitmap and iconUrl only an address; setting one leaves the other
	 * unchanged, so the image has to be loaded and set separately.
	 */
	private Bitmap icon;
	private String iconUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPackage(String pack) {
		this.pack = pack;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLabelYes() {
		return labelYes;
	}

	public void setLabelYes(String labelYes) {
		this.labelYes = labelYes;
	}

	public String getLabelNo() {
		return labelNo;
	}

	public void setLabelNo(String labelNo) {
		this.labelNo = labelNo;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
