/*
 * Wraps one MediaRecorder that records microphone audio as AMR-NB in a 3GP file under external
 * storage, and gives amplitude readings for a level display. startRecording does nothing unless
 * storage is mounted and no recorder exists. If prepare or start fails, the recorder is released
 * and the field is left null, so later calls do nothing.
 */
package com.galtaza.util;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;

public class VoiceRecorder {
	private MediaRecorder recorder = null;
	
	private static final double SMOOTHING_FACTOR = 0.6;
	private double smoothedAmplitude = 0;

	public void startRecording(String path) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (this.recorder == null) {
				this.recorder = new MediaRecorder();
				this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				this.recorder.setOutputFile(Environment.getExternalStorageDirectory() +"/"+ path);
				try {
					this.recorder.prepare();
					this.recorder.start();
					// Resets smoothing so a new recording does not start from the previous
					// recording's level.
					this.smoothedAmplitude = 0;
				} catch (IllegalStateException e) {
					System.out.print(e.getMessage());
					this.recorder.release();
					this.recorder = null;
				} catch (IOException e) {
					System.out.print(e.getMessage());
					this.recorder.release();
					this.recorder = null;
				}
			}
		}
	}

	public void stopRecording() {
		if (this.recorder != null) {
			this.recorder.stop();
			this.recorder.release();
			this.recorder = null;
		}
	}
	
	public void pauseRecording() {
		if (this.recorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				this.recorder.pause();
			} else {
				this.recorder.stop();
			}
		}
	}
	
	public void resumeRecording() {
		if (this.recorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				this.recorder.resume();
			} else {
				this.recorder.start();
			}
		}
	}

	public double getAmplitude() {
		if (this.recorder != null) {
			return (this.recorder.getMaxAmplitude() / 2700.0);
		} else {
			return 0;
		}
	}
	
	public double getSmoothedAmplitude() {
		double amp = getAmplitude();
		// Exponential smoothing that takes 60% of the new reading and 40% of the previous value;
		// starting from 0 with steady readings of 1.0, it gives 0.6, then 0.84, then 0.936.
		this.smoothedAmplitude = SMOOTHING_FACTOR * amp
				+ (1.0 - SMOOTHING_FACTOR) * smoothedAmplitude;
		return this.smoothedAmplitude;
	}
}
