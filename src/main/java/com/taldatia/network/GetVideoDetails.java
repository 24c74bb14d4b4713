/*
 * Reads a remote video's metadata off the UI thread and hands it to a listener. doInBackground
 * points a MediaMetadataRetriever at the URL given to setUrl, which must be set before execute. It
 * copies duration, MIME type and width-by-height resolution into a VideoDetails, then asks the
 * server for the content length with a HEAD request. If the source cannot be opened, it returns
 * fixed defaults and skips the size request. onPostExecute passes a non-null result to the
 * listener given to setListener.
 */
package com.taldatia.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import com.taldatia.entity.VideoDetails;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class GetVideoDetails extends AsyncTask<Void, Void, VideoDetails> {

	private String url;
	private Context context;
	private OnVideoDetailsListener listener;

	public GetVideoDetails(Context context) {
		this.context=context;
	}

	@SuppressLint("NewApi")
	@Override
	protected VideoDetails doInBackground(Void... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		VideoDetails details=new VideoDetails();
		try{
			// From API 14 the overload takes a header map, which here is empty, so no extra
			// request headers are sent.
			if (Build.VERSION.SDK_INT >= 14){
				retriever.setDataSource(getUrl(),new HashMap<String, String>());
			}
			else{
				retriever.setDataSource(getUrl());
			}
		}catch(Exception e){
			//Valores padrão quando a fonte não pode ser lida
			details.setFileType("Video/mp4");
			details.setResolution("400x300");
			// The duration is in milliseconds, so the default is 120000 ms, two minutes; the
			// default result has no file size set.
			details.setDuration(120*1000);
			// The retriever is released on this early return as well as on the normal path.
			try { retriever.release(); } catch (IOException ex) { }
			return details;
		}
		String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		long timeInmillisec = 0;
		try{
			// A missing duration makes parseLong throw, so the duration stays 0.
			timeInmillisec=Long.parseLong(time);
		}catch(Exception e){
		}
		String type=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String resolution=width+"x"+height;
		// The retriever is released before the HEAD request, so it is not held during that network
		// call.
		try { retriever.release(); } catch (IOException e) { }
		details.setDuration(timeInmillisec);
		details.setFileType(type);
		details.setResolution(resolution);
		details.setFileSize(getVideoFileSize());
		return details;
    }
	
	/**
	 * Returns the Content-Length in bytes from a HEAD request, -1 on an I/O error, and 0 if the
	 * URL cannot be parsed.
	 */
	public int getVideoFileSize(){
        int result = 0;
        URL url;
        URLConnection conn = null;
        try {
            url = new URL(getUrl());

            conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("HEAD");
            }

            // Opening the input stream sends the request, so the response headers are available to
            // getContentLength.
            conn.getInputStream();

            return conn.getContentLength();
        } catch (MalformedURLException e) {
        	
        } catch (IOException e) {
        	return -1;
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return result;
    }
	
	@Override
    protected void onPostExecute(VideoDetails details) {
        super.onPostExecute(details);
        // A null result skips the callback.
        if(details!=null)
        getListener().onDetailsRetrieved(details);
    }

	public OnVideoDetailsListener getListener() {
		return listener;
	}

	public void setListener(OnVideoDetailsListener listener) {
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
