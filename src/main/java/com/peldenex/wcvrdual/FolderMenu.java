/*
 * Screen with two buttons: one opens SDBrowser for the card and one opens LocalStorageBrowser with
 * a type extra of 1. onCreate closes at once when DxtWiFi.sdCard is null. Otherwise, if the card's
 * root directory is not ready, a polling thread waits for it and messages busyHandler to hide the
 * progress bar. When the card is not connected, the card button only shows a dialog, and while the
 * root is still missing it does nothing.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

public class FolderMenu extends Activity implements WiFiSDConfiguration{

	public static FolderMenu workingActivity;
	private Handler busyHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_folder_menu);
		workingActivity = this;
		MainMenu.runningActivity = this;
		
		
		int buttons[] = {R.id.wcvrFileButton, R.id.localFileButton};
		
		for (int id : buttons){
			ImageButton button = (ImageButton) findViewById(id);
			button.setOnClickListener(onClick);
		}
		
		// The click handler calls methods on sdCard, so the screen does not stay open without it.
		if(DxtWiFi.sdCard == null) {
			finish();
			return;
		}
		
		if(DxtWiFi.sdCard.getRootDirectory() != null)
			((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(ProgressBar.INVISIBLE);
		else
		{
			// Created on the main thread so the polling thread can hide the progress bar through
			// it.
			busyHandler = new Handler()
			{

				@Override
				public void handleMessage(Message msg) {
					((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(ProgressBar.INVISIBLE);
				}
			};  
			
			// Checks every 500 ms until the root is available or the screen closes.
			new Thread()
			{
				@Override
				public void run() {
					try{
						sleep(500);
						DXTdebug.debug_brian("Alex: chk dir");
						while(DxtWiFi.sdCard.getRootDirectory() == null && !isFinishing())
							sleep(500);
						// Sends the message only when the root appeared, not when the loop ended
						// because the activity is finishing.
						if(DxtWiFi.sdCard.getRootDirectory() != null)
							busyHandler.sendEmptyMessage(0);
					} catch(InterruptedException e){
						e.printStackTrace();
					}
					
				}
			}.start();
		} 
	
	}
	
	private void showNoDeviceFoundDialog() {
		String message = getString(R.string.no_shared_disc);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.shared_disc_connection_title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		dialog.show();
	}
	
	private View.OnClickListener onClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.wcvrFileButton && !DxtWiFi.sdCard.isCardConnected()) {
				showNoDeviceFoundDialog();
				return;
			}
			
			int buttons[] = {R.id.wcvrFileButton, R.id.localFileButton};
			// launchClass runs parallel to buttons: index 0 is the card browser and index 1 is the
			// local browser.
			Class[] launchClass = {SDBrowser.class, LocalStorageBrowser.class};
			
			
			
			for( int i = 0 ; i < 2 ; ++i)
				if(buttons[i] == v.getId() )
				{
					Intent intent = new Intent(FolderMenu.this, launchClass[i]);
					if(i == 1){
						// The local browser starts with PhotoViewer.processingFile cleared and
						// type 1 in the intent.
						PhotoViewer.processingFile = null; 
						intent.putExtra("type", 1);
					}else if(i == 0 && DxtWiFi.sdCard.getRootDirectory() == null) {
						return;
					}

					startActivity(intent);
					break;
				}
		}
		
	};
	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		
	 	// Finishes only when MainMenu.isApplicationBroughtToBackground reports true.
	 	if(MainMenu.isApplicationBroughtToBackground()){
	 		DXTdebug.debug_Enter("Background!!");
	 		finish();
	 	}
	}
	
        @Override
        protected void onPause() {
              super.onPause();
              DXTdebug.debug_Enter("onPause!!");
        }
}
