/*
 * Plays a voice clip from a file path when its view is clicked, with a frame animation on the
 * ImageView while it plays. The static playState flag and mPlayerMeidaVoice reference are shared
 * by every instance, so one click first stops whichever clip is playing. Clicking the clip that is
 * already playing only stops it.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.galbetor.hshome.R;

import java.io.IOException;

public class PlayerMeidaVoice implements View.OnClickListener {
	private MediaPlayer mediaPlayer;
	/**
	 * Shared by all instances; set true only after a successful start, and cleared on completion,
	 * on failure and by stopPlayRecord.
	 */
	public static boolean playState = false;
	private String mVoicePath;
	private ImageView mImageVoice;
	private Context context;
	private AnimationDrawable anim;
	/**
	 * The instance whose clip last started successfully; onClick uses it to stop that clip.
	 */
	public static PlayerMeidaVoice mPlayerMeidaVoice = null;

	public PlayerMeidaVoice(Context context, String mVoicePath, ImageView mImageVoice) {
		this.context = context;
		this.mImageVoice = mImageVoice;
		this.mVoicePath = mVoicePath;
	}

	private void startVoice() {
		// The animation starts before prepare, so the view animates while the file loads; a failed
		// start undoes it below.
		startAnimotion();
		if (!playState) {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(mVoicePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				anim.stop();
				anim.start();
				playState = true;

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (playState) {
							stopAnimotion();
							playState = false;
							mediaPlayer.reset();
							mediaPlayer.release();
						}
					}
				});
				mPlayerMeidaVoice = this;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any exception above leaves playState false, so the animation is stopped and the
			// unused player is released.
			if (!playState) {
				stopAnimotion();
				mediaPlayer.release();
			}
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playState = false;
			} else {
				playState = false;
			}
			mediaPlayer.reset();
			mediaPlayer.release();
		}
	}
	
	private void startAnimotion(){
		mImageVoice.setBackgroundResource(R.drawable.voice_loading3);
		// The cast requires voice_loading3 to be an animation drawable; anim stays null until this
		// runs, and stopAnimotion depends on it.
		anim = (AnimationDrawable) mImageVoice.getBackground();
		anim.start();
	}
	
	private void stopAnimotion(){
		anim.stop();
		mImageVoice.setBackgroundResource(R.drawable.sound_l_4);
	}

	/**
	 * 　停止撥放聲音
	 */
	public void stopPlayRecord() {
		// Requires an earlier startAnimotion on this instance, since anim is set there.
		stopAnimotion();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		playState = false;
	}

	@Override
	public void onClick(View v) {
		// 如果有播放則直接停止播放
		if (playState) {
			// The static reference is the instance of the clip that is playing, maybe another one.
			mPlayerMeidaVoice.stopPlayRecord();
			// A matching path means the click was on the playing clip, so it only stops it; a
			// different path goes on to play this clip.
			if (mPlayerMeidaVoice.mVoicePath.equals(mVoicePath)) {
				return;
			}
		}
		startVoice();
	}
}
