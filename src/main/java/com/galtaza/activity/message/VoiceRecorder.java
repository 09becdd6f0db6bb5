/*
 * Records microphone audio as AMR narrowband to a path from the file cache and reports a smoothed
 * loudness level. startRecording must come first: until it succeeds, stop, pause and resume do
 * nothing and the amplitude readers return 0. stopRecording releases the recorder, so the next
 * start builds a new one.
 */
package com.galtaza.activity.message;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.FileCache;

import java.io.IOException;

public class VoiceRecorder {
	
	private final Context context;
	private MediaRecorder recorder = null;
	private FileCache fileManager;
	
	private static final double SMOOTHING_FACTOR = 0.6;
	private double smoothedAmplitude = 0;

	public VoiceRecorder(Context context) {
		this.context = context;
		if(fileManager==null){
			fileManager = ServiceLocator.getInstance(this.context).getFileStore();
		}
	}

	public void startRecording(String fileID) {
		
		// Without mounted external storage the call returns and no recording starts.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (recorder == null)
				recorder = new MediaRecorder();
			try {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				String fullPath = fileManager.createFilePath(fileID, null);
				recorder.setOutputFile(fullPath);
				recorder.prepare();
				recorder.start();
				smoothedAmplitude = 0;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				// On any setup failure the recorder is reset, released and cleared, so a later
				// start creates a new instance.
				recorder.reset();
				recorder.release();
				recorder = null;
			}
			
		} 
	}

	public void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				recorder.release();
				recorder = null;
			}
		}
	}
	
	public void pauseRecording(){
		if (recorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				recorder.pause();
			} else {
				// Before API level 24, MediaRecorder has no pause, so stop is called instead.
				recorder.stop();
			}
		}
	}
	
	public void resumeRecording(){
		if (recorder !=null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				recorder.resume();
			} else {
				recorder.start();
			}
		}
	}

	public double getAmplitude() {
		if (recorder != null) {
			// getMaxAmplitude reports the peak since the previous call and divides it by 2700; a
			// peak of 5400 gives 2.0.
			return (recorder.getMaxAmplitude() / 2700.0);
		} else {
			return 0;
		}
	}
	
	public double getSmoothedVolume(){
		double amp = getAmplitude();
		// The new reading gets weight 0.6 and the previous value 0.4. Starting from 0, a reading
		// of 2.0 gives 1.2, and a following reading of 0 gives 0.48.
		double smoothedVolume = (SMOOTHING_FACTOR * amp) + ((1 - SMOOTHING_FACTOR) * smoothedAmplitude);
		smoothedAmplitude = smoothedVolume;
		return smoothedVolume;
	}
}
