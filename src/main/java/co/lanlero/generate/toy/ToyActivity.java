/*
 * Runs a full-screen camera preview, or a still picked from the library, through a GPUImage filter
 * group, and turns a capture into a saved PNG or MP4 that is handed on to sharing or to login.
 * Filter choices go through GPUImageFilterTools with this activity as listener; the callback keeps
 * the group's list in filters and builds the adjuster that both the slider and the microphone tick
 * drive. The camera is opened in onResume only while mediaState is camera, and released in onPause
 * after any recording is stopped. The record mode is kept on the Generate application object.
 */
package co.lanlero.generate.toy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import co.lanlero.generate.R;
import co.lanlero.generate.app.Generate;
import co.lanlero.generate.gpuimage.GPUImageFilterTools;
import co.lanlero.generate.helperclasses.CameraHelper;
import co.lanlero.generate.helperclasses.Constants;
import co.lanlero.generate.helperclasses.FileHelper;
import co.lanlero.generate.helperclasses.MicHelper;
import co.lanlero.generate.helperclasses.TooltipManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMaskFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera toy: the camera (or a library still) shown through a chain of filters. A pick puts a
 * filter in the current slot of the chain and the slider, or the microphone, adjusts it. Lock keeps
 * that filter and gives the next pick a new slot. A capture is saved and passed on to sharing, or
 * to log in first when nobody is signed in.
 */
public class ToyActivity extends Activity implements GPUImageFilterTools.OnGpuImageFilterChosenListener {
	private static final String TAG = "GENERATE_TOY";
	/**
	 * Intent action of the sharing screen; it is also passed to login as the screen to return to.
	 */
	private static final String SHARING = "android.intent.action.SHARING";
	/**
	 * Request codes for startActivityForResult: PICK_MEDIA replaces the camera with library media,
	 * PICK_SECOND_INPUT supplies the extra image a two-input filter needs.
	 */
	private static final int PICK_MEDIA = 1, PICK_SECOND_INPUT = 2;
	/**
	 * Milliseconds between microphone readings while the audio toggle is on, so about ten
	 * adjustments a second.
	 */
	private static final int AUDIO_INTERVAL = 100;

	MixpanelAPI mixpanel;
	Generate generate;
	GPUImage gpuImage;
	GLSurfaceView surfaceView;
	CameraHelper cameraHelper;
	MicHelper micHelper;
	Camera camera;
	MediaRecorder recorder;
	/**
	 * Which camera startCamera opens; flipped by the switch button and reported in the capture
	 * event.
	 */
	boolean frontCamera = false;

	/**
	 * The filter list of the group GPUImage draws, replaced on each filter callback and grown by
	 * the lock button.
	 */
	List<GPUImageFilter> filters;
	GPUImageFilterTools.FilterAdjuster adjuster;
	/**
	 * currentSlot is the index in filters that the next pick targets; selectedFilterPosition is
	 * the picker position last chosen, reused when a second input arrives.
	 */
	int currentSlot = 0, selectedFilterPosition = 0;
	/**
	 * Extra image for filters with a second input; once set it is passed to later picks, so the
	 * library is not asked again.
	 */
	Bitmap[] secondInput;

	MEDIA_STATE mediaState = MEDIA_STATE.MEDIA_STATE_IS_CAMERA;
	ASPECT_RATIO aspectRatio = ASPECT_RATIO.NOT_SQUARE;
	Bitmap libraryImage;
	String videoPath;

	SeekBar slider;
	ToggleButton audioToggle;
	View lockButton, exitButton;
	final Handler audioHandler = new Handler();
	/**
	 * Reads the microphone level into the adjuster and reposts itself; it stops rescheduling once
	 * the mic helper is inactive, so pausing the helper ends the loop.
	 */
	final Runnable audioTick = new Runnable() {
		public void run() {
			if (micHelper.isMicHelperActive()) {
				if (adjuster != null) {
					adjuster.adjust(micHelper.getPercentangeAmplitude());
				}
				audioHandler.postDelayed(this, AUDIO_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toy_layout);

		//set it full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		mixpanel = Generate.mixpanel;
		generate = (Generate) getApplication();
		// Only defaulted to still when unset, so a mode chosen earlier is kept.
		if (generate.getRecordState() == null) {
			generate.setRecordState(Generate.RECORD_STATE.RECORD_STATE_IS_STILL);
		}
		cameraHelper = new CameraHelper(this);
		micHelper = new MicHelper();

		surfaceView = (GLSurfaceView) findViewById(R.id.toy_surface);
		gpuImage = new GPUImage(this);
		gpuImage.setGLSurfaceView(surfaceView);

		// the first chain is a single CLEAR filter
		GPUImageFilterTools.chooseFilter(this, new int[] { 0 }, this);

		GridView filterPicker = (GridView) findViewById(R.id.toy_filters);
		filterPicker.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.filter_names)));
		filterPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFilterPosition = position;
				// The tools get the current list, slot and any second input, with this activity as
				// listener, whose callback replaces the adjuster.
				GPUImageFilterTools.chooseFilter(ToyActivity.this, filters, position, currentSlot, secondInput, ToyActivity.this);
				showTooltip(TooltipManager.LOCK_FILTERS, lockButton, TooltipManager.BOTTOM_LEFT);
			}
		});

		slider = (SeekBar) findViewById(R.id.toy_slider);
		// Progress 0 to 100 goes straight to adjuster.adjust; each newly chosen filter also starts
		// at the current progress.
		slider.setMax(100);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// No adjuster exists until the first filter callback.
				if (adjuster != null) {
					adjuster.adjust(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		lockButton = findViewById(R.id.toy_lock_btn);
		lockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the current slot keeps its filter; a pass-through slot takes the next pick
				filters.add(new GPUImageFilter());
				// Example: with filters [A] after one pick, lock gives [A, pass-through] and
				// currentSlot 1, so the next pick targets the pass-through and A stays.
				currentSlot = filters.size() - 1;
				// The group is rebuilt from the grown list; the adjuster still points at A until
				// the next pick.
				gpuImage.setFilter(new GPUImageFilterGroup(filters));
			}
		});

		View switchCamera = findViewById(R.id.toy_switch_camera_btn);
		switchCamera.setVisibility(cameraHelper.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		switchCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order matters: startCamera returns early while a camera is held, so the old one
				// must be released first for the new facing to open.
				frontCamera = !frontCamera;
				releaseCamera();
				startCamera();
			}
		});

		ToggleButton flashToggle = (ToggleButton) findViewById(R.id.toy_flash_toggle);
		flashToggle.setVisibility(cameraHelper.hasFlash() ? View.VISIBLE : View.GONE);
		flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The torch can only be set on an open camera; with none open the toggle changes
				// nothing.
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
			}
		});

		audioToggle = (ToggleButton) findViewById(R.id.toy_audio_toggle);
		audioToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Turning on starts the tick loop after one interval; turning off pauses the mic
				// and drops any pending tick.
				if (isChecked) {
					micHelper.resumeMicHelper();
					audioHandler.postDelayed(audioTick, AUDIO_INTERVAL);
				} else {
					micHelper.pauseMicHelper();
					audioHandler.removeCallbacks(audioTick);
				}
			}
		});

		((ToggleButton) findViewById(R.id.toy_aspect_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Only read when a still is saved, where square means a centre crop.
				aspectRatio = isChecked ? ASPECT_RATIO.SQUARE : ASPECT_RATIO.NOT_SQUARE;
			}
		});

		ToggleButton recordToggle = (ToggleButton) findViewById(R.id.toy_record_toggle);
		// Shows the mode kept on the application object, so the toggle matches it when the screen
		// opens again.
		recordToggle.setChecked(generate.getRecordState() == Generate.RECORD_STATE.RECORD_STATE_IS_VIDEO);
		recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				generate.setRecordState(isChecked ? Generate.RECORD_STATE.RECORD_STATE_IS_VIDEO
						: Generate.RECORD_STATE.RECORD_STATE_IS_STILL);
			}
		});

		findViewById(R.id.toy_library_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickFromLibrary("image/* video/*", PICK_MEDIA);
			}
		});

		findViewById(R.id.toy_capture_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture();
			}
		});

		exitButton = findViewById(R.id.toy_exit_btn);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// one tooltip shows at a time: exit is pointed at once enter has been seen
		surfaceView.post(new Runnable() {
			// Posted to the surface so it runs after layout, when the window size and exitButton's
			// screen position are known.
			public void run() {
				Point size = new Point();
				getWindowManager().getDefaultDisplay().getSize(size);
				// Points at the horizontal centre a third of the way down: on a 1080x1920 screen,
				// at (540, 640).
				generate.tooltipManager.showTooltip(TooltipManager.ENTER_TOY, new Point(size.x / 2, size.y / 3),
						TooltipManager.TOP_CENTER, false, ToyActivity.this);
				showTooltip(TooltipManager.EXIT_TOY, exitButton, TooltipManager.TOP_LEFT);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A library still or video stays in place; the camera only comes back in camera mode.
		if (mediaState == MEDIA_STATE.MEDIA_STATE_IS_CAMERA) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording in progress is stopped before the camera it uses is released.
		if (recorder != null) {
			stopRecording();
		}
		releaseCamera();
		// Unchecking runs the toggle listener, which pauses the mic and drops the pending tick.
		audioToggle.setChecked(false);
	}

	@Override
	protected void onDestroy() {
		// Drops any pending tick before the mic helper is killed, since the tick calls into it.
		audioHandler.removeCallbacks(audioTick);
		micHelper.killMicHelper();
		super.onDestroy();
	}

	/**
	 * The whole chain goes to GPUImage; the slider and the microphone adjust the filter just chosen.
	 */
	public void onGpuImageFilterChosenListener(GPUImageFilter filtergrp, GPUImageFilter filter, Boolean hasSecondaryInput) {
		// The cast requires the tools to hand back a GPUImageFilterGroup; its list becomes
		// filters, which lock and later picks work on.
		filters = ((GPUImageFilterGroup) filtergrp).getFilters();
		gpuImage.setFilter(filtergrp);
		// A new adjuster for each choice, so the slider and microphone drive only the filter just
		// placed, never earlier locked ones.
		adjuster = new GPUImageFilterTools.FilterAdjuster(filter);
		// slider can still be null if the first choice in onCreate calls back before the slider is
		// found.
		if (slider != null) {
			adjuster.adjust(slider.getProgress());
		}
		// Only the first two-input pick asks the library; after that the kept secondInput is
		// passed along.
		if (hasSecondaryInput && secondInput == null) {
			showTooltip(filter instanceof GPUImageMaskFilter ? TooltipManager.SELECT_MASK : TooltipManager.SELECT_DISSOLVE,
					lockButton, TooltipManager.BOTTOM_LEFT);
			pickFromLibrary("image/*", PICK_SECOND_INPUT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without a uri, leaves everything as it was.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = getPath(data.getData());
		if (requestCode == PICK_SECOND_INPUT) {
			secondInput = new Bitmap[] { BitmapFactory.decodeFile(path) };
			// Repeats the same pick into the same slot, now with the image, so the filter is
			// rebuilt with its second input.
			GPUImageFilterTools.chooseFilter(this, filters, selectedFilterPosition, currentSlot, secondInput, this);
		} else if (requestCode == PICK_MEDIA) {
			// The camera is let go for either kind of library media, and onResume will not reopen
			// it because mediaState is no longer camera.
			releaseCamera();
			// Video is recognised only by an mp4 extension on the path; anything else is decoded
			// as a still.
			if (MimeTypeMap.getFileExtensionFromUrl(path).equals("mp4")) {
				// a video from the library goes on as it is
				mediaState = MEDIA_STATE.MEDIA_STATE_IS_LIBRARY_VIDEO;
				trackCapture();
				goOn(path);
			} else {
				mediaState = MEDIA_STATE.MEDIA_STATE_IS_LIBRARY_STILL;
				libraryImage = BitmapFactory.decodeFile(path);
				// GPUImage now filters this still instead of the camera; capture saves it through
				// saveStill.
				gpuImage.setImage(libraryImage);
			}
		}
	}

	private void pickFromLibrary(String type, int requestCode) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType(type);
		startActivityForResult(pick, requestCode);
	}

	/**
	 * A file uri gives its path directly; otherwise the DATA column of the first row from the
	 * content resolver is read, and the result is null when there is no cursor or no row.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		android.database.Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	private void startCamera() {
		if (camera != null) {
			return;
		}
		// The last camera whose facing matches is taken; if none matches, camera 0 is used.
		int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraHelper.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
			}
		}
		try {
			camera = Camera.open(cameraId);
			// Rotation 270 for the front camera and 90 for the back; the front image is also
			// flipped horizontally.
			gpuImage.setUpCamera(camera, frontCamera ? 270 : 90, frontCamera, false);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable To Open The Camera", e);
			camera = null;
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Checked in order: a library still is filtered and saved; in video mode one press starts a
	 * recording and the next stops it and goes on; otherwise a camera picture is taken.
	 */
	void capture() {
		if (mediaState == MEDIA_STATE.MEDIA_STATE_IS_LIBRARY_STILL) {
			saveStill(libraryImage);
		} else if (generate.getRecordState() == Generate.RECORD_STATE.RECORD_STATE_IS_VIDEO) {
			if (recorder == null) {
				startRecording();
			} else {
				stopRecording();
				trackCapture();
				goOn(videoPath);
			}
		} else if (camera != null) {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera taken) {
					// The JPEG bytes become a bitmap that goes through the same filtered save as a
					// library still.
					saveStill(BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			});
		}
	}

	private void saveStill(Bitmap input) {
		// GPUImage applies the current filter chain to the given bitmap, apart from the preview.
		Bitmap frame = gpuImage.getBitmapWithFilterApplied(input);
		if (aspectRatio == ASPECT_RATIO.SQUARE) {
			// Centre crop to the shorter side: a 1920x1080 frame gives a 1080 square starting at x
			// 420, y 0.
			int size = Math.min(frame.getWidth(), frame.getHeight());
			frame = Bitmap.createBitmap(frame, (frame.getWidth() - size) / 2, (frame.getHeight() - size) / 2, size, size);
		}
		// Tracking and navigation happen only when the file was written, since FileHelper calls no
		// listener when the write fails.
		FileHelper.saveBitmapPublic(this, frame, new FileHelper.OnBitmapSavedListener() {
			public void onBitmapSaved(String filename, Uri uri) {
				trackCapture();
				goOn(filename);
			}
		});
	}

	private void startRecording() {
		if (camera == null) {
			return;
		}
		// The path is chosen before recording so that stopping can hand the same file on; the name
		// uses the current time in milliseconds.
		videoPath = new File(FileHelper.getGeneratesFolder(), "GENERATE_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
		// The camera must be unlocked for MediaRecorder to use it, and the setters follow the
		// order MediaRecorder requires: sources, then format, then encoders and output file.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(videoPath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "Unable To Record", e);
			recorder.release();
			recorder = null;
			camera.lock();
		}
	}

	private void stopRecording() {
		try {
			// stop throws when no valid data was recorded, for example right after starting; the
			// recorder is still released and the camera relocked.
			recorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable To Stop Recording", e);
		}
		recorder.release();
		recorder = null;
		// Relocking returns the camera to this activity for the preview and later pictures.
		camera.lock();
	}

	/**
	 * Signed in, the media goes to sharing; signed out, to log in, which brings it back to sharing.
	 */
	private void goOn(String path) {
		Intent i;
		// Either way the path travels as the picture extra, and login also gets backto naming
		// sharing.
		if (Generate.getPrivateUser() != null) {
			i = new Intent(SHARING);
		} else {
			i = new Intent("android.intent.action.LOGIN");
			i.putExtra("backto", SHARING);
		}
		i.putExtra("picture", path);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	private void trackCapture() {
		// The event holds the media kind, camera side, each filter's class name in chain order,
		// whether audio drives it and the sign-in status; it is sent even if putting a value
		// failed.
		JSONObject props = new JSONObject();
		try {
			String media;
			// Library states win over the record mode, so a library video counts as a library
			// video even in video mode.
			if (mediaState == MEDIA_STATE.MEDIA_STATE_IS_LIBRARY_STILL) {
				media = Constants.kMixpanelCaptureValueLibraryStill;
			} else if (mediaState == MEDIA_STATE.MEDIA_STATE_IS_LIBRARY_VIDEO) {
				media = Constants.kMixpanelCaptureValueLibraryVideo;
			} else if (generate.getRecordState() == Generate.RECORD_STATE.RECORD_STATE_IS_VIDEO) {
				media = Constants.kMixpanelCaptureValueVideo;
			} else {
				media = Constants.kMixpanelCaptureValueStill;
			}
			props.put(Constants.kMixpanelCaptureKeyMediaState, media);
			props.put(Constants.kMixpanelCaptureKeyRecordState,
					frontCamera ? Constants.kMixpanelCaptureValueSelfie : Constants.kMixpanelCaptureValueNormal);
			props.put(Constants.kMixpanelCaptureKeyCameraPosition, frontCamera ? "front" : "back");
			JSONArray filterNames = new JSONArray();
			for (GPUImageFilter filter : filters) {
				filterNames.put(filter.getClass().getSimpleName());
			}
			props.put(Constants.kMixpanelCaptureKeyFilters, filterNames);
			props.put(Constants.kMixpanelCaptureKeyAudioReactive, audioToggle.isChecked());
			props.put(Constants.kMixpanelCaptureKeyUserStatus, Generate.getPrivateUser() != null
					? Constants.kMixpanelCaptureValueLoggedIn : Constants.kMixpanelCaptureValueNotLoggedIn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanel.track(Constants.kMixpanelEventCapture, props);
		mixpanel.getPeople().increment(Constants.kMixpanelPeopleKeyCaptures, 1);
	}

	/**
	 * The tooltip points at the anchor's top edge, horizontally centred: a 200-wide view at (40,
	 * 1500) gives (140, 1500).
	 */
	private void showTooltip(String key, View anchor, int direction) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		generate.tooltipManager.showTooltip(key, new Point(location[0] + anchor.getWidth() / 2, location[1]), direction, true, this);
	}
}
