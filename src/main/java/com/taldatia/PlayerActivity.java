package com.taldatia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.taldatia.entity.Video;
import com.renberia.R;

/**
 * Plays the video of the intent's "video" extra with media controls: the saved file once the
 * download is completed, the remote URL before that.
 */
public class PlayerActivity extends Activity {

	VideoView playerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		Video video = (Video) getIntent().getSerializableExtra("video");
		playerView = (VideoView) findViewById(R.id.playerView);
		playerView.setMediaController(new MediaController(this));
		playerView.setVideoPath(video.isCompleted() ? video.getFilePath() : video.getUrl());
		playerView.start();
	}

}
