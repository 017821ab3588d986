/*
 * Builds one list row per local file or folder, showing its name, size in megabytes, modification
 * time and a thumbnail or type icon chosen from the file name. For a .jpg file it reads at most
 * the first 512 KiB and buildThumbImage pulls out an embedded thumbnail, either cut from the start
 * of a JFIF file or located through the Exif TIFF directory tags. In selectable mode each file row
 * gets a checkbox whose state lives in the checked array, indexed by list position and read
 * directly by the owning activity. The owner calls updatedLength whenever the list size changes.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.peldenex.wifi.api.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class LocalFileListViewAdapter extends ArrayAdapter<File> {

	private final Context context;
	private final List<File> fileList;
	private final boolean selectable;
	/**
	 * One flag per row position, allocated only in selectable mode and null otherwise.
	 */
	boolean[] checked;

	public LocalFileListViewAdapter(Context context, List<File> fileList,
			boolean selectable) {
		super(
				context,
				selectable ? R.layout.file_list_selectable
						: R.layout.file_list, fileList);
		this.selectable = selectable;
		this.context = context;
		this.fileList = fileList;
		if (selectable)
			checked = new boolean[fileList.size()];
	}

	/**
	 * Replaces the array with a fresh all-false one, so every earlier selection is dropped and
	 * indices match the new list size.
	 */
	public void updatedLength(int length) {
		if (selectable)
			checked = new boolean[length];
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		byte[] thumbBuffer = null;
		File file = fileList.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call rather than reusing convertView, so row state must
		// be restored from checked each time.
		View rowView = inflater.inflate(
				selectable ? R.layout.file_list_selectable : R.layout.file_list,
				parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.filename);

		textView.setText(file.getName());

		TextView dateView = (TextView) rowView.findViewById(R.id.filedate);
		TextView fileSize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
		
		if (file.isDirectory()) {
			imageView.setImageResource(R.drawable.browse_folders);
			fileSize.setText("");
			// Folder checkboxes are hidden, so folders cannot be ticked here, and checkAll skips
			// them too.
			if(selectable){					
				CheckBox checkBox = (CheckBox) rowView
						.findViewById(R.id.file_selected);	
				checkBox.setVisibility(View.INVISIBLE);
			}
		} else {
			// Bytes to MiB, e.g. 1572864 / 1048576 gives 1.5, shown as "1.5MB"; the "#.##" pattern
			// drops trailing zeros, so 1048576 bytes shows "1MB".
			double size = file.length() / 1048576.0;
			fileSize.setText(new DecimalFormat("#.##").format(size) + "MB");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long fileModifiedTime = file.lastModified();
			dateView.setText(sdf.format(fileModifiedTime));
			imageView.setTag(file);
			if (DxtWiFi.isSupportedImageType(file.getName())) {
				boolean isJPG = false;
				// Only a ".jpg" extension, in any case, gets a decoded thumbnail; dot > 0 means a
				// name like ".jpg", whose dot is at index 0, is not treated as one.
				int dot = file.getName().lastIndexOf(".");
				if (dot > 0) {
					String fileExtension = file.getName().substring(dot + 1);
					isJPG = fileExtension.equalsIgnoreCase("jpg");
				}
				if (isJPG) {
					try {
						int THUMB_WIDTH = context.getResources().getInteger(
								R.integer.thumb_width);
						int THUMB_HEIGHT = context.getResources().getInteger(
								R.integer.thumb_height);
						// Caps the read at 512 KiB; a 200000-byte file gets a 200000-byte buffer.
						int thumbLength = Math.min(512 * 1024,
								(int) file.length());
						thumbBuffer = new byte[thumbLength];
						FileInputStream fileInputStream = new FileInputStream(
								file);
						try {
							fileInputStream.read(thumbBuffer);
						} finally {
							fileInputStream.close();
						}
						Bitmap bitmap = buildThumbImage(file, thumbBuffer,
								THUMB_WIDTH, THUMB_HEIGHT);
						if (bitmap != null) {
							// Stretches to the fixed thumbnail size from resources without keeping
							// the aspect ratio.
							bitmap = Bitmap.createScaledBitmap(bitmap,
									THUMB_WIDTH, THUMB_HEIGHT, false);
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(R.drawable.browse_btn4);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(DxtWiFi.isSupportedRAWType(file.getName())){
					imageView.setImageResource(R.drawable.browse_btn_raw);
				}else
					imageView.setImageResource(R.drawable.browse_btn4);
			} else if (DxtWiFi.isSupportedMusicType(file.getName())) {
				imageView.setImageResource(R.drawable.browse_btn2);
			} else if (DxtWiFi.isSupportedVideoType(file.getName())) {
				boolean isAVI = DxtWiFi.isSupportAVIFile(file.getName());   
				if(isAVI){
					
					int THUMB_WIDTH = context.getResources().getInteger(
							R.integer.thumb_width);
					int THUMB_HEIGHT = context.getResources().getInteger(
							R.integer.thumb_height);					
					Bitmap bitmap;
					// AVI thumbnails come from DxtWiFi.sdCard.getAviMjpg; a null result falls back
					// to the video icon.
					bitmap = DxtWiFi.sdCard.getAviMjpg(file);
					if (bitmap != null) {
						bitmap = Bitmap.createScaledBitmap(bitmap,
								THUMB_WIDTH, THUMB_HEIGHT, false);
						imageView.setImageBitmap(bitmap);
					}else imageView.setImageResource(R.drawable.browse_btn3);
				}else imageView.setImageResource(R.drawable.browse_btn3);
			} else {
				imageView.setImageResource(R.drawable.browse_btn5);
			}
			if (selectable) {
				CheckBox checkBox = (CheckBox) rowView
						.findViewById(R.id.file_selected);
				try {
					// The box is checked before the listener is attached, so restoring the saved
					// state does not fire a write back into checked.
					checkBox.setChecked(checked[position]);
					// The tag carries the row position so the shared listener body knows which
					// flag to update.
					checkBox.setTag(Integer.valueOf(position));

					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int index = (Integer) buttonView.getTag();
							checked[index] = isChecked;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return rowView;
	}

	/**
	 * Marks only plain files; rows already on screen keep their old checkbox state until the
	 * caller updates them.
	 */
	void checkAll() {
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).isFile()) 
				checked[i] = true;
		}
	}

	/**
	 * Returns the embedded JPEG thumbnail decoded from thumbBuffer, or null when no usable
	 * thumbnail is found.
	 */
	private Bitmap buildThumbImage(File file,byte[] thumbBuffer, int THUMB_WIDTH,
			int THUMB_HEIGHT) throws IOException {
		// The buffer must pass ImageHelper.searchFFD8 from offset 2, otherwise there is no
		// thumbnail.
		int start =  ImageHelper.searchFFD8( thumbBuffer, 2);
		if (start < 0) {
			DXTdebug.debug_trace("DXT: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
			return null;
		}
		// Resets start to 0: the JFIF path decodes from the buffer's first byte, and the Exif path
		// sets start from the offset tag.
		start = 0;
		Bitmap unprocessedBitmap = null;
		int end = 0;
		int jpgLength = 0;
		int endReadLength = 0;
		int length = thumbBuffer.length;
		// endReadLength is the offset of the file's last 512-byte block, e.g. 1300 bytes gives
		// ceil(2.54) = 3 blocks and (3 - 1) * 512 = 1024.
		double d_endReadLength = file.length() / 512.0;
		endReadLength = (int) Math.ceil(d_endReadLength);
		endReadLength = (endReadLength - 1)  * 512;

		int a = ImageHelper.searchJFIF(thumbBuffer);
		if (a > 0) {
			// Rejects files whose last block starts beyond the 512 KiB buffer, e.g. 600000 bytes
			// gives 1171 * 512 = 599552, so the end search range would lie outside the data read.
			if(endReadLength>512*1024){
				DXTdebug.debug_trace("DXT: JFIF \u5699\u76e4\u5699\u78d0\u5699\u8e1d\u856d");
				return null;
			}
			a = ImageHelper.searchFFD9(thumbBuffer, endReadLength, thumbBuffer.length - 2);
			if (a > 0) {
				// With start at 0 the length becomes the found offset plus 2, keeping the two
				// end-marker bytes.
				end = a - start + 2;
			} else {
				end = 0;
			}
			if(end!=0){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(thumbBuffer, start, end);
				unprocessedBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
				return unprocessedBitmap;
			}
		} else {
			int s = ImageHelper.searchExif(thumbBuffer, length);
			if (s > 0) {
				int a2 = ImageHelper.searchTIFF(thumbBuffer, length, s);
				if (a2 > 0) {
					// Intel (little-endian) byte order
					int i = a2 + 4;
					int gpsIFDOffset = (0xff & thumbBuffer[i + 0])
							| ((0xff & thumbBuffer[i + 1]) << 8);

					i = a2 + gpsIFDOffset;
					int gpsEntriesLength = (0xff & thumbBuffer[i + 0])
							| ((0xff & thumbBuffer[i + 1]) << 8);

					i += 2 + 12 * gpsEntriesLength;

					int gpsNextIFDOffset = (0xff & thumbBuffer[i + 0])
							| ((0xff & thumbBuffer[i + 1]) << 8)
							| ((0xff & thumbBuffer[i + 2]) << 16)
							| ((0xff & thumbBuffer[i + 3]) << 24);
					// A zero next-directory offset means there is no second directory holding
					// thumbnail tags.
					if (gpsNextIFDOffset == 0)
						return null;
					i = a2 + gpsNextIFDOffset;
					int entriesLength = (0xff & thumbBuffer[i + 0])
							| ((0xff & thumbBuffer[i + 1]) << 8);
					// Ensures every 12-byte entry of this directory lies inside the buffer before
					// the scan.
					if (i + 2 + 12 * entriesLength > length) {
						return null;
					}

					i = i + 2;
					int count = 0;
					// Each entry holds its tag in bytes 0–1 and its value in bytes 8–11; the scan
					// stops at the length tag or after entriesLength entries.
					for (; i < length; i = i + 12) {
						int addr_type = (0xff & thumbBuffer[i + 0])
								| ((0xff & thumbBuffer[i + 1]) << 8);
						int addr_data = (0xff & thumbBuffer[i + 8])
								| ((0xff & thumbBuffer[i + 9]) << 8)
								| ((0xff & thumbBuffer[i + 10]) << 16)
								| ((0xff & thumbBuffer[i + 11]) << 24);
						// 0x0201: thumbnail offset, 0x0202: thumbnail length
						if (addr_type == 0x0201) {
							// The thumbnail offset is relative to a2, the same base as the
							// directory offsets.
							start = a2 + addr_data;
						} else if (addr_type == 0x0202) {
							jpgLength = addr_data;
							break;
						}
						if (entriesLength == ++count)
							break;
					}
				} else {
					int a3 = ImageHelper.searchTIFF_M(thumbBuffer, length, s);
					if (a3 > 0) {
						// Motorola (big-endian) byte order
						int i = a3 + 6;
						int gpsIFDOffset = ((0xff & thumbBuffer[i + 0]) << 8)
								| (0xff & thumbBuffer[i + 1]);

						i = a3 + gpsIFDOffset;
						int gpsEntriesLength = (0xff & thumbBuffer[i + 1])
								| ((0xff & thumbBuffer[i + 0]) << 8);

						i += 2 + 12 * gpsEntriesLength;
						if (i + 3 > length) {
							return null;
						}

						int gpsNextIFDOffset = (0xff & thumbBuffer[i + 3])
								| ((0xff & thumbBuffer[i + 2]) << 8)
								| ((0xff & thumbBuffer[i + 1]) << 16)
								| ((0xff & thumbBuffer[i + 0]) << 24);
						if (gpsNextIFDOffset == 0)
							return null;
						i = a3 + gpsNextIFDOffset;
						if (i + 1 > length) {
							return null;
						}
						int entriesLength = (0xff & thumbBuffer[i + 1])
								| ((0xff & thumbBuffer[i + 0]) << 8);
						if (i + 2 + 12 * entriesLength > length) {
							return null;
						}

						i = i + 2;
						int count = 0;
						for (; i < length; i = i + 12) {
							int addr_type = (0xff & thumbBuffer[i + 1])
									| ((0xff & thumbBuffer[i + 0]) << 8);
							int addr_data = (0xff & thumbBuffer[i + 11])
									| ((0xff & thumbBuffer[i + 10]) << 8)
									| ((0xff & thumbBuffer[i + 9]) << 16)
									| ((0xff & thumbBuffer[i + 8]) << 24);
							// 0x0201: thumbnail offset, 0x0202: thumbnail length
							if (addr_type == 0x0201) {
								start = a3 + addr_data;
							} else if (addr_type == 0x0202) {
								jpgLength = addr_data;
								break;
							}
							if (entriesLength == ++count)
								break;
						}
					}
				}
			}
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// If no offset or length tag was found, start and jpgLength stay 0 and zero bytes are
		// decoded, which yields null; a range running past the buffer returns null at once.
		if((start + jpgLength) > thumbBuffer.length) return null;
		baos.write(thumbBuffer, start, jpgLength);
		unprocessedBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(),
				0, baos.size());
		
		return unprocessedBitmap;
	}
}
