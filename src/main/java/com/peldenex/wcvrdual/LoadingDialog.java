/*
 * Downloads a list of selected card entries, one at a time, into a folder on external storage
 * while showing per-dialog progress. The constructor registers a static FileEventHandler with
 * DxtWiFi.sdCard and stores the dialog in the static workingDialog, through which that handler
 * reaches it. onCreate sums entry lengths on a background thread and posts 100 to start, 101 when
 * the phone is full, or an error. Message 100 leads to setTotalLength, which wires the button and
 * calls loadNextFile; each file is written on a worker thread, and each FILE_MSG_LOADING_COMPLETE
 * arriving on the handler starts the next. Dismissal closes any open stream, deletes the partial
 * file and unregisters the handler.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LoadingDialog extends Dialog implements
		DialogInterface.OnDismissListener, WiFiSDConfiguration {

	/**
	 * Private copy of the selection, walked in order by loadingIndex.
	 */
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	/**
	 * Index of the next entry to start; after the post-increment in loadNextFile it equals the
	 * 1-based number of the current file shown as "(n/total)".
	 */
	private int loadingIndex;
	/**
	 * Length of the entry being written, added to accumulativeData when its completion message
	 * arrives.
	 */
	private long loadingLength;
	/**
	 * Bytes of fully written entries; overall progress adds the current entry's progress to it.
	 */
	private long accumulativeData = 0;
	/**
	 * The handler is static and acts only through this field, so every FileEventHandler works on
	 * whichever dialog was constructed last.
	 */
	public static LoadingDialog workingDialog;
	private Handler fileHandler;
	/**
	 * Set when all files are done or the dialog is dismissed; it blocks a late start message and
	 * suppresses error messages after dismissal.
	 */
	private boolean completed = false;
	/**
	 * Target of the write in progress; cleared after a successful write so onDismiss deletes only
	 * unfinished files.
	 */
	private File loadingFile = null;
	/** The file the current entry is saved as, numbered suffix included; rescanned when done. */
	private volatile File savedFile = null;
	private FileOutputStream fileOutputStream;
	/**
	 * Static so the static handler can compute percentages; the sizing thread resets it to 0
	 * before summing.
	 */
	private static long totalLength;
	private Context context;
	private WifiManager wifiManager;

	public LoadingDialog(Context context, List<FsDirectoryEntry> selectedFiles) {
		super(context);
		this.context = context;
		files.addAll(selectedFiles);
		workingDialog = this;
		fileHandler = new FileEventHandler();
		DxtWiFi.sdCard.addFileHandler(fileHandler);
		setOnDismissListener(this);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must be an Activity for this cast; files.get(0) below needs a non-empty
		// selection.
		Activity activity = (Activity) context;
		LayoutInflater factory = activity.getLayoutInflater();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View view = factory.inflate(R.layout.dialog_loading, null);
		this.setContentView(view);
		this.setTitle(R.string.download);
		this.setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.textLoadingFile)).setText(files.get(0)
				.getName() + " (1/" + files.size() + ")");
		// Sums the entry lengths off the UI thread and compares them with free space. It then
		// posts 100 to start the download or 101 to report a full phone, or 3 (failure) when a
		// length cannot be read.
		new Thread() {
			public void run() {
				totalLength = 0;
				try {
					for (FsDirectoryEntry fsDirectoryEntry : files) {
						// A single unreadable length aborts the whole sum and reports a failure
						// instead.
						totalLength += fsDirectoryEntry.getFile().getLength();
					}

					int what = 100;

					long availableExternalMemmorySize = getAvailableExternalMemorySize();

					// For example 400 MB selected against 350 MB free gives 101.
					if (totalLength > availableExternalMemmorySize) {
						what = 101;
					}

					// arg1 carries the total cast to int, but setTotalLength does not read it;
					// progress uses the static long totalLength.
					Message message = fileHandler.obtainMessage(what,
							(int) totalLength, 0);
					fileHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					fileHandler.sendMessage(fileHandler.obtainMessage(DxtWiFi.FILE_MSG_LOADING_ERROR));
				}
			}
		}.start();
	}

	@Override
	protected void onStop() {
		// Leaving the screen dismisses the dialog, which stops the download through onDismiss.
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		this.dismiss();
	}
	private StatFs getStatFs(String path) {
		// Returns null if StatFs cannot be built; calculateAvailableBytes turns that into 0, so
		// any non-empty selection is then reported as phone full.
		StatFs statFs = null;
		try {
			statFs = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statFs;
	}
	@SuppressLint("NewApi")
	private long calculateAvailableBytes(StatFs statFs) {
		if (statFs != null) {
			// API 18+ reports bytes directly; older levels multiply blocks by block size, e.g.
			// 1000 free blocks of 4096 bytes give 4,096,000.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return statFs.getAvailableBytes();
			} else {
				long blockSizeInBytes = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				return availableBlocks * blockSizeInBytes;
			}

		}
		return 0;
	}
	
	private long getAvailableExternalMemorySize() {// 获取可用空间
		return calculateAvailableBytes(getStatFs(getExternalMemoryPath()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back and dismisses, so the same cleanup runs as for the button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadNextFile() {
		// A positive index means the previous file has finished. It is rescanned so media apps see
		// it, under the name it was saved as, if that file exists.
		if (loadingIndex > 0) {
			// scan file
			File file = savedFile;
			// savedFile is set by the worker thread before writing; it is volatile so this thread
			// sees the latest name.
			if (file.exists()) {
				try {
					MediaScannerConnection.scanFile(context,
							new String[] { file.toString() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {

								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// After the last entry the button reads confirm, and its listener from setTotalLength then
		// also finishes the other screens.
		if (loadingIndex >= files.size()) {
			completed = true;
			((TextView) findViewById(R.id.textLoadingFile))
					.setText(R.string.download_complete);
			((Button) findViewById(R.id.buttonDismiss))
					.setText(R.string.confirm);
			return;
		}
		// Post-increment leaves loadingIndex 1-based for the label below.
		final FsDirectoryEntry fsDirectoryEntry = files.get(loadingIndex++);
		// setup thumbs
		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		boolean looksLikeImage = DxtWiFi
				.isSupportedImageType(fsDirectoryEntry.getName());
		if (looksLikeImage) {
			int dot = fsDirectoryEntry.getName().lastIndexOf(".");
			// dot > 0 rejects names such as ".jpg"; "IMG.JPG" matches since the suffix is compared
			// ignoring case.
			boolean isJPG = dot > 0
					&& fsDirectoryEntry.getName().substring(dot + 1)
							.equalsIgnoreCase("jpg");
			if (isJPG) {
				// A cached thumbnail from the file list is shown when one exists; otherwise a
				// generic image icon.
				Object thumbBmp = FileListViewAdapter.fsToBmp
						.get(fsDirectoryEntry);

				if (thumbBmp != null) {
					thumb.setImageBitmap(FileListViewAdapter.fsToBmp
							.get(fsDirectoryEntry));
				} else {
					thumb.setImageResource(R.drawable.browse_btn4);
				}

			} else {
				if (DxtWiFi.isSupportedRAWType(fsDirectoryEntry.getName())) {
					thumb.setImageResource(R.drawable.browse_btn_raw);
				} else {
					thumb.setImageResource(R.drawable.browse_btn4);
				}
			}

		} else if (DxtWiFi.isSupportedMusicType(fsDirectoryEntry.getName())) {
			thumb.setImageResource(R.drawable.browse_btn2);
		} else if (DxtWiFi.isSupportedVideoType(fsDirectoryEntry.getName())) {
			thumb.setImageResource(R.drawable.browse_btn3);
		} else {
			thumb.setImageResource(R.drawable.browse_btn5);
		}

		((TextView) findViewById(R.id.textLoadingFile))
				.setText(fsDirectoryEntry.getName() + " (" + loadingIndex + "/"
						+ files.size() + ")");
		try {
			// If the length cannot be read, the previous entry's length stays and is what
			// completion adds.
			loadingLength = fsDirectoryEntry.getFile().getLength();
		} catch (Exception e) {
			e.printStackTrace();
		}

		new Thread() {
			@Override
			public void run() {
				try {
					/* sd card path */
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					// Destination is a preference-chosen folder under the external storage root,
					// created if absent.
					String localPathSD = prefs.getString(PREF_LOCAL_PATH,
							DEFAULT_LOCAL_PATH);
					String string = Environment.getExternalStorageDirectory()
							.toString() + "/" + localPathSD;
					/* local path */
					File dstFile = new File(string);
					if (!dstFile.exists())
						dstFile.mkdirs();
					String name = fsDirectoryEntry.getName();
					if (DxtWiFi.isSupportedRAWType(name)) {
						// RAW entries are saved under the name RAWtoJPG returns.
						name = DxtWiFi.RAWtoJPG(name);
					}
					loadingFile = new File(dstFile, name);
					// On a clash the name gets a numbered suffix before the extension: with
					// "a.jpg" present it tries "a_1.jpg", then "a_2.jpg" and so on; "a" becomes
					// "a_1".
					if (loadingFile.exists()) {
						int newIndex = 2;
						int indexOfPeriod = name.lastIndexOf(".");
						String namePattern = indexOfPeriod != -1 ? name
								.substring(0, indexOfPeriod) : name;
						String tailPattern = indexOfPeriod != -1 ? name
								.substring(indexOfPeriod) : "";
						name = namePattern + "_1" + tailPattern;
						loadingFile = new File(dstFile, name);
						while (loadingFile.exists()) {
							name = namePattern + "_" + newIndex++ + tailPattern;
							loadingFile = new File(dstFile, name);
						}
					}
					// Records the final name so the next loadNextFile call rescans the right file.
					savedFile = loadingFile;
					DXTdebug.debug_trace("DXT: loadNextFile:"
							+ fsDirectoryEntry.getName());
					fileOutputStream = new FileOutputStream(loadingFile);
					// Writes the whole entry from offset 0 to its length into the stream.
					DxtWiFi.sdCard.writeFileTo(fileOutputStream,
							fsDirectoryEntry, 0, fsDirectoryEntry.getFile()
									.getLength());
					fileOutputStream.close();
					fileOutputStream = null;
					// Clearing loadingFile marks the write as finished so later cleanup will not
					// delete it.
					loadingFile = null;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// A partial file is deleted only when its size differs from the entry's; a
						// file already complete is kept.
						if (loadingFile != null
								&& loadingFile.length() != fsDirectoryEntry
										.getFile().getLength()) {
							loadingFile.delete();
							loadingFile = null;
						}
						fileOutputStream.close();
						fileOutputStream = null;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// After dismissal completed is true, so a write broken by closing the stream
					// shows no failure text.
					if (!completed) {
						Message message = fileHandler.obtainMessage(DxtWiFi.FILE_MSG_LOADING_ERROR);
						fileHandler.sendMessage(message);
					}
				}
			}
		}.start();
	}

	/**
	 * Replaces the label with the failure text and makes the button just close the dialog.
	 */
	private void loadFail() {
		((TextView) findViewById(R.id.textLoadingFile))
				.setText(R.string.download_failed);
		Button btn = (Button) findViewById(R.id.buttonDismiss);
		btn.setText(R.string.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.this.dismiss();
			}
		});
	}

	/**
	 * Shown when the size check finds too little space; no file is started.
	 */
	private void phoneFull() {
		((TextView) findViewById(R.id.textLoadingFile))
				.setText(R.string.phone_full);
		Button btn = (Button) findViewById(R.id.buttonDismiss);
		btn.setText(R.string.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.this.dismiss();
			}
		});
	}

	private void progressIndicator(long receivedLength, int percent) {
		// Clamps to the total: received 150 of 200 gives 0.75 and "75%", while 250 is cut to 200
		// and shows "100%".
		if (receivedLength > totalLength) {
			receivedLength = totalLength;
		}
		float progress = receivedLength / ((float) totalLength);
		int progressIndex = (int) (progress * 100);
		((TextView) findViewById(R.id.textLoadingIndicator))
				.setText(progressIndex + "%");
	}

	private void progressIndicator(String wifiQuality) {
		((TextView) findViewById(R.id.textLoadingIndicator))
				.setText(wifiQuality);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only an unfinished download needs cleanup: the open stream is closed and its partial
		// file deleted.
		if (!completed) {
			completed = true;
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
					fileOutputStream = null;
					loadingFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Unregistering runs on every dismissal so the card stops delivering messages to this
		// dialog.
		DxtWiFi.sdCard.removeFileHandler(fileHandler);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void setTotalLength(int totalLength) {
		ProgressBar pbBar = (ProgressBar) findViewById(R.id.total_progressing);
		// The bar works in percent, fed by the progress messages.
		pbBar.setMax(100);
		pbBar.setProgress(0);
		((Button) findViewById(R.id.buttonDismiss))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadingDialog.this.dismiss();
						// Once everything is downloaded, confirming also finishes the Downloader
						// and MjpegPlayer screens when they exist.
						if (completed) {
							if (Downloader.downloader != null)
								Downloader.downloader.finish();
							if (MjpegPlayer.mjpegPlayer != null)
								MjpegPlayer.mjpegPlayer.finish();
						}
					}
				});
		loadNextFile();
	}
	
	private String getExternalMemoryPath(){
		 // Root of external storage, whose free space is checked before downloading.
		 return Environment.getExternalStorageDirectory().getPath();
	}

	static class FileEventHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				// Adds the finished entry's length before starting the next, so overall progress
				// keeps counting from it.
				workingDialog.accumulativeData += workingDialog.loadingLength;
				workingDialog.loadNextFile();
				break;
			case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				ProgressBar pbBar = (ProgressBar) workingDialog
						.findViewById(R.id.total_progressing);
				FsDirectoryEntry fileEntry = (FsDirectoryEntry) msg.obj;
				// Per-entry progress is looked up by the entry in msg.obj; a missing value counts
				// as 0.
				Long progress = DxtWiFi.fileProgress.get(fileEntry);
				long progressValue = progress == null ? 0 : progress;
				// For example 300 bytes done, 50 of the current entry and a 1000-byte total give
				// 0.35, so the bar is set to 35.
				double progressPercent = (double) (workingDialog.accumulativeData + progressValue)
						/ totalLength;
				pbBar.setProgress((int) (progressPercent * 100));
				workingDialog.progressIndicator(workingDialog.accumulativeData
						+ progressValue, msg.arg2);
				break;
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				workingDialog.loadFail();
				break;
			case 100:
				// A dialog dismissed meanwhile starts no download.
				if (!workingDialog.completed)
					workingDialog.setTotalLength(msg.arg1);
				break;
			case 101:
				workingDialog.phoneFull();
				break;
			case 900:
				// 900 messages carry the status string built by WifiMonitor.
				workingDialog.progressIndicator((String) msg.obj);
				break;
			}

		}
	}
	
	/**
	 * Keeps the indicator text up to its first space, the percentage, and appends the current
	 * RSSI, so "42% wifi strength:-60" becomes "42%" plus the new value on the next run. It posts
	 * the string as message 900 so the UI thread sets it.
	 */
	class WifiMonitor extends TimerTask {
		public void run() {
			TextView text = (TextView) LoadingDialog.this
					.findViewById(R.id.textLoadingIndicator);
			String content = text.getText().toString();
			int indexOf = content.indexOf(" ");
			content = indexOf != -1 ? content.substring(0, indexOf)
					: content;
			String status = content
					+ " wifi strength:"
					+ LoadingDialog.this.wifiManager.getConnectionInfo()
							.getRssi();
			Message message = LoadingDialog.this.fileHandler.obtainMessage(
					900, 0, 0, status);
			LoadingDialog.this.fileHandler.sendMessage(message);
		}
	}
}
