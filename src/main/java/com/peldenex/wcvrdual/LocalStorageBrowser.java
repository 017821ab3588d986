/*
 * Lists a folder on external storage newest first, and in a second, selectable mode lets the user
 * tick files and delete them. State is mostly static: updateFileList refills allEntries plus
 * folder-first photo and video lists from the static directory, then updateTitleAndButtons copies
 * allEntries into currentEntries, the list the adapter shows. Taps descend into folders, open
 * photos in PhotoViewer, open AVI files in MjpegPlayer and send other files to an ACTION_VIEW
 * video intent. PhotoViewer steps between photos by sending messages to changePhotoHandler, and
 * deletion runs through the static deleteHandler. The selectable instance started from the menu
 * never sets directory, so it lists the folder left in the static field by the browser that
 * launched it.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalStorageBrowser extends Activity implements
		View.OnClickListener,WiFiSDConfiguration {

	private static final int IMAGE_PICKER_SELECT = 200;
	private static final int PAGE_VIDEO = 0;
	private static final int PAGE_PHOTO = 1;
	private static Handler handler;
	private static Handler changePhotoHandler;
	/**
	 * The current instance, used by the static handlers and by updateFileList to build the inner
	 * comparator.
	 */
	public static LocalStorageBrowser workingActivity;
	private static File directory;
	private static List<File> allEntries = new ArrayList<File>();
	private static List<File> photoEntries = new ArrayList<File>();
	private static List<File> currentEntries = new ArrayList<File>();

	private List<File> videoEntries = new ArrayList<File>();
	private LocalFileListViewAdapter adapter;
	/**
	 * Position in photoEntries of the photo PhotoViewer shows, counting the folders placed ahead
	 * of photos.
	 */
	private static int photoIndex;
	/**
	 * Set while a photo change is in flight; further steps are ignored until message 3 clears it.
	 */
	static boolean isChangePhoto;
	public FsDirectory sd_directory;
	boolean isSelectable = false;
	/**
	 * True from launching a video until the next onResume, so onStop can tell a video launch from
	 * the app going to the background.
	 */
	private AtomicBoolean playVedio = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_storage);
		// The selectable extra picks the delete layout, whose setContentView replaces the one set
		// just above.
		isSelectable = getIntent().getBooleanExtra("selectable", false);
		if (isSelectable) {
			setContentView(R.layout.activity_local_storage_delete);
		}
		workingActivity = this;
		MainMenu.runningActivity = this;
		handler = new deleteHandler();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		String defaultPath = prefs.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
		// Only the normal browser sets the folder from the preference; mkdirs creates it when
		// missing.
		if (!isSelectable) {
			String rootPath = Environment.getExternalStorageDirectory()
				.toString() + "/" +  defaultPath;
			directory = new File(rootPath);
			directory.mkdirs();
		} else {
			Button btn = (Button) findViewById(R.id.delete_button);
			btn.setOnClickListener(this);
			btn = (Button) findViewById(R.id.cancel_select);
			btn.setOnClickListener(this);
			
		}
		// Must follow setting workingActivity, since updateFileList builds its comparator through
		// that field.
		updateFileList();
		ListView listView = (ListView) findViewById(R.id.local_fileListView);

		// The adapter holds currentEntries, which is refilled in place, so notifyDataSetChanged
		// picks up each refresh.
		adapter = new LocalFileListViewAdapter(this, currentEntries,
				isSelectable);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// allEntries and currentEntries hold the same order after each refresh, so pos
				// indexes either.
				File selectedEntry = allEntries.get(pos);
				if (selectedEntry.isDirectory() == true) {
					directory = selectedEntry;
					updateFileList();
					updateView();
				} else if (selectedEntry.isFile() == true) {
					if (DxtWiFi.isSupportedImageType(selectedEntry.getName())) {
						Intent intent = new Intent();
						intent.putExtra("type", PhotoViewer.TYPE_LOCAL_FILE);
						intent.putExtra("filename", selectedEntry.getPath());
						isChangePhoto = false;
						// Folders come first in photoEntries, so with two folders the first photo
						// gets index 2.
						photoIndex = photoEntries.indexOf(selectedEntry);
						PhotoViewer.changePhotoHandler = changePhotoHandler;
						intent.setClass(LocalStorageBrowser.this,
								PhotoViewer.class);
						startActivity(intent);
					} else { 
						// With no dot, lastIndexOf gives -1 and substring(0) compares the whole
						// name.
						int dot = selectedEntry.getName().lastIndexOf('.');
						String extension = selectedEntry.getName().substring(dot + 1);
						boolean isAVI = extension.equalsIgnoreCase("avi");
						if(isAVI){
							// The player gets its file through the static MjpegPlayer.localFile,
							// set before the activity starts.
							DxtWiFi.sdCard.prepareLocalMjpg(selectedEntry);
							Intent intent = new Intent();
							intent.putExtra("type", MjpegPlayer.TYPE_LOCAL_FILE);
							intent.putExtra("filename", selectedEntry.getName());
							MjpegPlayer.localFile = selectedEntry;	
							
							intent.setClass(LocalStorageBrowser.this,
								MjpegPlayer.class);
					 
							startActivity(intent);
						}else{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(selectedEntry);
							intent.setDataAndType(uri, "video/*");
							
							startActivity(intent);	
						}
						playVedio.set(true);
					} 
				}
			}
		});
		// Fills currentEntries first, then updatedLength resizes checked to match, because the
		// adapter sized it in its constructor from whatever currentEntries held earlier.
		updateTitleAndButtons();
		adapter.updatedLength(currentEntries.size());
		// Created after the click listener is attached, but the listener reads the static field
		// only when a photo is tapped.
		changePhotoHandler = new changePhotoHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playVedio.set(false);
		workingActivity = this;
		MainMenu.runningActivity = this;
		// Refreshes on every resume, e.g. after the selectable instance deletes files and
		// finishes.
		updateFileList();
		updateView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		if (!playVedio.get()&&MainMenu.isApplicationBroughtToBackground()) {
			DXTdebug.debug_Enter("Background!!");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The selectable instance gets the copy menu, whose select-all item is handled below; the
		// browser gets the delete menu.
		int resId = isSelectable ? R.menu.local_storage_copy
				: R.menu.local_storage_delete;
		getMenuInflater().inflate(resId, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_menu:
			directory = null;
			finish();
			return true;
		case R.id.action_delete:
			// The selectable instance lists the static directory already set by this browser.
			Intent intent = new Intent(this, LocalStorageBrowser.class);
			intent.putExtra("selectable", true);
			intent.putExtra("directory", directory.getAbsolutePath());
			startActivityForResult(intent, IMAGE_PICKER_SELECT);
			return true;
		case R.id.action_about:
			AboutDialog about = new AboutDialog(this);
			about.show();
			return true;
		case R.id.action_select_all:
			adapter.checkAll();
			ListView listView = (ListView) findViewById(R.id.local_fileListView);	
			// checkAll updates only the array, so rows already drawn are ticked here; hidden
			// folder boxes are left alone.
			for (int i = 0; i < listView.getChildCount(); i++) {
				View rowView = listView.getChildAt(i);
				CheckBox checkBox = (CheckBox) rowView
						.findViewById(R.id.file_selected);	
				if(checkBox.getVisibility() == View.VISIBLE) checkBox.setChecked(true);
			}
		}
		return super.onOptionsItemSelected(item);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSelectable) {
				finish();
				return true;
			} else if (directory == null) {
				finish();
				return true;
			} else {
				// Back from a folder named as the localPath preference (default "WCVRDUAL"),
				// matched regardless of case, closes the browser instead of going up.
				String rootName = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
				if (directory.getName().equalsIgnoreCase(rootName)) {
					finish();
					return true;
				}
				// At the filesystem root getParentFile gives null and the browser closes.
				directory = directory.getParentFile();
				if (directory == null)
					finish();
				else {
					updateFileList();
					updateView();
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DXTdebug.debug_trace("DXT: onActivityResult:requestCode=" + requestCode
				+ ",resultCode=" + resultCode);
	}

	private void updateFileList() {
		allEntries.clear();
		videoEntries.clear();
		photoEntries.clear();
		// listFiles gives null for a missing or unreadable folder, leaving every list empty.
		File[] results = directory.listFiles();
		if (results == null) return;
		// Two passes put folders ahead of files in the photo and video lists; names starting with
		// "." are skipped in both.
		for (File file : results) {
			if (file.isDirectory() == true
					&& file.getName().startsWith(".") == false) {
				allEntries.add(file);
				videoEntries.add(file);
				photoEntries.add(file);
			}
		}
		for (File file : results) {
			if (file.isFile() == true && file.getName().startsWith(".") == false) {
				allEntries.add(file);
				if (DxtWiFi.isSupportedImageType(file.getName())) {
					photoEntries.add(file);
				}
				if (DxtWiFi.isSupportedVideoType(file.getName())) {
					videoEntries.add(file);
				}
			}
		}

		Comparator<File> compare_dateM = workingActivity.new FileComparator();
		// Only allEntries is sorted, so folders and files mix by date there while photoEntries
		// keeps folders first.
		Collections.sort(allEntries, compare_dateM);
	}

	private void updateView() {
		updateTitleAndButtons();
		ListView listView = (ListView) findViewById(R.id.local_fileListView);
		LocalFileListViewAdapter adapter = (LocalFileListViewAdapter) listView
				.getAdapter();
		adapter.notifyDataSetChanged();
		// Resets every selection whenever the view refreshes.
		adapter.updatedLength(currentEntries.size());
	}

	private void updateTitleAndButtons() {
		String title = getString(R.string.title_activity_local_storage);
		if (directory != null) {
			title = title + " " + directory.getPath();
		}
		currentEntries.clear();
		currentEntries.addAll(allEntries);
		// The empty marker counts the raw folder listing, so a folder holding only hidden entries
		// is not marked empty.
		if (directory.listFiles() == null || directory.listFiles().length == 0) {
			title += " [" + getString(R.string.browse_empty) + "]";
		}
		setTitle(title);
	}

	public void dismissMe() {
		finish();
	}

	/**
	 * Orders newest first: a later lastModified returns -1, and equal times return 0.
	 */
	class FileComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			long lhs_dateM = lhs.lastModified();
			long rhs_dateM = rhs.lastModified();
			if (lhs_dateM > rhs_dateM) {
				return -1;
			} else if (lhs_dateM < rhs_dateM) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (isSelectable)
			switch (view.getId()) {
			case R.id.delete_button:
				int count = 0;
				for (int i = 0; i < adapter.checked.length; i++) {
					if (adapter.checked[i])
						count++;
				}
				// Sends only when something is ticked; the count goes in arg1, which the handler
				// does not read.
				if (count > 0) {
					Message message = handler.obtainMessage(
							0, count,
							0, null);
					handler.sendMessage(message);
				}
				break;
			case R.id.cancel_select:
				// Clears both the array and the boxes on rows already drawn, since the array alone
				// does not redraw them.
				for (int i = 0; i < adapter.checked.length; i++) {
					adapter.checked[i] = false;
				}
				ListView listView = (ListView) findViewById(R.id.local_fileListView);	
				for (int i = 0; i < listView.getChildCount(); i++) {
					View rowView = listView.getChildAt(i);
					CheckBox checkBox = (CheckBox) rowView
							.findViewById(R.id.file_selected);	
					checkBox.setChecked(false);
				}
				break;
			}
	}

	static class deleteHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Deletes the currentEntries item at each ticked index, then finishes so the
				// launching browser refreshes in onResume.
				for (int i = 0; i < workingActivity.adapter.checked.length; i++) {
					if (workingActivity.adapter.checked[i]) {
						File file = currentEntries.get(i);
						file.delete();
					}
				}
				workingActivity.finish();
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	static class changePhotoHandler extends Handler {
		public void handleMessage(Message msg) {
			// Message 1 steps back, 2 steps forward, and 3 marks the previous change as done.
			switch (msg.what) {
			case 1:
				changePhoto(photoIndex - 1);
				break;
			case 2:
				changePhoto(photoIndex + 1);
				break;
			case 3:
				isChangePhoto = false;
				break;
			}
		}
	}

	private static void changePhoto(int index) {
		// Steps past either end of photoEntries are ignored, as is any step while a change is
		// still in flight.
		if (index < 0 || index >= photoEntries.size())
			return;

		if (isChangePhoto)
			return;

		File selectedEntry = photoEntries.get(index);
		// Directories sit in photoEntries ahead of the photos, so a step can land on one. It has
		// no photo to show, so the step changes nothing and leaves the flag clear.
		if (selectedEntry.isFile() == true) {
			isChangePhoto = true;
			photoIndex = index;
			PhotoViewer.ChangePhoto(selectedEntry.getPath());
		}
	}
}
