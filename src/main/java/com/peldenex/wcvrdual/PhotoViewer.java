package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;

/**
 * Shows one photo, from the camera's card (extra "type" 0, the entry in processingFile) or from
 * the phone (type 1, extra "filename" is the path). Previous and next are asked of the browser
 * that opened it through changePhotoHandler (what 1 and 2); the browser answers with ChangePhoto,
 * and what 3 tells it the change is finished. A browser with no photo in that direction sends no
 * answer, so an unanswered request ends with a short notice and a what 3.
 */
public class PhotoViewer extends Activity
{
	public static final int TYPE_SD_BROWSE = 0;
	public static final int TYPE_LOCAL_FILE = 1;

	/**
	 * The card entry to show for type 0. SDBrowser sets it before opening and before ChangePhoto.
	 */
	public static FsDirectoryEntry processingFile;
	public static Handler changePhotoHandler;

	private static PhotoViewer workingActivity;

	private static final int MSG_PHOTO_PRE = 1;
	private static final int MSG_PHOTO_NEXT = 2;
	private static final int MSG_PHOTO_STOP = 3;

	/**
	 * ChangePhoto runs inside the browser's handling of the request, so a request still
	 * unanswered after this long has no photo to go to.
	 */
	private static final int NO_ANSWER_DELAY = 1000;

	private int showType = TYPE_SD_BROWSE;
	private ImageView imageView;
	private TextView statusText;
	private Button previousButton;
	private Button nextButton;
	private FsDirectoryEntry loadingEntry = null;
	private boolean changing = false;
	private Handler loadHandler;
	private final Handler timeoutHandler = new Handler();

	private final Runnable noAnswer = new Runnable() {
		public void run() {
			Toast.makeText(PhotoViewer.this, R.string.photo_viewer_no_more, Toast.LENGTH_SHORT).show();
			sendToBrowser(MSG_PHOTO_STOP);
		}
	};

	/**
	 * Answers from DxtWiFi.loadImage: what 0 carries the Bitmap, what 1 the progress in arg2 (%),
	 * what 3 an error.
	 */
	@SuppressLint("HandlerLeak")
	class LoadImageHandler extends Handler
	{
		public void handleMessage(Message msg) {
			if (isFinishing() || loadingEntry == null)
				return;
			switch (msg.what)
			{
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				loadingEntry = null;
				showBitmap((Bitmap) msg.obj);
				break;
			case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				statusText.setText(getString(R.string.image_loading) + " " + msg.arg2 + "%");
				break;
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				DXTdebug.debug_trace("DXT: PhotoViewer load error, code=" + msg.arg1);
				loadingEntry = null;
				showBitmap(null);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		workingActivity = this;
		MainMenu.runningActivity = this;
		loadHandler = new LoadImageHandler();

		imageView = (ImageView) findViewById(R.id.photo_image);
		statusText = (TextView) findViewById(R.id.photo_status);
		previousButton = (Button) findViewById(R.id.photo_previous);
		nextButton = (Button) findViewById(R.id.photo_next);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestPhoto(MSG_PHOTO_PRE);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestPhoto(MSG_PHOTO_NEXT);
			}
		});

		Intent intent = getIntent();
		showType = intent.getIntExtra("type", TYPE_SD_BROWSE);
		showPhoto(intent.getStringExtra("filename"));
	}

	/**
	 * Called by SDBrowser (entry name, with processingFile already set) and LocalStorageBrowser
	 * (file path) on the UI thread. Shows that photo, then sends what 3.
	 */
	public static void ChangePhoto(String nameOrPath) {
		PhotoViewer viewer = workingActivity;
		if (viewer == null || viewer.isFinishing()) {
			sendToBrowser(MSG_PHOTO_STOP);
			return;
		}
		viewer.timeoutHandler.removeCallbacks(viewer.noAnswer);
		viewer.changing = true;
		viewer.showPhoto(nameOrPath);
	}

	private void requestPhoto(int what) {
		if (changePhotoHandler == null)
			return;
		timeoutHandler.removeCallbacks(noAnswer);
		timeoutHandler.postDelayed(noAnswer, NO_ANSWER_DELAY);
		sendToBrowser(what);
	}

	private static void sendToBrowser(int what) {
		Handler handler = changePhotoHandler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what));
	}

	private void showPhoto(String nameOrPath) {
		DXTdebug.debug_trace("DXT: PhotoViewer showPhoto " + nameOrPath);
		setButtonsEnabled(false);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(R.string.image_loading);
		if (showType == TYPE_LOCAL_FILE) {
			if (nameOrPath != null)
				setTitle(new File(nameOrPath).getName());
			showBitmap(decodeLocalFile(nameOrPath));
		} else {
			FsDirectoryEntry entry = processingFile;
			setTitle(entry != null ? entry.getName() : (nameOrPath != null ? nameOrPath : ""));
			if (entry == null || DxtWiFi.sdCard == null) {
				showBitmap(null);
				return;
			}
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			loadingEntry = entry;
			try {
				DxtWiFi.sdCard.loadImage(entry, loadHandler, metrics.widthPixels, metrics.heightPixels);
			} catch (Exception e) {
				e.printStackTrace();
				loadingEntry = null;
				showBitmap(null);
			}
		}
	}

	/**
	 * Decodes at a power-of-two reduction that still covers the screen, so large photos fit in
	 * memory.
	 */
	private Bitmap decodeLocalFile(String path) {
		if (path == null)
			return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
			int sample = 1;
			while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null bitmap shows the failure text. A finished change is reported with what 3.
	 */
	private void showBitmap(Bitmap bmp) {
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			statusText.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(null);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.photo_viewer_load_failed);
		}
		setButtonsEnabled(true);
		if (changing) {
			changing = false;
			sendToBrowser(MSG_PHOTO_STOP);
		}
	}

	private void setButtonsEnabled(boolean enabled) {
		boolean canStep = enabled && changePhotoHandler != null;
		previousButton.setEnabled(canStep);
		nextButton.setEnabled(canStep);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timeoutHandler.removeCallbacks(noAnswer);
		if (loadingEntry != null) {
			try {
				DxtWiFi.sdCard.cancelFileLoading(loadingEntry);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingEntry = null;
		}
		if (changing) {
			changing = false;
			sendToBrowser(MSG_PHOTO_STOP);
		}
		if (workingActivity == this)
			workingActivity = null;
	}
}
