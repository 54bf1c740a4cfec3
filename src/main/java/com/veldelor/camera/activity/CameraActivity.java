/*
 * Shows a live camera preview. When the shutter button is pressed, it saves the JPEG under
 * Atutor/camera on external storage and returns its path as the "imgPath" extra with RESULT_OK.
 * onResume opens the camera and onPause releases it, while the surface arrives through the
 * SurfaceHolder callbacks. Preview needs both the camera and the holder, so it starts from
 * whichever of onResume or surfaceCreated comes second. The activity stores itself in
 * UserInfoApplication.cameraActivity while alive.
 */
package com.veldelor.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照：预览，按快门保存JPEG到SD卡，返回 imgPath
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		// The static reference lets other code reach this activity, and onDestroy clears it.
		UserInfoApplication.cameraActivity = this;
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
		surfaceView.getHolder().addCallback(this);
		findViewById(R.id.btn_shutter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the JPEG callback is passed; no shutter or raw callback is used.
				camera.takePicture(null, null, jpegCallback);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// If the surface already exists, for example when coming back from a pause, preview starts
		// now; otherwise surfaceCreated starts it.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing in onPause gives the camera back to the system, which is why onResume opens it
		// again.
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	protected void onDestroy() {
		UserInfoApplication.cameraActivity = null;
		super.onDestroy();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		// The camera may not be open yet, in which case onResume starts the preview once it opens
		// the camera.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the holder makes the next onResume wait for surfaceCreated before starting the
		// preview.
		holder = null;
	}

	/**
	 * 拍照完成：保存图片，把路径返回给调用者
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Atutor/camera/");
			// The mkdirs result is ignored. If the folder can't be made, the write below throws
			// and the activity closes without a result.
			dir.mkdirs();
			// Each file is named by the current millisecond count, so one folder holds every shot.
			String path = dir.getPath() + "/" + System.currentTimeMillis() + ".jpg";
			try {
				FileOutputStream out = new FileOutputStream(path);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On a write failure the activity finishes without setResult, so the caller sees
				// RESULT_CANCELED.
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("imgPath", path);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
