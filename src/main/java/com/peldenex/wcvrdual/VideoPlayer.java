/*
 * Plays a video, downloading it first from the SD card when opened in SD-browse mode. The "type"
 * extra picks the mode. For a local file, "filename" is the full path. In the other modes, the
 * path is built under external storage from a preference. In browse mode, a worker thread sends
 * the length, copies processingFile into a FileOutputStream, then starts an external player.
 * VideoEventHandler updates the progress views through the static workingActivity. onDestroy
 * closes the stream, which the worker and UI thread share through a volatile field.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;

public class VideoPlayer extends Activity implements WiFiSDConfiguration {

	/**
	 * Must be set by the caller before browse mode starts; the worker thread reads it.
	 */
	public static FsDirectoryEntry processingFile;
	/**
	 * Volatile because the worker thread opens it while onDestroy on the UI thread may close it.
	 */
	private volatile FileOutputStream fileOutputStream = null ;
	/**
	 * Static so the static VideoEventHandler can reach the current screen.
	 */
	private static  VideoPlayer workingActivity;
	private int showType = 0 ;	
	static final int TYPE_SD_BROWSE = 0;
	static final int TYPE_LOCAL_FILE= 1;
	static final int TYPE_SHOOT_AND_VIEW= 2;
	private String path ;	
	private Handler videoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		
		workingActivity = this;
		MainMenu.runningActivity=this;
		Intent _intent = getIntent();
		showType = _intent.getIntExtra("type", TYPE_SD_BROWSE);
		if( showType == TYPE_LOCAL_FILE ){
			path = _intent.getStringExtra("filename");			
		}else{
			
			String title = getString(R.string.title_activity_video_player);
			// For example, with no preference set and filename "a.mp4", the path becomes external
			// storage + "/WCVRDUAL/a.mp4".
			String defaultLocalPath = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
			String destination_Path = Environment.getExternalStorageDirectory().toString()+"/"+defaultLocalPath;

			this.path = destination_Path+"/"+_intent.getStringExtra("filename");
			this.setTitle(title +" "+_intent.getStringExtra("filename"));
		}
		
		// Only SD browse starts a copy. The other types play the file at path at once.
		if( showType == TYPE_SD_BROWSE ){
			// Registered before the thread starts so the library's progress messages have a target
			// from the first write.
			videoHandler = new VideoEventHandler();
			DxtWiFi.sdCard.addFileHandler(videoHandler);
			new Thread() { 
				public void run() {
					try{	
						// Sent as message 100 before copying, so the bars get their maximum before
						// any progress arrives.
						int length = (int) processingFile.getFile().getLength();
						// 100: file length message
						Message msg = videoHandler.obtainMessage( 100, length, 0 );
						videoHandler.sendMessage( msg );
						File file = new File(path);
						fileOutputStream = new FileOutputStream(file);
						// A screen left before the stream was open has missed it in onDestroy.
						if( isFinishing() )
							abortVideoLoading();
						// Copies from offset 0 for the whole length.
						DxtWiFi.sdCard.writeFileTo(fileOutputStream, processingFile, 0L, processingFile.getFile().getLength());
						// The player opens only after writeFileTo returns. If an exception occurs,
						// no player is started; unless the screen was left, the failure is shown and
						// the screen closes.
						startVideoPlayer();
					}catch(Exception e ) {						
						DXTdebug.debug_exception("DXT: Abort video loading");
						e.printStackTrace();						
						if( !isFinishing() )
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(VideoPlayer.this, R.string.download_failed, Toast.LENGTH_LONG).show();
									finish();
								}
							});
					}
					// Runs after both success and failure, so the stream is closed either way.
					if( fileOutputStream != null ){
						try {
							fileOutputStream.close();
							fileOutputStream = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}else
			startVideoPlayer();
	}
	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		if( MainMenu.isApplicationBroughtToBackground() )
			DXTdebug.debug_Enter("Background!!");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		getMenuInflater().inflate(R.menu.video_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch ( id ) {
			case R.id.action_about:
				new AboutDialog( this ).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Closing the stream first means later writes by the worker hit a closed FileOutputStream,
		// which throws IOException.
		abortVideoLoading();
		if( videoHandler != null ){
			DxtWiFi.sdCard.removeFileHandler( videoHandler );
		}
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void abortVideoLoading(){
		if( fileOutputStream != null ){
			try {
				fileOutputStream.close();
				fileOutputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startVideoPlayer() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		startActivityForResult(intent, 0);
	}
	/**
	 * Any result closes this screen, whatever the request code.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		finish();
	}

	/**
	 * Both bars take the length as their maximum, and progress messages' arg1 is measured against
	 * it. The cancel button is wired only here, once the length is known.
	 */
	private void setFileLength( int length ){
		((ProgressBar)findViewById(R.id.photo_progressBar)).setMax( length );
		((ProgressBar)findViewById(R.id.progressBar1)).setMax( length );
		((Button) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * FILE_MSG_LOADING_PROGRESS puts arg1 on both bars and arg2 as text; for example, arg2 45
	 * shows "45%".
	 */
	static class VideoEventHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {

			switch( msg.what ){
				case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
					DXTdebug.debug_trace("DXT: VideoPlayer,VideoEventHandler,FILE_MSG_LOADING_PROGRESS,msg.arg1=" + msg.arg1 + ",arg2=" + msg.arg2 );
					((ProgressBar)workingActivity.findViewById(R.id.photo_progressBar)).setProgress( msg.arg1 );
					((ProgressBar)workingActivity.findViewById(R.id.progressBar1)).setProgress( msg.arg1 );
					((TextView)workingActivity.findViewById(R.id.textProgressIndicator)).setText( msg.arg2 + "%" );
					break;

				case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
					((ProgressBar)workingActivity.findViewById(R.id.photo_progressBar)).setVisibility(View.INVISIBLE);
					((ProgressBar)workingActivity.findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
					((TextView)workingActivity.findViewById(R.id.textProgressIndicator)).setVisibility(View.INVISIBLE);
					break;

				// Code 100 is defined and sent only by this class's worker thread.
				case 100:	// file length
					workingActivity.setFileLength(msg.arg1);
					break;
			}
		}
	}


}
