/*
 * Lists the folders and files of a card file system reached through DxtWiFi.sdCard, and opens
 * photos, videos and folders from that list. The card answers asynchronously: the static
 * DirectoryHandler and MediaEventHandler, created on the main thread, get its messages and reach
 * the activity through the static workingActivity. Browsing state is static and shared. Bdirectory
 * is the folder shown, directoryStack and pathStack hold the parent folders and their names in
 * step, and updateFileList followed by updateView rebuilds the list and title after each move.
 * Until the first scan-done message, a loading dialog blocks opening photos, the browse menu
 * actions and leaving with Back.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.varma.android.aws.webserver.ProgressiveStreamHandler;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDBrowser extends Activity implements View.OnClickListener, WiFiSDConfiguration
{
	/**
	 * Set in onCreate and read by the static handler classes and updateFileList, which have no
	 * other way to reach the activity; as a static field it always points at the newest instance.
	 */
	public static SDBrowser workingActivity;
	
	/**
	 * Rebuilt by updateFileList from Bdirectory. allEntries holds every non-dot entry and is the
	 * only list sorted; each category list below holds all non-dot folders followed by the files
	 * of its type in scan order.
	 */
	private static List<FsDirectoryEntry> allEntries = new ArrayList<FsDirectoryEntry> ();
	private static List<FsDirectoryEntry> photoEntries = new ArrayList<FsDirectoryEntry> ();
	private static List<FsDirectoryEntry> musicEntries = new ArrayList<FsDirectoryEntry> ();
	private static List<FsDirectoryEntry> videoEntries = new ArrayList<FsDirectoryEntry> ();
	private static List<FsDirectoryEntry> miscEntries = new ArrayList<FsDirectoryEntry> ();

	public static final int PAGE_ALL = 0;
	public static final int PAGE_PHOTO = 1;
	public static final int PAGE_MUSIC = 2;
	public static final int PAGE_VIDEO = 3;
	public static final int PAGE_MISC = 4;

	/**
	 * Backs the list adapter; updateView refills it as a copy of allEntries, so list positions
	 * match allEntries indices, which the item click listener relies on.
	 */
	public static List<FsDirectoryEntry> currentEntries = new ArrayList<FsDirectoryEntry> ();

	/**
	 * directoryStack and pathStack move in step: they hold the parent folders and the folder names
	 * of the current path, pushed together on entering a folder and popped together on Back.
	 */
	private static Stack<FsDirectory> directoryStack = new Stack<FsDirectory> ();
	private FileListViewAdapter adapter;
	private static Handler mediaHandler;
	private static Handler directoryHandler;
	private static Handler changePhotoHandler;
	
	/**
	 * The folder currently listed; updateFileList iterates it, and null means no folder has been
	 * chosen yet.
	 */
	private static FsDirectory Bdirectory;
	/**
	 * The folder the user last tapped and asked sdCard to load; DirectoryHandler enters a loaded
	 * folder only when its name matches this entry.
	 */
	private static FsDirectoryEntry directoryEntry;
	private static Stack<String> pathStack = new Stack<String> ();
	private AlertDialog addDialog;
	/**
	 * A rescanned folder that differed from the one on screen, kept with chkNewFileFolder so it
	 * replaces the matching folder once Back or a folder load reaches it.
	 */
	private FsDirectory newFileDirectory;
	private final boolean EN_PREVIEW_AVI = true;
	/**
	 * Gate for photo stepping: set when changePhoto hands PhotoViewer a new file and cleared by
	 * MSG_PHOTO_STOP, so PRE and NEXT messages in between are ignored.
	 */
	static boolean isChangePhoto = false;

	/**
	 * Handed to PhotoViewer when a photo opens; PRE and NEXT step one place within photoEntries
	 * from photoIndex, and STOP reopens the gate that changePhoto closes.
	 */
	@SuppressLint("HandlerLeak")
	static class changePhotoHandler extends Handler
	{
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case MSG_PHOTO_PRE:
				changePhoto(photoIndex - 1);
				break;
			case MSG_PHOTO_NEXT:
				changePhoto(photoIndex + 1);
				break;
			case MSG_PHOTO_STOP:
				isChangePhoto = false;
				break;
			}
		}
	}
	
	private static final int IMAGE_PICKER_SELECT = 200;
	/**
	 * True from onCreate until MediaEventHandler gets a file-scan or scan-done message; while
	 * true, opening a photo, the browse menu actions and Back at the top only show the loading
	 * dialog again.
	 */
	private static boolean isDirectoryLording = true;
	private AboutDialog LordingDialog;
	protected int musicIndex;
	
	/**
	 * Carries the DCIM entry from the loader thread in setupFirstPageToDCIM to the main thread,
	 * where runUpdateView may touch views.
	 */
	static class UpdateViewHandler extends Handler
	{
		public void handleMessage(Message msg) {
			FsDirectoryEntry fileCreated = (FsDirectoryEntry) msg.obj;
			workingActivity.runUpdateView (fileCreated);
		}
	}
	private Handler updateViewHandler;
	private PhoneStateListener phoneStateListener;
    @Override
	protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        DXTdebug.debug_trace("onCreate");
        setContentView(R.layout.activity_browse);
        // Reset on each creation because the field is static and an earlier instance may have
        // cleared it.
        isDirectoryLording = true;
        
        LordingDialog = new AboutDialog(SDBrowser.this);
        LordingDialog.show();
        LordingDialog.changeText("");
        LordingDialog.changeTitle(getString(R.string.browse_loading));        
        
        workingActivity = this;
        MainMenu.runningActivity = this;
        
    	// Registered with sdCard here, before setupFirstPageToDCIM asks for the first scan, and
    	// removed only on the exit paths (menu and Back at the top level).
    	directoryHandler = new DirectoryHandler ();
    	DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);
    	mediaHandler = new MediaEventHandler ();
    	DxtWiFi.sdCard.addFileHandler (mediaHandler);
        updateViewHandler = new UpdateViewHandler ();
        // Must come after updateViewHandler is created, because the DCIM thread this call may
        // start posts through that handler.
        setupFirstPageToDCIM ();
        ListView fileListView = ((ListView) findViewById(R.id.fileListView));
        adapter = new FileListViewAdapter (SDBrowser.this, currentEntries, false);
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FsDirectoryEntry entry = allEntries.get (position);
				if (entry.isDirectory()) {
					try {	
						// Only a newly tapped folder triggers a load, so repeated taps on the same
						// folder send a single request; the result comes back as
						// DIRECTORY_MSG_READY.
						if (directoryEntry != entry) {
							directoryEntry = entry;
							DxtWiFi.sdCard.getDirectory(entry);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (entry.isFile()) {
					if(getFileType(entry.getName()) == PAGE_PHOTO)
					{
						if(isDirectoryLording)
						{
							if(LordingDialog != null)
								LordingDialog.show();
							return;
						}
						Intent i = new Intent();
						i.putExtra("type",  PhotoViewer.TYPE_SD_BROWSE);
						i.putExtra("filename", entry.getName());
    					PhotoViewer.processingFile = entry;
    					PhotoViewer.changePhotoHandler = changePhotoHandler;
    					// photoIndex places the photo within photoEntries, whose leading folders
    					// count, so PRE and NEXT can step from it; isChangePhoto is reset so the
    					// first step is allowed.
    					photoIndex = photoEntries.indexOf(entry);
    					isChangePhoto = false;
    					try {
        					// The file is appended to DxtWiFi.images and its last index passed on;
        					// if getFile throws, no index extra is sent.
        					DxtWiFi.images.add(entry.getFile());
							i.putExtra("index", DxtWiFi.images.size() - 1);
						} catch (IOException e) {
							e.printStackTrace();
						}

		    			i.setClass(SDBrowser.this, PhotoViewer.class);
		    			startActivity(i);
					}
					else if (getFileType(entry.getName()) == PAGE_VIDEO){
							// AVI and streaming types are checked first (file handler what 4);
							// other videos are downloaded and then opened.
							if (DxtWiFi.isSupportAVIFile(entry.getName()) || DxtWiFi.isSupportedStreamingVideo(entry.getName())) {
								DxtWiFi.sdCard.checkAviStreamability(entry);
								// Marks a video as started so onResume redraws the list on return.
								isVideoPlaying = true;
							} else
								prepareVideoFileForPlay(entry);
					}
				}
			}
		});

        // Only forwards to the superclass; it is registered for call-state changes below and
        // unregistered in onDestroy.
        phoneStateListener = new PhoneStateListener() {
        	public void onCallStateChanged(int state, String incomingNumber) {   		
        		super.onCallStateChanged(state, incomingNumber);
        	}
        };
        TelephonyManager manager = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
        manager.listen (phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // With a folder kept from an earlier instance (Bdirectory is static), the list is drawn at
        // once and the progress views hidden.
        if (Bdirectory != null) {
        	updateView ();
            findViewById(R.id.progressBar1).setVisibility (View.INVISIBLE);
            findViewById(R.id.textProgressIndicator).setVisibility (View.INVISIBLE);
        }

        
    	// Assigned before onCreate returns, so any later list click hands PhotoViewer this
    	// handler.
    	changePhotoHandler = new changePhotoHandler();
    }
    
    class FsDirectoryEntryComparator implements Comparator<FsDirectoryEntry>
    {
		/**
		 * Directories sort before files. Two files sort newest first by last-modified time. Two
		 * directories compare equal, and an IOException treats the pair as equal.
		 */
		public int compare(FsDirectoryEntry entry1, FsDirectoryEntry entry2) {
			long entry1LastModified, entry2LastModified;

			try {
				// Collections.sort is stable, so folders keep their scan order among themselves
				// and files with equal times keep theirs.
				if (entry1.isDirectory() && entry2.isDirectory()) {
					return 0;
				} else if (entry1.isDirectory()) {
					return -1;
				} else if (entry2.isDirectory()) {
					return 1;
				} else {
					entry1LastModified = entry1.getLastModified();
					entry2LastModified = entry2.getLastModified();
					if (entry1LastModified > entry2LastModified) {
						return -1;
					} else if (entry1LastModified < entry2LastModified) {
						return 1;
					} else {
						return 0;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
    }
    
	private boolean isVideoPlaying = false;
    protected void onResume() {
    	super.onResume();
    	DXTdebug.debug_Enter("onResume");
    	MainMenu.runningActivity = this;
    	// Set when a streamable video was started from a click; coming back rebuilds the title and
    	// list once.
    	if(isVideoPlaying) {
    		isVideoPlaying = false;
    		updateView();
    	}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");
		if(MainMenu.isApplicationBroughtToBackground())
			DXTdebug.debug_Enter("Background!!");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browse, menu);
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_about:
        	new AboutDialog(SDBrowser.this).show();
            return true;
        case R.id.action_menu:
    		// Leaving is blocked until the first scan is done; the loading dialog is shown again
    		// instead.
    		if(isDirectoryLording)
    		{
    			if(LordingDialog != null)
    				LordingDialog.show();
    			return true;
    		}
    		else
    		{
    			// Exit path, the same steps as Back at the top level: the static path state is
    			// cleared so a new instance starts from nothing, both sdCard handlers are
    			// unregistered, and the adapter is stopped before finish.
    			DxtWiFi.sdCard.removeAviJpg();
        		pathStack.clear();
        		directoryStack.clear();
                directoryEntry = null;
                Bdirectory = null;
               	DxtWiFi.sdCard.removeFileHandler(mediaHandler);
               	DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
            directoryHandler = null;
        			ListView fileListView = ((ListView) findViewById(R.id.fileListView));
        			FileListViewAdapter adapter = (FileListViewAdapter)fileListView.getAdapter();
        			adapter.setStop();
        			finish();
        			return true;
    		}
        case R.id.action_select:
    		if(isDirectoryLording)
    		{
    			if(LordingDialog != null)
    				LordingDialog.show();
    			return true;
    		}
    		else
    		{
    			// Clearing the requested folder means a folder load still pending when the user
    			// comes back from Downloader is not entered.
    			directoryEntry = null;
        		Intent intent = new Intent();
        		intent.setClass(SDBrowser.this, Downloader.class);
        		startActivity(intent);
        		return true;
    		}
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    public void onClick(View v) {
        DXTdebug.debug_JpegSize("onClick!!");
    }
    
    /**
     * The passed root is not used; setupFirstPageToDCIM fetches the root again from sdCard.
     */
    void rootDirectoryReady (FsDirectory rootDirectory) {
    	setupFirstPageToDCIM ();
    }
    
    /**
     * Runs on the main thread once DCIM is read; pushing its name pairs with the root the thread
     * pushed on directoryStack, so the title becomes the caption plus " /DCIM".
     */
    private void runUpdateView (FsDirectoryEntry fileCreated) {
    	pathStack.push (fileCreated.getName());
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility (View.INVISIBLE);
        ((TextView) findViewById(R.id.textProgressIndicator)).setVisibility (View.INVISIBLE);
    	updateFileList ();
 	    updateView ();
    	// Dropped after its first use.
    	updateViewHandler = null;
    }
    /**
     * Picks the first page: if the root holds a folder named DCIM, in any case, it is read on a
     * background thread and shown through updateViewHandler; otherwise the root is shown. Example:
     * for root folders MISC then DCIM, MISC sets Bdirectory to the root so the root lists at once,
     * and the loop stops at DCIM while its thread loads it.
     */
    void setupFirstPageToDCIM () {
    	final FsDirectory rootDirectory = DxtWiFi.sdCard.getRootDirectory();
    	if (rootDirectory != null) {
        	for (final FsDirectoryEntry directoryEntry : rootDirectory) {
        		if (directoryEntry.isDirectory()) {
        			DXTdebug.debug_brian ("Morgan: directory Name:"+directoryEntry.getName());
        			if (directoryEntry.getName().equalsIgnoreCase("DCIM")) {
        				// Reading DCIM and calling getNewDirectory run off the main thread; the
        				// thread touches no views and hands its result back by message.
        				Thread processThread = new Thread () {
        				public void run() {
        					try {
        						DXTdebug.debug_brian("Running");
						        Bdirectory = directoryEntry.getDirectory();
        						// Pushed once DCIM is read, when runUpdateView will push its name, so Back
        						// from DCIM returns to the root.
        						directoryStack.push (rootDirectory);
		        				DxtWiFi.sdCard.getNewDirectory ();
			        			Message msg = updateViewHandler.obtainMessage (0, directoryEntry);
			        			updateViewHandler.sendMessage (msg);
		        			} catch (IOException e) {
		        				e.printStackTrace ();
		        			}
					}};
        			processThread.start ();
        			break;
        			} else {
        				DXTdebug.debug_brian ("Morgan: directory == null");
        				Bdirectory = rootDirectory;
        			}
        		}
        	}
        }
    	// Lists whatever Bdirectory holds now; when a DCIM thread is running, its message later
    	// replaces this listing.
    	if (Bdirectory != null) {
    		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility (View.INVISIBLE);
        	((TextView) findViewById(R.id.textProgressIndicator)).setVisibility (View.INVISIBLE); 
	        
	        updateFileList ();
        }
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
	  		// An empty directoryStack means the top level: Back leaves the activity, unless the
	  		// first scan is still running.
	  		if(directoryStack.isEmpty()) {
	  			DXTdebug.debug_trace("isEmpty");
	  			if(isDirectoryLording) {
	    			if(LordingDialog != null)
	    				LordingDialog.show();
	    			return true;
	    		} else {
	    			DxtWiFi.sdCard.removeAviJpg();
	    			pathStack.clear();
	    			directoryStack.clear();
	                directoryEntry = null;
	                Bdirectory = null;
	               	DxtWiFi.sdCard.removeFileHandler(mediaHandler);
	               	DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
	            	directoryHandler = null;
	    			ListView fileListView = ((ListView) findViewById(R.id.fileListView));
	    			FileListViewAdapter adapter = (FileListViewAdapter)fileListView.getAdapter();
	    			adapter.setStop();
	    			finish();
	    		}
		  	} else {
				// Going up: the parent replaces the current folder, and if a rescan of that parent
				// arrived while it was hidden, the newer copy is used and the deferred flag
				// cleared.
				Bdirectory = directoryStack.pop();
				if(chkNewFileFolder) {
					if(DxtWiFi.sdCard.compareDirectory(newFileDirectory, Bdirectory)) {
						Bdirectory = newFileDirectory;
						chkNewFileFolder = false;
					}
				}

	            directoryEntry = null;
	  			// Popped together with directoryStack to keep the title path in step.
	  			pathStack.pop();
	  			updateFileList ();
	  			updateView ();
	  		}
  		return true;
  		}
		 else 
	    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * Two passes over Bdirectory put all folders before any file in the category lists, which are
	 * not sorted; allEntries is then sorted by the comparator. Example: a listing of photo p,
	 * hidden folder .x, folder A and song s gives photoEntries [A, p], musicEntries [A, s] and
	 * allEntries [A, then p and s newest first].
	 */
	private static void updateFileList () {
		DXTdebug.debug_trace ("DXT: updateFileList");
		allEntries.clear ();
		photoEntries.clear ();
		musicEntries.clear ();
		videoEntries.clear ();
		miscEntries.clear ();

		for (FsDirectoryEntry e :Bdirectory)
		{
			if(e.isDirectory())
			{
				String name = e.getName();
				DXTdebug.debug_trace("===0===  " + name);
				if(!name.startsWith("."))
				{
					allEntries.add(e);
					photoEntries.add(e);
					musicEntries.add(e);
					videoEntries.add(e);
					miscEntries.add(e);
				}
			}
		}
		
		for (FsDirectoryEntry e :Bdirectory)
		{
			if(e.isFile())
			{
				DXTdebug.debug_trace("===1===  " + e.getName());
				if(!e.getName().startsWith("."))
				{
					// Each file lands in exactly one category list, tested in the same order as
					// getFileType, and also in allEntries.
					if(DxtWiFi.isSupportedImageType(e.getName()))
						photoEntries.add(e);
					else if(DxtWiFi.isSupportedMusicType(e.getName()))
						musicEntries.add(e);
					else if(DxtWiFi.isSupportedVideoType(e.getName()))
						videoEntries.add(e);
					else
						miscEntries.add(e);
					allEntries.add(e);
				}
			}
		}

		// Sort the entries
		FsDirectoryEntryComparator comparator = workingActivity.new FsDirectoryEntryComparator ();
		// The comparator is an inner class, so it is built on workingActivity, which must already
		// be set.
		Collections.sort (allEntries, comparator);
	}
	
	/**
	 * Checks run image, music, video in that order, so a name accepted by more than one check gets
	 * the first type; anything else is PAGE_MISC.
	 */
	public static int getFileType(String fileName) {
		if(DxtWiFi.isSupportedImageType(fileName))
			return PAGE_PHOTO;
		else if(DxtWiFi.isSupportedMusicType(fileName))
			return PAGE_MUSIC;
		else if(DxtWiFi.isSupportedVideoType(fileName))
			return PAGE_VIDEO;
		else
			return PAGE_MISC;
	}

	/**
	 * Stops at the first file or non-dot folder. Dot-prefixed files count as content here though
	 * updateFileList hides them, so a folder holding only ".hidden" lists nothing yet gets no
	 * empty marker.
	 */
	private boolean isEmpty(FsDirectory directory) {
		for (FsDirectoryEntry e : directory) {
			if (e.isDirectory ()) {
				if (!e.getName ().startsWith (".")) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}
	

	
	/**
	 * The title joins pathStack bottom to top, e.g. caption + " /DCIM /100MEDIA". A folder with
	 * nothing but "." and ".." (or other dot-prefixed folders) gets the empty marker.
	 */
	private void updateView ()
	{
		DXTdebug.debug_trace("DXT: updateView");
		String strTitle = getString (R.string.browse_caption);
		if (Bdirectory != null) {
			if (pathStack.size () == 0) {
				strTitle += " /";
			} else {			
			    Iterator<String> iterator = pathStack.iterator();
			    while(iterator.hasNext()) {
			    	strTitle += " /"+iterator.next();
			    }
			}
		}
		// currentEntries is the adapter's list, so it is refilled in place rather than replaced.
		currentEntries.clear ();
		currentEntries.addAll (allEntries);
		
		if (Bdirectory != null && isEmpty (Bdirectory)) {
			strTitle += " ["+getString (R.string.browse_empty)+"]";
			// The toast appears again each time an empty folder is redrawn, including after
			// rescans and returns from video.
			Toast.makeText (this, getString(R.string.empty_folder), Toast.LENGTH_LONG).show ();
		}
		DXTdebug.debug_JpegSize("strTitle:" + strTitle);
		setTitle (strTitle);

		
		ListView fileListView = ((ListView) findViewById(R.id.fileListView));
        FileListViewAdapter adapter = (FileListViewAdapter)fileListView.getAdapter();
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Streams through a local HTTP server on port 8080 instead of downloading: any file loading in
	 * progress is cancelled, the entry and mediaHandler are handed to ProgressiveStreamHandler
	 * through static fields, and a video viewer is asked to open the URL whose path is the file
	 * name.
	 */
	void playVideo (FsDirectoryEntry processingFile) {
		DxtWiFi.sdCard.cancelFileLoading (null);
		final String fileName = processingFile.getName();
		ProgressiveStreamHandler.processingFile = processingFile;
		ProgressiveStreamHandler.processingHandler = mediaHandler;
		final String localUrl = "http://localhost:8080/"+fileName;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(localUrl), "video/*");
        startActivity(intent);
	}
	
	/**
	 * Reuses a local copy only for the entry VideoPlayer last handled, compared as the same
	 * object. The copy at external storage, localPath, name is opened only if its length equals
	 * the card file's; otherwise it is deleted. Example: card file 10,000,000 bytes, local
	 * 4,000,000 bytes, so the copy is deleted and the download prompt shown.
	 */
	private void prepareVideoFileForPlay (FsDirectoryEntry processingFile) {
		if (processingFile == VideoPlayer.processingFile){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SDBrowser.this);
			String localPath = pref.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
			String fileName = processingFile.getName();
			String dirPath = Environment. getExternalStorageDirectory().toString() + "/" + localPath;
			String filePath = dirPath + "/" + fileName;
			File file = new File(filePath);
			// Open the file
			boolean openFile = false;
			try {
				if(file.exists()) {
					if(file.length() == processingFile.getFile().getLength()) {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "video/*");
						startActivityForResult(intent, 0);
						openFile = true;
					} else {
						file.delete();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(!openFile) {
				promptDownload(processingFile);
			}
		} else {
			promptDownload(processingFile);
		}
	}
	
	/**
	 * Download starts VideoPlayer with the entry in a static field; Cancel only closes the dialog.
	 */
	private void promptDownload(final FsDirectoryEntry processingFile) {
		String promptMsg = getString (R.string.prompt_download);
		new AlertDialog.Builder(SDBrowser.this)
		.setTitle (R.string.title_activity_video_player)
		.setMessage(promptMsg)
		.setPositiveButton (R.string.download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
    			Intent i = new Intent();
    			i.putExtra("type", VideoPlayer.TYPE_SD_BROWSE);
    			i.putExtra("filename", processingFile.getName());
				VideoPlayer.processingFile = processingFile;
    			i.setClass(SDBrowser.this, VideoPlayer.class);
    			startActivity(i);
			}}
		)
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.create().show();
	}
	
	/**
	 * addFileCondition.signal must be called while lock is held, hence the lock and unlock around
	 * each signal; it wakes one thread waiting on the condition, if any.
	 */
	private final Lock lock = new ReentrantLock ();
	private final Condition addFileCondition = lock.newCondition ();
	/**
	 * Besides the signal, the list is redrawn; updateFileList is not called, so the redraw uses
	 * the lists as last built.
	 */
	private void addFileResult (final FsDirectoryEntry fileCreated)
	{
		DXTdebug.debug_trace("DXT: addFileResult, fileCreated=" + fileCreated);
			
	    lock.lock();
	    addFileCondition.signal();
	    lock.unlock();
	    updateView ();
    }

	private void writeFileDataDone (FsFile file)
	{
		DXTdebug.debug_trace("DXT: writeFileDataDone");
	    lock.lock();
	    addFileCondition.signal();
	    lock.unlock();
	}

	private boolean chkNewFileFolder = false;

	private static int photoIndex;
	/**
	 * Ignores indices outside photoEntries and any request while a change is in flight. Example:
	 * photoEntries [A, p1, p2] with photoIndex 1: NEXT shows p2, sets photoIndex to 2 and closes
	 * the gate, and further PRE or NEXT does nothing until STOP.
	 */
	private static void changePhoto(final int nextIndex) {
		if(nextIndex < 0 || nextIndex >= photoEntries.size())
			return;
		
		if(isChangePhoto)
			return;
		
		// The directories that lead photoEntries have no photo to show, so a step onto one changes
		// nothing and leaves the gate open.
		final FsDirectoryEntry nextEntry = photoEntries.get(nextIndex);
		if(nextEntry.isFile()) {
			isChangePhoto = true;
			photoIndex = nextIndex;
			PhotoViewer.processingFile = nextEntry;
			try {
				// The new file is appended to DxtWiFi.images before PhotoViewer is told to switch,
				// as on the first open.
				DxtWiFi.images.add(nextEntry.getFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
			PhotoViewer.ChangePhoto(nextEntry.getName());
		}
	}

	private static final int MSG_PHOTO_PRE = 1;
	private static final int MSG_PHOTO_STOP = 3;
	private static final int MSG_PHOTO_NEXT = 2;
	@SuppressLint("HandlerLeak")
	static class MediaEventHandler extends Handler {
		public void handleMessage(Message msg) {
			DXTdebug.debug_brian("MediaEventHandler "+msg.what); 
			switch (msg.what)
			{
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				DXTdebug.debug_trace("DXT: error,code=" + msg.arg1);
				ProgressiveStreamHandler.complete = true;
				break;
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:    // streaming complete
				ProgressiveStreamHandler.complete = true;
				break;
			case DxtWiFi.FILE_MSG_LOADING_THUMB:    // still loading
				String loadingContent = workingActivity.getString (R.string.browse_loading);
				Toast.makeText (workingActivity, loadingContent, Toast.LENGTH_SHORT).show ();
				break;
			// compareDirectory decides: a rescan of the shown folder is applied now, while one of
			// another folder is kept and swapped in when Back or a folder load reaches it.
			case DxtWiFi.FILE_MSG_FILE_SCAN: {    // directory rescanned
				DXTdebug.debug_newdataIn ("FILE_MSG_FILE_SCAN");
				FsDirectory dir = (FsDirectory) msg.obj;
				DXTdebug.debug_newdataIn ("dir : " + dir);
				DXTdebug.debug_newdataIn ("directory : " + Bdirectory);
				if (dir != null) {
					if (DxtWiFi.sdCard.compareDirectory (dir, Bdirectory)){
						DXTdebug.debug_newdataIn ("Update Now");
						Bdirectory = dir;
						workingActivity.chkNewFileFolder = false;
						updateFileList ();
						workingActivity.updateView ();
					}else {
						DXTdebug.debug_newdataIn ("Update Later");
						workingActivity.newFileDirectory = dir;
						workingActivity.chkNewFileFolder = true;
					}				
				}
			}	
			// falls through: loading is finished
			case DxtWiFi.FILE_MSG_FILE_SCAN_DONE:
				// Ends the loading state for the whole activity; the dialog is dismissed only if
				// it is still showing.
				isDirectoryLording = false;
				if(workingActivity.LordingDialog != null) {
					if (workingActivity.LordingDialog.isShowing()) {
						workingActivity.LordingDialog.dismiss ();
					}
				}
				break;
			case DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY:    // stream prepared
				// arg1 == 1 means the stream is ready to play.
				// An MJPEG AVI plays in MjpegPlayer, another streamable video through the local
				// server; one that cannot stream is downloaded first.
				boolean result = msg.arg1 == 1;
				FsDirectoryEntry processingFile = (FsDirectoryEntry) msg.obj;
				if (!result)
					workingActivity.prepareVideoFileForPlay (processingFile);
				else if (DxtWiFi.isSupportAVIFile(processingFile.getName()))
					workingActivity.playMjpgVideo (processingFile);
				else
					workingActivity.playVideo (processingFile);
				break;
			default:
				break;
			}
		}
	}
    
	@SuppressLint("HandlerLeak")
	static class DirectoryHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case DxtWiFi.DIRECTORY_MSG_ROOT_READY:
				DXTdebug.debug_JpegSize("DIRECTORY_MSG_ROOT_READY");
				FsDirectory directory = (FsDirectory) msg.obj;
				// rootDirectoryReady may list the root or start the DCIM load; updateView then
				// redraws the title and list.
				workingActivity.rootDirectoryReady(directory);
				workingActivity.updateView ();
				//SD ready
				break;
				
			case DxtWiFi.DIRECTORY_MSG_READY:    // requested directory loaded
				try {
					FsDirectoryEntry msgFile = (FsDirectoryEntry) msg.obj;
					DXTdebug.debug_GetDir ("msgFile:"+msgFile.getName()+", directoryEntry :"+directoryEntry.getName());
					DXTdebug.debug_GetDir ("msgFile.isDirectory:"+msgFile.isDirectory()+", directoryEntry :"+directoryEntry);
					// A loaded folder is entered only if it is the one last tapped, matched by
					// name; the current folder and that name are pushed together so Back can
					// return.
					if (msgFile.isDirectory () && (directoryEntry != null) && (directoryEntry.getName ().equals (msgFile.getName ()))) {
						directoryStack.push (Bdirectory);
						pathStack.push(directoryEntry.getName ());
				        Bdirectory = msgFile.getDirectory();
				        if(workingActivity.chkNewFileFolder) {
				        	if(DxtWiFi.sdCard.compareDirectory(workingActivity.newFileDirectory, Bdirectory)) {
				        		Bdirectory = workingActivity.newFileDirectory;
				        		workingActivity.chkNewFileFolder = false;
				        	}
				        }
						updateFileList ();
						workingActivity.updateView ();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DxtWiFi.DIRECTORY_MSG_THUMBNAIL:    // thumbnail ready
				// msg.obj is a HashMap with keys "file" and "image". Rows are found by tag, the
				// image view tagged with the entry and the text view with its name, so only rows
				// on screen are updated, and for a row off screen the bitmap is not cached either.
				FsDirectoryEntry fileWithImage = (FsDirectoryEntry) ((HashMap) msg.obj).get ("file");
				Bitmap image = (Bitmap) ((HashMap) msg.obj).get ("image");
				ListView fileListView = ((ListView) workingActivity.findViewById(R.id.fileListView));
		        ImageView imageView = (ImageView) fileListView.findViewWithTag (fileWithImage);
		        TextView textView = (TextView) fileListView.findViewWithTag (fileWithImage.getName());
				if (imageView != null) {
					// RAW files get a fixed icon even when an image arrives; a null image gives
					// the default icon.
					if (DxtWiFi.isSupportedRAWType(fileWithImage.getName())) {
						imageView.setImageResource (R.drawable.browse_btn_raw);
					} else if (image != null) {
						workingActivity.adapter.putBitmap(fileWithImage, image);
																
						if(getFileType(fileWithImage.getName()) == PAGE_PHOTO) {
							// Photos are scaled to the thumb_width by thumb_height integer
							// resources without filtering; videos keep the bitmap as sent.
							imageView.setImageBitmap (Bitmap.createScaledBitmap(image, workingActivity.getResources ().getInteger (R.integer.thumb_width), workingActivity.getResources ().getInteger (R.integer.thumb_height), false));
						}
						else if (getFileType(fileWithImage.getName()) == PAGE_VIDEO){
							imageView.setImageBitmap (image);
							
	    					// Duration in seconds from DxtWiFi.videoTimes, 0 when missing, shown
	    					// as mm:ss: 125 gives "02:05" and none gives "00:00"; minutes are not
	    					// capped, so 6000 gives "100:00".
	    					Integer seconds = DxtWiFi.videoTimes.get(fileWithImage);
	    					int duration = seconds == null ? 0 : seconds;
	    					String videoTime = (String.format ("%02d", duration/60))+":"+(String.format ("%02d", duration%60));
							workingActivity.adapter.putVideoTime(fileWithImage, videoTime);
							textView.setText(videoTime);
						}
					} else {
						imageView.setImageResource (R.drawable.browse_btn4);
					}
				}
				break;
			}
		}
    }
	
	/**
	 * The entry travels in MjpegPlayer's static playFile field; only the type and name go in the
	 * intent.
	 */
	private void playMjpgVideo (FsDirectoryEntry playFile) {
		Intent intent = new Intent();
		intent.putExtra("type", MjpegPlayer.TYPE_SD_BROWSE);
		intent.putExtra("filename", playFile.getName());
		MjpegPlayer.playFile = playFile;
		intent.setClass(SDBrowser.this, MjpegPlayer.class);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy ();
		// Releases the bitmaps cached by the adapter of workingActivity, and the call-state listener.
		workingActivity.adapter.clrBitmap();
		((TelephonyManager) getSystemService (TELEPHONY_SERVICE)).listen (phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
}
