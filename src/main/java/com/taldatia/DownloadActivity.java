/*
 * Screen for one video, which arrives as the serializable "video" extra. On creation it starts two
 * background tasks, one for the thumbnail and one for the file details, and the details task swaps
 * the loading view for the play and download controls. Play hands the same video to the player
 * screen. Download returns the video to the caller with result code 1, sends an analytics event
 * and closes. Resume and pause keep App's visibility flag in step with this screen.
 */
package com.taldatia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.taldatia.entity.Network;
import com.taldatia.entity.Video;
import com.taldatia.entity.VideoDetails;
import com.taldatia.network.GetThumbnail;
import com.taldatia.network.GetVideoDetails;
import com.taldatia.network.OnThumbnailListener;
import com.taldatia.network.OnVideoDetailsListener;
import com.renberia.R;

public class DownloadActivity extends Activity implements View.OnClickListener {

	TextView videoType;
	TextView videoSize;
	TextView videoDuration;
	TextView videoResolution;
	ImageView videoThumbnail;
	
	RelativeLayout loadingContainer;
	RelativeLayout downloadContainer;
	
	RelativeLayout btPlay;
	RelativeLayout btDownload;
	
	/**
	 * This is the object read from the intent; once the details task succeeds it also carries the
	 * fetched details, and it is what gets passed to the player and returned as the result.
	 */
	Video video;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		// With no extras there is no video to show, so the screen closes, and the return keeps the
		// rest of onCreate from using the null field.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			video = (Video) extras.getSerializable("video");
			Log.d("Video", video.getUrl());
		}else{
			finish();
			return;
		}
		
		videoType = (TextView) findViewById(R.id.videoType);
		videoSize = (TextView) findViewById(R.id.videoSize);
		videoDuration = (TextView) findViewById(R.id.videoDuration);
		videoResolution = (TextView) findViewById(R.id.videoResolution);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		downloadContainer = (RelativeLayout) findViewById(R.id.downloadContainer);
		
		btPlay = (RelativeLayout) findViewById(R.id.btPlay);
		btDownload = (RelativeLayout) findViewById(R.id.btDownload);
		
		btPlay.setOnClickListener(this);
		btDownload.setOnClickListener(this);
		
		// Both tasks run without waiting on each other, and either may finish first; only the
		// details task changes which container is visible.
		loadVideoThumnail();
		loadVideoDetails();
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
	
	public void loadVideoDetails(){
		
		GetVideoDetails detailsTask = new GetVideoDetails(this);
		detailsTask.setUrl(video.getUrl());
		// On failure the user gets a notice and the screen closes, so it never stays stuck on the
		// loading view. On success the four text fields are filled, the loading container is
		// hidden, the download container is shown, and the details are stored on the video so
		// later intents carry them.
		detailsTask.setListener(new OnVideoDetailsListener() {
			@Override
			public void onFail() {
				Toast.makeText(getApplicationContext(), getString(R.string.ntc_video_data), Toast.LENGTH_SHORT).show();
				finish();
			}
			
			@Override
			public void onDetailsRetrieved(VideoDetails vd) {
				videoType.setText(vd.getFileType());
				videoSize.setText(vd.getFormatedFileSize());
				videoResolution.setText(vd.getResolution());
				videoDuration.setText(vd.getFormatedDuration());
				loadingContainer.setVisibility(View.GONE);
				downloadContainer.setVisibility(View.VISIBLE);
				video.setDetails(vd);
			}
		});
		detailsTask.execute();
	}
	
	public void loadVideoThumnail(){
		videoThumbnail = (ImageView) findViewById(R.id.videoThumbnail);
		GetThumbnail thumbnailTask = new GetThumbnail();
		thumbnailTask.setUrl(video.getCoverPath());
		thumbnailTask.setListener(new OnThumbnailListener() {
			
			// A failed thumbnail is ignored, and the ImageView keeps whatever the layout gives it.
			@Override
			public void onFail() {
				
			}
			
			@Override
			public void onDownloaded(Bitmap thumbnail) {
				videoThumbnail.setImageBitmap(thumbnail);
			}
		});
		thumbnailTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets App's flag to true so other code can tell this screen is in the foreground; onPause
		// clears it again.
		App.downloadActivityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		App.downloadActivityPaused();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btPlay:
				// The player opens on top of this screen, which stays on the back stack.
				Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
				intent.putExtra("video", video);
				startActivity(intent);
			break;
			case R.id.btDownload:
				startDownload();
			break;
		}
	}
	
	public void startDownload(){
		Intent intent = new Intent();
		intent.putExtra("video", video);
		
		// Result code 1 with the video in the data intent tells the caller to download it; the
		// result is delivered when finish runs at the end.
		setResult(1, intent);
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		
		String network;
		try {
			// A failed network lookup only leaves the event label null; the result is already set,
			// so the download goes ahead either way.
			network = Network.getNetwork(video.getNetwork(), this).getName();
		} catch (Exception e) {
			// The download still goes ahead; the event only lacks its label.
			network = null;
		}
		
		easyTracker.send(MapBuilder
			    .createEvent("ui_action",     // Event category (required)
			                 "download",  // Event action (required)
			                 network,   // Event label
			                 null)            // Event value
			                 .build()
		);
		
		finish();
	}

}
