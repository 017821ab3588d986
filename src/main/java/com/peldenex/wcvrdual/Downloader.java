/*
 * Lists the entries in SDBrowser.currentEntries with checkboxes, lets the user select files and
 * starts a LoadingDialog download of the chosen ones. onCreate builds a selectable
 * FileListViewAdapter over that list and registers a static ThumbnailHandler with DxtWiFi.sdCard.
 * Thumbnail results come back to that handler, which reaches the list and the adapter through the
 * static downloader field, caches the bitmap in the adapter and draws it into the on-screen row.
 * Selection lives in the adapter's checked array, indexed by list position, and the menu and
 * buttons edit both that array and the visible checkboxes. onDestroy unregisters the handler.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Activity implements View.OnClickListener {
	private FileListViewAdapter adapter;
	/**
	 * Static so the nested static handler class and onDestroy share one registered instance;
	 * onDestroy uses it to unregister from the card.
	 */
	private static Handler thumbnailHandler;
    private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();

    /**
     * Set in onCreate; ThumbnailHandler has no outer reference, so it reads the list view and the
     * adapter through this field.
     */
    public static Downloader downloader;
    
  	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloader);

        downloader = this;
        MainMenu.runningActivity = this; 
        
        getIntent();
            	
    	// button init        	
    	ImageButton btn_download = (ImageButton)findViewById(R.id.button_download);
    	btn_download.setOnClickListener(this); 
    	ImageButton btn_stop = (ImageButton)findViewById(R.id.button_back);
    	btn_stop.setOnClickListener(this);         	
    	 
        // init list        	
        ListView fileListView = (ListView) findViewById(R.id.fileListView1);
             
        // Passing true allocates adapter.checked with one flag per entry; because the adapter and
        // the download step both use SDBrowser.currentEntries, checked[i] refers to
        // currentEntries.get(i).
        adapter = new FileListViewAdapter(this, SDBrowser.currentEntries, true);
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        	}
        });
        
        // thumbnail handler       
        thumbnailHandler = new ThumbnailHandler();
        
       	// From here on, thumbnail messages for loads requested by the adapter's getView arrive at
       	// ThumbnailHandler until onDestroy removes it.
       	DxtWiFi.sdCard.addDirectoryHandler(thumbnailHandler);
       	
    }
    
	/**
	 * Handles DIRECTORY_MSG_THUMBNAIL messages whose obj is a HashMap with "file" and "image"
	 * keys. The row is found through the tag getView puts on its ImageView. A row that is not on
	 * screen gets nothing, and the bitmap is not cached either.
	 */
	static class ThumbnailHandler extends Handler {
        @Override  
        public void handleMessage(Message msg) {
    		if ( msg.what == DxtWiFi.DIRECTORY_MSG_THUMBNAIL) {
    			FsDirectoryEntry file = (FsDirectoryEntry)(((HashMap)msg.obj).get("file"));
            	ListView listView = (ListView) downloader.findViewById(R.id.fileListView1);
            	ImageView thumb = (ImageView) listView.findViewWithTag(file);
            	Bitmap bmp = (Bitmap)(((HashMap)msg.obj).get("image"));
            	
            	if ( thumb != null ) {
                    DXTdebug.debug_brian("Alex: file.getName:"+file.getName());			
                	// RAW photos get the fixed RAW icon even when a bitmap arrived, and that
                	// bitmap is not cached.
                	if (DxtWiFi.isSupportedRAWType(file.getName())) {
                		thumb.setImageResource(R.drawable.browse_btn_raw); 				
                		                		
                	} else if ( bmp != null ) {
                		// Caching lets getView draw this thumbnail directly when the row is
                		// rebuilt, without asking the card again.
                		downloader.adapter.putBitmap(file, bmp);
                		// Photo bitmaps are scaled to the thumb_width by thumb_height integer
                		// resources; other types, such as video frames, are shown at their
                		// delivered size.
                		if ( SDBrowser.getFileType( file.getName() ) == SDBrowser.PAGE_PHOTO ) {
                            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, downloader.getResources().getInteger(R.integer.thumb_width), downloader.getResources().getInteger(R.integer.thumb_height), false); 	                    		
                            thumb.setImageBitmap( scaledBmp );
                		} else {
                			thumb.setImageBitmap( bmp );
                		}
                                                                                 		                		
        			} else {
        				// A message without a bitmap shows the generic placeholder icon.
        				thumb.setImageResource(R.drawable.browse_btn4); 		        			
        			}
        		}
			}        	
		}
    }	
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;
		case R.id.action_menu:
			finish();
			return true;
			
		// checkAll sets flags only for files; the loop then ticks the checkboxes of rows currently
		// attached to the list, since those rows were built before the flags changed. Directory
		// rows keep their hidden checkbox unticked.
		case R.id.action_select_all:
			adapter.checkAll();
            ListView listView = (ListView) findViewById(R.id.fileListView1);
			for (int i = 0; i < listView.getChildCount(); i++) {      	    		 
		        CheckBox checkbox = (CheckBox) listView.getChildAt(i).findViewById(R.id.file_selected);
		        if ( checkbox.getVisibility() == View.VISIBLE) {
		        	checkbox.setChecked(true);
		        }	
		    }  

			return true;
		}

		return super.onOptionsItemSelected(item);
	}	    
              
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		
	 	// Finishes only when MainMenu.isApplicationBroughtToBackground reports true; otherwise
	 	// stopping leaves the activity alive.
	 	if(MainMenu.isApplicationBroughtToBackground()){
	 		DXTdebug.debug_Enter("Background!!");
	 		finish();
	 	}
	}  
    
	@Override
	public void onDestroy() {
		if (thumbnailHandler != null ) {
	       	DxtWiFi.sdCard.removeDirectoryHandler(thumbnailHandler);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
				
		// The back button clears the selection rather than leaving: it resets the flag for every
		// position and unticks the checkbox of every attached row.
		case R.id.button_back:	
			selected.clear();
			for (int i = 0; i < adapter.checked.length; i++) {
				adapter.checked[i] = false;
		    }
			
            ListView listView = (ListView) findViewById(R.id.fileListView1);
	    	for (int i = 0; i < listView.getChildCount(); i++) {      	    		 
		        CheckBox checkbox = (CheckBox) listView.getChildAt(i).findViewById(R.id.file_selected);
		        checkbox.setChecked(false);
		    }    			

			break;
			
		// Builds the download list from the checked flags in list order; when no file is checked,
		// it only shows the prompt_select toast.
		case R.id.button_download:
			selected.clear();
			for (int i = 0; i < adapter.checked.length; i++) {
		        if (adapter.checked[i]) {
		            FsDirectoryEntry item = SDBrowser.currentEntries.get(i);
		            selected.add(item);
		        }
		    }
			if ( selected.size() > 0 ) {
				DXTdebug.debug_read("DXT: start download "+selected.size()+" files");
				new LoadingDialog(this, selected).show();
			} else {
				Toast.makeText(this, getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
			}
			break;
	
		}
	}
}
