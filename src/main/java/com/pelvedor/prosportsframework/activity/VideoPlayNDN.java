package com.pelvedor.prosportsframework.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvedor.prosportsframework.utils.Const;

/**
 * Plays the video whose id arrives in the "vid" extra, from the video path of the app's server.
 */
public class VideoPlayNDN extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String vid = getIntent().getStringExtra("vid");
		VideoView video = new VideoView(this);
		video.setMediaController(new MediaController(this));
		setContentView(video);
		// Uri.encode keeps the id in one path segment: id "a/b" gives SERVER_URL +
		// "video/a%2Fb.mp4".
		video.setVideoURI(Uri.parse(Const.SERVER_URL + "video/" + Uri.encode(vid) + ".mp4"));
		video.start();
	}
}
