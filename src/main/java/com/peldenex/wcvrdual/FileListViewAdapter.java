/*
 * Builds list rows for file-system entries: name, size, modification date, a thumbnail and, in
 * selectable mode, a checkbox. For a file, getView inflates a fresh row and starts a background
 * thread that reads its length and last-modified time. That thread posts the values to two
 * handlers made in the constructor, which write the texts on the adapter's creating thread.
 * Thumbnails come from the static fsToBmp cache when present; otherwise getView requests a load
 * from DxtWiFi.sdCard, and the result later arrives through putBitmap.
 */
package com.peldenex.wcvrdual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry> implements WiFiSDConfiguration{
	public class dateInfo{
		TextView textView;
		long createTime;
		public dateInfo(TextView textView, long createTime){
			this.textView=textView;
			this.createTime=createTime;
		}
	}
	private final Context context;
	private final List<FsDirectoryEntry> fileList;
	/**
	 * When set, file rows skip the size and date thread and return before thumbnail and checkbox
	 * setup.
	 */
	private boolean stop;
	
	// thumbnail cache, oldest entry evicted first
	static final LinkedHashMap<FsDirectoryEntry, Bitmap> fsToBmp = new LinkedHashMap<FsDirectoryEntry, Bitmap>();

	
		
	// video album's video time
	static final LinkedHashMap<FsDirectoryEntry, String> fsToTime = new LinkedHashMap<FsDirectoryEntry, String>();
	
	private int newplayingIndex;	
	private boolean playing;
	private boolean selectable;
	private Handler dateHandler;
	private Handler sizeHandler;

	public FileListViewAdapter(Context context, List<FsDirectoryEntry> fileList, boolean selectable) {
		
		super(context, selectable? R.layout.file_list_selectable: R.layout.file_list, fileList);
		this.selectable = selectable;
		this.context = context;
		this.fileList = fileList;
		stop = false;
		DXTdebug.debug_autoConnect("fileList.size:"+fileList.size());
		if (selectable)
		    checked = new boolean[fileList.size()];
		// Both handlers use the Looper of the constructing thread, so worker threads can hand
		// TextView updates back to it.
		sizeHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				// arg1 holds the size in whole KB, and dividing again gives MB: 1,536,000 bytes is
				// 1500 KB, and 1500/1024 = 1.4648 is shown as 1.46MB.
				double size=msg.arg1/1024.0;
				((TextView)msg.obj).setText(new DecimalFormat("#.##").format(size)+"MB");
			}
			
		};
		dateHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				dateInfo data=(dateInfo)msg.obj;
				long createTime=data.createTime;
				data.textView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createTime));
			}
			
		};
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DXTdebug.debug_autoConnect("fileList.size:"+fileList.size());
		final FsDirectoryEntry entry = fileList.get(position); 		
		
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(
				selectable? R.layout.file_list_selectable: R.layout.file_list, parent, false);
		
		TextView txtName = (TextView) rowView.findViewById(R.id.filename);
		txtName.setText(entry.getName());
		
		if (playing) {						
			if (newplayingIndex == position)
				txtName.setTextColor(Color.RED); 
			else 
				txtName.setTextColor(Color.BLACK);
		} else
			txtName.setTextColor(Color.BLACK);
		
		
		TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
		TextView textDate = (TextView) rowView.findViewById(R.id.filedate);
		final TextView textTime = (TextView) rowView.findViewById(R.id.filetime);		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
		
		// In selectable mode every call clears stop, so setStop only holds in the other mode or
		// until the next row is built.
		if (selectable)
		    stop = false;
						
		// init
		if (entry.isDirectory()) {
			imageView.setImageResource(R.drawable.browse_folders); 
			textSize.setText("");
			if (selectable) {
				CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.file_selected);
				checkBox.setVisibility(View.INVISIBLE);
			}
		} else {					
			
			new Thread(){
				
				@Override
				public void run() {
					try {
						// Checked again on the worker thread, so setStop also cancels threads that
						// have not reached this point yet.
						if (stop){
							return;
						}
						FsFile f = entry.getFile();
						// Length in bytes becomes KB; the int cast below drops the fraction, so
						// 1500.7 KB is sent as 1500.
						double size = f.getLength()/1024.0;
						long createTime=entry.getLastModified();
						Message msg = sizeHandler.obtainMessage(0, (int)size, 0, textSize);
						sizeHandler.sendMessage(msg);
						dateInfo info = new dateInfo(textDate, createTime);
						msg = dateHandler.obtainMessage(0, info);
						dateHandler.sendMessage(msg); 
					} catch (IOException e) {
						e.printStackTrace();
					} catch(java.lang.IllegalArgumentException e) {
						DXTdebug.debug_exception("DXT: Corrupted file:"+entry.getName());
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					
			}.start();
			if (stop){
				return rowView;
			}
			

			// ThumbnailHandler finds this ImageView with findViewWithTag(entry), so the tag must
			// equal the entry passed to loadThumb or loadAviJpg.
			imageView.setTag(entry);		
			if (!selectable) 
				textTime.setTag(entry.getName());		
			
			final Bitmap inputBmp;
			inputBmp = fsToBmp.get(entry);		
			
			// Cache miss: AVI videos show the video icon and request a frame with loadAviJpg,
			// other videos show only the icon, RAW photos get the RAW icon, other photos request
			// loadThumb, and other types keep the layout's image.
			if ( inputBmp == null ) {							
				int fileType= SDBrowser.getFileType(entry.getName());
				switch (fileType) {
					case SDBrowser.PAGE_VIDEO:
						if (DxtWiFi.isSupportAVIFile(entry.getName())) {
							imageView.setImageResource(R.drawable.browse_btn3);
		
							DxtWiFi.sdCard.loadAviJpg(entry);
						} else { 
							imageView.setImageResource(R.drawable.browse_btn3);		
						}
						break;
					case SDBrowser.PAGE_PHOTO:
						if (DxtWiFi.isSupportedRAWType(entry.getName())) { 
							imageView.setImageResource(R.drawable.browse_btn_raw);		
						} else {
							// Starts the photo thumbnail load; ThumbnailHandler shows it.
							DxtWiFi.sdCard.loadThumb(entry);
						}
						break;
					default:
						break;
				}						
			} else {
				// Cache hit: photos are scaled to the thumb size resources; other cached images
				// are drawn as stored, and in non-selectable mode the cached video time is shown,
				// or an empty text if none is cached.
				if ( SDBrowser.getFileType( entry.getName() ) == SDBrowser.PAGE_PHOTO ) {
	                Bitmap scaledBmp = Bitmap.createScaledBitmap(inputBmp, context.getResources().getInteger(R.integer.thumb_width), context.getResources().getInteger(R.integer.thumb_height), false); 	                    		
	                imageView.setImageBitmap( scaledBmp );
				} else {
					imageView.setImageBitmap( inputBmp );
					if (!selectable) 
						textTime.setText( fsToTime.get(entry) );
					
				}
			}
			
			if (selectable) {
				CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.file_selected);
			    checkBox.setChecked(checked[position]);
			    // The tag carries the position so the listener writes the right flag; the listener
			    // is attached after setChecked, so restoring the state does not call it.
			    checkBox.setTag(position);
			    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			        public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) { 
			        	final int position2 = (Integer) checkBoxView.getTag();
			            checked[position2] = isChecked;  
			        } 
			    }); 
			}
		}		
		
		return rowView;
	}
    
	/**
	 * The map keeps insertion order, and putting an existing key again does not move it, so the
	 * entry removed when size exceeds MAX_CACHE_THUMB is the earliest inserted; each call removes
	 * at most one. The static map is shared by all adapters.
	 */
	void putBitmap(FsDirectoryEntry entry, Bitmap value) {
		fsToBmp.put(entry, value);
		if (fsToBmp.size() > MAX_CACHE_THUMB) {
			final Iterator<Map.Entry<FsDirectoryEntry, Bitmap>> i = fsToBmp.entrySet().iterator();
			if (i.hasNext()) {
				final Map.Entry<FsDirectoryEntry, Bitmap> least = i.next();
				fsToBmp.entrySet().remove(least);
			}
		}
	}
	
	public void clrBitmap() {
		fsToBmp.clear();
	}
	
	void putVideoTime(FsDirectoryEntry entry, String value) {
		fsToTime.put(entry, value);
		if (fsToTime.size() > MAX_CACHE_THUMB) {
			final Iterator<Map.Entry<FsDirectoryEntry, String>> i = fsToTime.entrySet().iterator();
			if (i.hasNext()) {
				final Map.Entry<FsDirectoryEntry, String> least = i.next();
				fsToTime.entrySet().remove(least);
			}
		}
	}		
	
	void startPlayMusic(boolean startPlay, boolean playing, int newplayingIndex, int currentPlayingIndex)
	{
		this.playing = startPlay;
			this.newplayingIndex = newplayingIndex;
	}

    boolean[] checked;
    /**
     * Flags files only; directories stay false, matching their hidden checkboxes. Visible
     * checkboxes are not changed here.
     */
    void checkAll() {
    	for (int i = 0; i < fileList.size(); i++) {
    		if( fileList.get(i).isFile() ) {
    			checked[i] = true;
    		}
    	}
    }	
    /**
     * Worker threads that are already past their stop check still post their results.
     */
    public void setStop() {
            	stop = true;
    }
}
