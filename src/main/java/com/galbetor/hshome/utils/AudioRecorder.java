/*
 * Records microphone audio as AMR narrowband into the path given at construction. start builds and
 * starts a new MediaRecorder and notes the start time. stop ends and releases the recorder and
 * returns the whole seconds that elapsed.
 */
package com.galbetor.hshome.utils;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 聊天语音录音：录到构造时给出的文件里，stop()返回录音秒数
 */
public class AudioRecorder {
	private MediaRecorder recorder;
	private String path;
	private long startTime;

	/**
	 * @param path 录音文件的完整路径
	 */
	public AudioRecorder(String path) {
		this.path = path;
	}

	/**
	 * 开始录音
	 */
	public void start() throws IOException {
		// MediaRecorder needs this order: source, then format, then encoder and file, then prepare
		// before start. Otherwise it throws IllegalStateException.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
		startTime = System.currentTimeMillis();
	}

	/**
	 * 停止录音
	 * @return 录音秒数，不满一秒为0
	 */
	public int stop() {
		// A stop with no earlier start, or a second stop, returns 0.
		if (recorder == null) {
			return 0;
		}
		// Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0.
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短时stop会抛异常，文件无效
			seconds = 0;
		}
		recorder.release();
		recorder = null;
		return seconds;
	}

	public String getPath() {
		return path;
	}
}
