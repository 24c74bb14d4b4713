/*
 * Holds one video's identity, source URL, network, cover, download state and size details, and
 * derives from them where the file lives on disk and how its progress reads. The file name depends
 * on the id, so the path changes once a saved row supplies one. Sizes are written through
 * formatSize, which picks the unit and leaves the digits to VideoDetails.format. The thumbnail and
 * duration are read from the file at that path.
 */
package com.taldatia.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.taldatia.App;

import java.io.Serializable;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;

public class Video implements Serializable {

	/**
	 * These are binary units. T is computed from the long G, so 1024 to the fourth power does not
	 * overflow int.
	 */
	private static final long G = 1024 * 1024 * 1024;
	private static final long K = 1024;
	private static final long M = 1024 * 1024;
	private static final long serialVersionUID = 1L;
	private static final long T = G * 1024;

	private int id;
	private int time;
	private long filesize;
	private boolean completed;
	private String url;
	private String path;
	private boolean downloading;
	private int progress;
	private long downloadProgress;
	private int network;
	private String coverPath;
	private VideoDetails details;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public long getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(long downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public int getNetwork() {
		return network;
	}

	public void setNetwork(int network) {
		this.network = network;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public VideoDetails getDetails() {
		return details;
	}

	public void setDetails(VideoDetails details) {
		this.details = details;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getFileName() {
		String fileName = "temp.mp4";
		// Every unsaved video (id 0 or below) shares the name temp.mp4, and so does one whose URL
		// does not parse.
		if (this.getId() <= 0) {
			return fileName;
		}
		String ext = null;
		URI uri;
		String urlString = this.getUrl();
		try {
			uri = new URI(urlString);
		} catch (Exception e) {
			return fileName;
		}

		ext = FilenameUtils.getExtension(uri.getPath());

		fileName = "social_" + this.getId() + "." + ext;

		return fileName;
	}

	public String getFilePath() {
		String basePath = App.getDownloadDirectoryPath();
		return basePath + "/" + this.getFileName();
	}

	public String getFormatedProgress() {
		long size = this.getDetails().getFileSize();
		int progress = this.getProgress();

		// This is the number of bytes done so far, as a share of the full size. For example, 40%
		// of 2,500,000 is 1,000,000, which formatSize shows in KB because it is below 1,048,576.
		long value = (progress * size) / 100;
		return formatSize(value);
	}

	/**
	 * A byte count in the largest unit not above it, as VideoDetails.format writes it.
	 */
	public static String formatSize(long value) {
		long[] dividers = new long[] { T, G, M, K, 1 };
		String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
		String result = null;
		// Zero and negative sizes print as 0 KB.
		if (value < 1) {
			return "0 KB";
		}

		// Tries the units from largest to smallest and takes the first one the value reaches. For
		// example, 1,536 bytes is below 1 MB but at least 1 KB, so it is shown in KB.
		for (int i = 0; i < dividers.length; i++) {
			final long divider = dividers[i];
			if (value >= divider) {
				result = VideoDetails.format(value, divider, units[i]);
				break;
			}
		}

		return result;
	}

	public String getStatusString() {
		String status = "";
		status += this.getProgress() + "%";
		status += " - ";
		status += this.getFormatedProgress() + "/" + this.getDetails().getFormatedFileSize();
		return status;
	}

	public Bitmap getThumbnail() {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
		return thumb;
	}

	public String getDuration(Context context) {
		// create returns null when the file cannot be opened, and the duration is then unknown.
		MediaPlayer mp = MediaPlayer.create(context, Uri.parse(this.getFilePath()));
		if (mp == null) {
			return "";
		}
		int duration = mp.getDuration();
		mp.release();

		// Formatting in UTC makes the duration read as elapsed time with no local offset:
		// 3,725,000 ms gives 01:02:05 and 65,000 ms gives 01:05. HH counts hours of a day, so
		// durations of 24 hours or more wrap around.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");

		SimpleDateFormat formater = new SimpleDateFormat("mm:ss");
		if (duration >= (60 * 60 * 1000)) {
			formater = new SimpleDateFormat("HH:mm:ss");
		}

		formater.setTimeZone(timeZone);

		String result = formater.format(new Date(duration));

		return result;
	}
}
