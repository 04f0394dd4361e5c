/*
 * Uses a MediaRecorder as a microphone level meter. Audio is recorded to /dev/null, so nothing is
 * kept, and getMaxAmplitude is scaled to a percentage. resumeMicHelper configures and starts
 * recording, pauseMicHelper stops it and resets the recorder for the next resume, and
 * killMicHelper releases it for good. The isActive flag keeps a second resume from configuring an
 * already running recorder.
 */
package co.lanlero.generate.helperclasses;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class MicHelper{

	/**
	 * Largest 16-bit sample value, used as the full-scale level for the amplitude reading.
	 */
	private static final double MAX_AMP = 32767;
	private Boolean isActive = false;
	private MediaRecorder media = null;
	private final static String TAG = "GENERATE_MIC_HELPER";

	public MicHelper(){
		Log.d(TAG,"MicHelper init");
		media = new MediaRecorder();
	}
	
	private void setupMicHelper(){
		Log.d(TAG,"setupMicHelper()");
		media.setAudioSource(MediaRecorder.AudioSource.MIC);
		media.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		media.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Writing to /dev/null drops the encoded audio, so the recorder serves only for amplitude
		// readings.
		media.setOutputFile("/dev/null");
		try {
			media.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
	}

	private void startMicHelper(){
		if(!isActive){
		try{
		media.start();
		}catch(Exception e){
			Log.d(TAG,e.toString());
		}
		} else {
			Log.d(TAG,"MicHelper cant START cause its already active!!");
		}
	}
	private void stopMicHelper(){
		if(media!=null){
			try{
			media.stop();
			// Reset puts the recorder back in its initial state, which lets setupMicHelper set the
			// source, format and encoder again on the next resume.
			media.reset();
			}catch(Exception e){
				Log.d(TAG,e.toString());
			}
		} else{
			Log.d(TAG, "MicHelper cant STOP cause its null ??");
		}
		
	}
	public void killMicHelper(){
		if(media!=null){
			media.reset();
			// Release frees the native recorder. After media is set to null, both amplitude
			// getters return 0.
			media.release();
			media = null;
			isActive = false;
		} else {
			Log.d(TAG, "MicHelper cant DIE cause its null ??");
		}
	}

	public void pauseMicHelper(){
		stopMicHelper();
		isActive = false;
	}

	public void resumeMicHelper(){
		if(!isActive){
			setupMicHelper();
			startMicHelper();
			isActive = true;
		}
	}
	public Boolean isMicHelperActive(){
		return isActive;
	}
	private double getRawAmplitude(){
		// getMaxAmplitude gives the peak since the previous call. Dividing by 32767 maps it to
		// 0..1, so a peak of 16384 gives about 0.5.
		return media!=null?(media.getMaxAmplitude()/MAX_AMP):0;
	}

	public int getPercentangeAmplitude(){
		// The cast truncates: 0.5 becomes 50 and 0.009 becomes 0. With no recorder the result is
		// 0.
		return media!=null?(int) (getRawAmplitude()*100):0;
	}
}
