package com.taldatia.entity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * What GetVideoDetails reads of a remote video: MIME type, resolution, duration in ms and size in
 * bytes.
 */
public class VideoDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileType;
	private String resolution;
	private long duration;
	private long fileSize;

	/**
	 * Divides value by divider and writes it with at most one decimal, then the unit:
	 * 5242880, 1048576 and "MB" give "5 MB".
	 */
	public static String format(long value, long divider, String unit) {
		DecimalFormat df = new DecimalFormat("#,##0.#");
		return df.format((double) value / divider) + " " + unit;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * The largest unit not above the size: 1536 gives "1.5 KB". An unknown size (below 1) shows
	 * "0 KB", as Video's progress does.
	 */
	public String getFormatedFileSize() {
		return Video.formatSize(fileSize);
	}

	/**
	 * mm:ss, or HH:mm:ss from one hour up: 125000 ms gives 02:05.
	 */
	public String getFormatedDuration() {
		long s = duration / 1000;
		if (s >= 60 * 60) {
			return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

}
