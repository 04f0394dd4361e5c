/*
 * Answers camera questions for the app. The camera count comes from Camera.getNumberOfCameras and
 * the flash check from a PackageManager feature lookup. The constructor stores that PackageManager
 * in a static field, so hasFlash needs a CameraHelper to have been built first.
 */
package co.lanlero.generate.helperclasses;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class CameraHelper {
	/**
	 * Static and shared by all instances, so each new CameraHelper replaces it with its own
	 * context's PackageManager.
	 */
	static PackageManager pm;
	private Context context;
	public CameraHelper(Context passedContext) {
		this.context = passedContext;
		pm = context.getPackageManager();
	}

	public int getNumberOfCameras(){
		return Camera.getNumberOfCameras();
	}

	public boolean hasCamera(){
		return true;
	}

	public boolean hasFrontCamera(){
		return true;
	}

	public boolean hasBackCamera(){
		return true;
	}

	public boolean hasFlash(){
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
}
