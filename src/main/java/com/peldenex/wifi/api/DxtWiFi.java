/*
 * Wraps a DxtWiFiManager obtained at construction: public commands are forwarded to it, and its
 * device, Wi-Fi and video-file callbacks are turned into Android Handler messages. Callers
 * register Handlers in per-topic lists or single slots, and each callback sends its message to
 * them, with the public constants as the message what codes. loadImage and loadFile tie an entry
 * to one Handler in fileToHandler, so that entry's load callbacks go to that Handler and not to
 * every file Handler. Card queries read manager.cardInfo and mostly return "" or 0 when no card is
 * known. The static sdCard field holds the instance built by startSDCard.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.CardInfo;
import unnamed.DeviceEventListener;
import unnamed.WiFiEventListener;
import unnamed.FileSystemListener;
import unnamed.AviParser;
import unnamed.RawParser;

public class DxtWiFi implements DxtWiFiManager.VideoFileListener, DeviceEventListener, WiFiEventListener {

	/**
	 * What codes for directoryHandlers: ROOT_READY carries the root FsDirectory as obj, READY
	 * carries the FsDirectoryEntry, and THUMBNAIL carries a HashMap with keys "file" and "image".
	 */
	public static final int DIRECTORY_MSG_ROOT_READY = 2;
	public static final int DIRECTORY_MSG_READY = 0;
	public static final int DIRECTORY_MSG_THUMBNAIL = 1;
	public static final int DIRECTORY_MSG_ADDFILE_RESULT = 3;
	public static final int DIRECTORY_MSG_WRITE_FILE_DONE = 4;
	public static final int DIRECTORY_MSG_DIRECTORY_ADDED = 5;
	public static final int DIRECTORY_MSG_FILE_UPLOADED = 6;
	public static final int DIRECTORY_MSG_WRITE_FILE_ERROR = 7;

	/**
	 * Raw list of directory Handlers. add accepts duplicates, so a Handler added twice receives
	 * each message twice, and each remove takes out one occurrence.
	 */
	private ArrayList directoryHandlers = new ArrayList();

	/**
	 * Library modes passed unchanged through startSDCard to DxtWiFiManager.getInstance.
	 */
	public static final int LIB_MODE_SPORT_CAM = 128;
	public static final int LIB_MODE_WCVR_DUAL = 3;

	public static final int LIB_MODE_WCVR = 1;

	public static final int LIB_MODE_WCVR_HD = 5;

	/**
	 * What codes for file Handlers. COMPLETE has a Bitmap obj. PROGRESS has bytes in arg1, a
	 * percent in arg2 and the entry as obj. ERROR has the error code in arg1 and the entry as obj.
	 * STREAMING_CAPABILITY has 1 or 0 in arg1. FILE_SCAN has an FsDirectory obj. FREE_SPACE has a
	 * Long obj.
	 */
	public static final int FILE_MSG_LOADING_COMPLETE = 0;
	public static final int FILE_MSG_LOADING_PROGRESS = 1;
	public static final int FILE_MSG_DATA_UPDATED = 2;
	public static final int FILE_MSG_LOADING_ERROR = 3; /* error */
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY = 4;
	public static final int FILE_MSG_FILE_SCAN = 5;
	public static final int FILE_MSG_LOADING_THUMB = 6;
	public static final int FILE_MSG_FREE_SPACE = 7;
	public static final int FILE_MSG_FILE_SCAN_DONE = 8;
	/**
	 * Broadcast list used for load events whenever fileToHandler has no Handler for the entry.
	 */
	private ArrayList fileHandlers = new ArrayList();
	/**
	 * Receives what 0, with no payload, from onNoReceivePacket.
	 */
	private ArrayList devHandlers = new ArrayList();

	/**
	 * What codes sent to loginHandler. OP_MODE_CHANGED shares the value 1 with DEVICE_FOUND, so a
	 * receiver must tell them apart by the list it joined.
	 */
	public static final int DEVICE_FOUND = 1;
	public static final int DEVICE_ERROR = 2;
	public static final int UNFORMATTED_ERROR = 3;
	public static final int OP_MODE_CHANGED = 1;

	/**
	 * devRdyHandlers receive the op mode as what, cardStatusHandlers receive 1 for empty or 0
	 * otherwise, and BatteryStatusHandlers receive the battery status as what.
	 */
	private ArrayList devRdyHandlers = new ArrayList();
	private ArrayList cardStatusHandlers = new ArrayList();
	private ArrayList BatteryStatusHandlers = new ArrayList();

	public static final int INFO_MSG_READY = 0;
	/**
	 * Single slot: setInfoHandler replaces any earlier Handler, and removeInfoHandler clears it
	 * whatever Handler is passed.
	 */
	private Handler infoHandler = null;

	/**
	 * Parameter Handlers get what 0 with the queried list, and what 1 with set results.
	 */
	private ArrayList deviceParameterInfHandlers = new ArrayList();
	private Handler deviceParameterInfHandler = null;

	/**
	 * Single slots. Their remove methods ignore the argument and set the slot to null.
	 */
	private Handler liveViewHandler = null;
	private Handler mjpgPlayHandler = null;

	public static final int LOGIN_RESULT = 0;

	/**
	 * Login Handlers receive DEVICE_FOUND, DEVICE_ERROR, UNFORMATTED_ERROR and LOGIN_RESULT.
	 */
	private ArrayList loginHandler = new ArrayList();

	private DxtWiFiManager manager;
	private boolean deviceFound = false;

	public static long startTime;

	/**
	 * Set by startSDCard. Calling it again builds a new instance, which registers itself as
	 * listener on the manager from getInstance again.
	 */
	public static DxtWiFi sdCard;

	/**
	 * Each table is matched case-insensitively against the text after the last dot of a file name.
	 */
	private static final String[] SUPPORTED_IMAGE_TYPE = { "JPG", "BMP", "PNG", "RAW" };
	private static final String[] SUPPORTED_MUSIC_TYPE = { "MP3", "WAV" };
	private static final String[] SUPPORTED_VIDEO_TYPE = { "AVI", "MOV", "MP4", "WMV", "M4V", "3GP", "3G2", "M2T",
			"MTS", "M2TS", "M2V" };
	/**
	 * Every entry here is also in SUPPORTED_VIDEO_TYPE, so a name accepted for streaming is also
	 * accepted as video.
	 */
	private static final String[] SUPPORTED_STREAMING_VIDEO = { "MP4", "M4V", "3GP", "3G2", "M2T", "MTS" };

	public DisplayMetrics displayMetrics;
	private String ssid;
	public final float FileListCnt = 10;
	public static ArrayList images = new ArrayList();

	public boolean receiveNewData = false;

	/**
	 * Cleared at the start of each loadImage call.
	 */
	public static HashMap dataMap = new HashMap();
	/** Bytes loaded so far and AVI length in seconds, per entry (fat32-lib entries carry neither). */
	public static final java.util.Map<FsDirectoryEntry, Long> fileProgress = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<FsDirectoryEntry, Long>());
	public static final java.util.Map<FsDirectoryEntry, Integer> videoTimes = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<FsDirectoryEntry, Integer>());
	/**
	 * Maps an entry to the Handler given to loadImage or loadFile. The mapping is removed on
	 * completion or error but kept through progress, so every progress chunk reaches the same
	 * Handler.
	 */
	private HashMap fileToHandler = new HashMap();

	/**
	 * Last empty flag reported by onCardCapacityStatus, or the value given to setCardStatus.
	 */
	private boolean cardStatus = true;

	/**
	 * Returned as-is by getLibVersionInfo.
	 */
	private static final String dxtLibInfo = "version 2.0, CVR, DUAL, SDV, HD";

	/**
	 * Private, so instances come from startSDCard. Registering this object for all three listener
	 * kinds routes the manager's callbacks to the overrides below.
	 */
	private DxtWiFi(Context context, int libMode) {
		manager = DxtWiFiManager.getInstance(context, libMode);
		manager.setDeviceEventListener(this);
		manager.setWiFiEventListener(this);
		manager.setVideoFileListener(this);
	}

	public static void startSDCard(Context context, int libMode) {
		sdCard = new DxtWiFi(context, libMode);
	}

	@Override
	public void onDeviceFound(CardInfo cardInfo) {
		// Every login Handler gets DEVICE_FOUND with the CardInfo as obj.
		Iterator it = loginHandler.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(DEVICE_FOUND, cardInfo));
		}
	}

	/**
	 * Directory callbacks
	 * 
	 * @param directory
	 */
	@Override
	public void onDirectoryReady(FsDirectoryEntry directory) {

		DXTdebug.debug_GetDir("Running: size:" + directoryHandlers.size());
		// Broadcasts READY with the directory entry to every directory Handler; the list size is
		// logged first.
		Iterator it = directoryHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(DIRECTORY_MSG_READY,
					directory));
		}
	}

	@Override
	public void onRootDirectoryReady(FsDirectory rootDirectory) {
		DXTdebug.debug_trace("DXT: onRootDirectoryReady,rootDirectory="
				+ rootDirectory);
		// Broadcasts ROOT_READY with the root directory as obj.
		Iterator it = directoryHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(DIRECTORY_MSG_ROOT_READY,
					rootDirectory));
		}
	}

	/**
	 * Device Error
	 */
	@Override
	public void onDeviceError(int code, String message) {
		// Code 101 sends DEVICE_ERROR and 102 sends UNFORMATTED_ERROR, each with the message as
		// obj. Any other code sends nothing.
		Iterator it = loginHandler.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			if (code == 101) {
				handler.sendMessage(handler.obtainMessage(DEVICE_ERROR,
						message));
			} else if (code == 102) {
				handler.sendMessage(handler.obtainMessage(UNFORMATTED_ERROR, message));
			}
		}
	}

	/**
	 * File I/O callbacks
	 * 
	 * @param file
	 * @param frame
	 * @param tv
	 */
	@Override
	public void onFileLoaded(FsDirectoryEntry file, Bitmap frame, ByteBuffer tv) {
		DXTdebug.debug_trace("DXT: 	onFileLoaded:" + file.getName());
		// A mapped Handler alone gets the frame, and the mapping is then dropped. With no mapping,
		// every file Handler gets it. Example: loadImage(e, h) then onFileLoaded(e) sends COMPLETE
		// to h only, and a later unmapped load of e is broadcast.
		Handler handler = (Handler) fileToHandler.get(file);
		if (handler != null) {
			DXTdebug.debug_trace("DXT: 	handler:" + handler);
			handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_COMPLETE,
					0, 0, frame));
			fileToHandler.remove(file);
		} else {
			Iterator it = fileHandlers.iterator();
			while (it.hasNext()) {
				handler = (Handler) it.next();
				DXTdebug.debug_trace("DXT: 	handler:" + handler.toString());
				handler.sendMessage(handler.obtainMessage(
						FILE_MSG_LOADING_COMPLETE, 0, 0, frame));
			}
		}
	}

	@Override
	public void onFileLoading(FsDirectoryEntry file, long loadedByte,
			float progress) {
		Handler handler = (Handler) fileToHandler.get(file);
		// fileProgress records the entry even when no handler listens. arg1 holds loadedByte cast
		// to int, so it is exact only below 2^31 bytes. arg2 is a percentage, e.g. progress 0.42
		// gives 42.
		fileProgress.put(file, loadedByte);
		// Example: loadedByte 5000 and progress 0.42 send arg1 5000 and arg2 42.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_PROGRESS,
					(int) loadedByte, (int) (progress * 100), file));
		} else {
			Iterator it = fileHandlers.iterator();
			while (it.hasNext()) {
				handler = (Handler) it.next();
				handler.sendMessage(handler.obtainMessage(
						FILE_MSG_LOADING_PROGRESS, (int) loadedByte,
						(int) (progress * 100), file));
			}
		}
	}

	@Override
	public void onFileLoadingError(FsDirectoryEntry file, int errorCode, String errorMsg) {
		// Only a mapped Handler hears of an error. With no mapping, nothing is sent and nothing is
		// broadcast.
		Handler handler = (Handler) fileToHandler.get(file);
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_ERROR, errorCode, 0, file));
			fileToHandler.remove(file);
		}
	}

	@Override
	public void onFileLoadingThumb() {
		// Broadcasts FILE_MSG_LOADING_THUMB with no arguments or obj.
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_THUMB));
		}
	}

	@Override
	public void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap thumbnailImage) {
		DXTdebug.debug_read("DXT: thumbNailImageReady: file=" + file.getName());
		// A null thumbnail is only logged and sends no message.
		if (thumbnailImage == null) {
			DXTdebug.debug_read("DXT: 	thumbnailImage=null");
		} else {
			DXTdebug.debug_read("DXT: 	thumbnailImage=("	+ thumbnailImage.getWidth() + "x" + thumbnailImage.getHeight() + ")");
			// One HashMap instance is built and the same one is sent to every directory Handler.
			HashMap data = new HashMap();
			data.put("file", file);
			data.put("image", thumbnailImage);

			Iterator it = directoryHandlers.iterator();
			while (it.hasNext()) {
				Handler handler = (Handler) it.next();
				handler.sendMessage(handler.obtainMessage(DIRECTORY_MSG_THUMBNAIL, data));
			}
		}
	}

	@Override
	public void onSDDataUpdated() {
		DXTdebug.debug_newdataIn("DXT: onSDDataUpdated()");
		Handler handler;
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			handler = (Handler) it.next();
			DXTdebug.debug_newdataIn("DXT: onSDDataUpdated, handler=" + handler);

			// Each send has its own try, so an exception from one Handler is printed and the loop
			// goes on to the next.
			try {
				handler.sendMessage(handler.obtainMessage(FILE_MSG_DATA_UPDATED));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onScanNewFile(FsDirectory entry) {
		// Broadcasts FILE_SCAN with the scanned FsDirectory as obj, one try per Handler.
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			DXTdebug.debug_newdataIn("DXT: onScanNewFile, handler=" + handler);
			try {
				handler.sendMessage(handler.obtainMessage(FILE_MSG_FILE_SCAN, entry));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onScanDone() {
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			DXTdebug.debug_newdataIn("DXT: onScanNewFile, handler=" + handler);
			try {
				// The 0 binds to obtainMessage(int, Object), so obj is an Integer 0 and arg1 stays
				// 0.
				handler.sendMessage(handler.obtainMessage(FILE_MSG_FILE_SCAN_DONE, 0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onWiFiInfoReceived(WiFiInfo info) {
		// With no info Handler set, the WiFiInfo is dropped.
		if (infoHandler != null) {
			Message message = infoHandler.obtainMessage(INFO_MSG_READY, info);
			infoHandler.sendMessage(message);
		}
	}

	@Override
	public void onAutehenticateResult(int result) {
		Iterator it = loginHandler.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			// The result goes in arg1, and arg2 is 0.
			handler.sendMessage(handler.obtainMessage(LOGIN_RESULT, result, 0));
		}
	}

	/**
	 * Start and operations of DxtWiFi
	 * 
	 * @param user
	 * @param password
	 * @param folder
	 */
	public void start(String user, String password, String folder) {
		// An IOException from the manager is printed and swallowed, so the caller gets no
		// exception or return value.
		try {
			manager.start(user, password, folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateFolder(String folder) {
		manager.updateFolder(folder);
	}

	public void authenticate(String account, String password) {
		manager.authenticate(account, password);
	}

	public void setMyIp(String address) {
		manager.setMyIp(address);
	}

	public String getMyIp() {
		return manager.getMyIp();
	}

	public FsDirectory getRootDirectory() {
		// Returns null when no card is known or when the manager throws IOException.
		if (manager.cardInfo != null) {
			try {
				return manager.getRootDirectory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void addDirectoryHandler(Handler handler) {
		directoryHandlers.add(handler);
	}

	public void addFileHandler(Handler handler) {
		DXTdebug.debug_trace("DXT: addFileHandler:" + handler);
		fileHandlers.add(handler);
	}

	public void addDevHandler(Handler handler) {
		devHandlers.add(handler);
	}

	public void setInfoHandler(Handler handler) {
		infoHandler = handler;
	}

	public void addLoginHandler(Handler handler) {
		loginHandler.add(handler);
	}

	public void removeLoginHandler(Handler handler) {
		loginHandler.remove(handler);
	}

	public void removeDevHandler(Handler handler) {
		devHandlers.remove(handler);
	}

	public void removeDirectoryHandler(Handler handler) {
		directoryHandlers.remove(handler);
	}

	public void removeFileHandler(Handler handler) {
		DXTdebug.debug_trace("DXT: removeFileHandler:" + handler);
		fileHandlers.remove(handler);
	}

	public void removeInfoHandler(Handler handler) {
		infoHandler = null;
	}

	public void getDirectory(FsDirectoryEntry dir) {
		manager.getDirectory(dir);
	}

	public FsDirectoryEntry addDirectory(FsDirectory dir, String name) throws IOException {

		return manager.addDirectory(dir, name);
	}

	public FsDirectoryEntry addFile(FsDirectory dir, String name) throws IOException {

		return manager.addFile(dir, name);
	}

	public void cancelDirectoryReading(FsDirectoryEntry dir) {
		manager.cancelDirectoryReading(dir);
	}

	public void loadThumb(FsDirectoryEntry entry) {
		manager.loadThumb(entry);
	}

	public void loadImage(FsDirectoryEntry entry, Handler handler, int width, int height) {
		// The mapping is stored before the request, so a callback for this entry reaches this
		// Handler and is not broadcast.
		dataMap.clear();
		fileToHandler.put(entry, handler);
		manager.loadImage(entry, width, height);
	}

	public void cancelFileLoading(FsDirectoryEntry file) {
		manager.cancelFileLoading(file);
	}

	/**
	 * Load file from sdcard
	 * 
	 * @param file
	 * @param handler
	 */
	public void loadFile(FsDirectoryEntry file, Handler handler, long offset) {
		try {
			// If loadFile throws, the handler hears of it as a loading error, which drops the mapping.
			fileToHandler.put(file, handler);
			manager.loadFile(file, offset);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The Handler receives FILE_MSG_LOADING_ERROR with 1002 in arg1 and the entry as obj.
			onFileLoadingError(file, 1002, ex.getMessage());
		}
	}

	public void loadNewShotImage(int uploadMode, int quality) {
		DXTdebug.debug_trace("DXT: DXTWiFiSD:loadNewShotImage");

		manager.loadNewShotImage(uploadMode, quality);
	}

	public void loadNewReceiveFile() {
		manager.loadNewReceiveFile();
	}

	public void SwapWiFiOPMode(boolean enable, int mode) {
		manager.swapWiFiOPMode(enable, mode);
	}

	public void enablePollingWSD(boolean enable) {
		manager.enablePollingWSD(enable);
	}

	public static boolean isMOVITMP(String fileName) {
		// True when the first seven characters equal MOVITMP, ignoring case. Names under seven
		// characters are false. Example: "movitmp01.avi" gives true and "MOVIE.AVI" gives false.
		if (fileName.length() >= 7 && fileName.substring(0, 7).equalsIgnoreCase("MOVITMP")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSupportedImageType(String fileName) {
		// With no dot, lastIndexOf gives -1, so the whole name is compared: "JPG" alone counts as
		// an image. "a.b.jpg" yields "jpg". A non-matching extension falls back to RawParser.
		String type = fileName.substring(fileName.lastIndexOf('.') + 1);

		for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
			if (type.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
				return true;
			}
		}
		return isSupportedRAWType(fileName);
	}

	public static boolean isSupportedRAWType(String fileName) {
		return RawParser.isRawFile(fileName);
	}

	public static boolean isSupportAVIFile(String fileName) {
		return AviParser.hasAviExtension(fileName);
	}

	public static boolean isSupportedMusicType(String fileName) {
		// Same extension rule as isSupportedImageType, with no fallback: "song.Mp3" gives true.
		String type = fileName.substring(fileName.lastIndexOf('.') + 1);

		for (int i = 0; i < SUPPORTED_MUSIC_TYPE.length; i++) {
			if (type.equalsIgnoreCase(SUPPORTED_MUSIC_TYPE[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSupportedVideoType(String fileName) {
		// Example: "clip.mts" gives true, and "clip" with no dot is compared as "clip" and gives
		// false.
		String type = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_VIDEO_TYPE.length; i++) {
			if (type.equalsIgnoreCase(SUPPORTED_VIDEO_TYPE[i])) {

				return true;
			}
		}
		return false;
	}

	public static boolean isSupportedStreamingVideo(String fileName) {
		// Example: "clip.mp4" passes both this and isSupportedVideoType, while "clip.avi" passes
		// only the video check.
		String type = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_STREAMING_VIDEO.length; i++) {
			if (type.equalsIgnoreCase(SUPPORTED_STREAMING_VIDEO[i])) {
				return true;
			}
		}
		return false;
	}

	public String getVolumeLabel() {
		// Returns "" with no card. Any exception, including a failed cast of the file system to
		// FatFileSystem, is printed and "" is returned.
		if (manager.cardInfo == null) {
			return "";
		}
		String volumeLabel = "";
		try {
			volumeLabel = ((FatFileSystem) manager.cardInfo.fileSystem).getVolumeLabel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return volumeLabel;
	}

	public String getFatType() {
		if (manager.cardInfo == null) {
			return "";
		}
		String fatType = "";
		try {
			// The exFat flag is checked before the cast. A FAT type other than the three listed
			// leaves "".
			if (manager.cardInfo.exFat) {
				fatType = "exFAT";
			} else {
				FatType type = ((FatFileSystem) manager.cardInfo.fileSystem).getFatType();
				if (type == FatType.FAT12) {
					fatType = "FAT12";
				} else if (type == FatType.FAT16) {
					fatType = "FAT16";
				} else if (type == FatType.FAT32) {
					fatType = "FAT32";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fatType;
	}

	public long getCapacity() {
		// Returns 0 with no card or when reading capacity throws.
		if (manager.cardInfo == null) {
			return 0;
		}
		long capacity = 0;
		try {
			capacity = manager.cardInfo.getCapacity();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return capacity;
	}

	public long getDeviceSectors() {
		return manager.cardInfo.getDeviceSectors();
	}

	public String getMacAddress() {
		// These card getters return "" while cardInfo is null, and otherwise pass on CardInfo's
		// value.
		if (manager.cardInfo == null) {
			return "";
		}

		return manager.cardInfo.getMacAddress();
	}

	public String getIP() {
		if (manager.cardInfo == null) {
			return "";
		}
		return manager.cardInfo.getIp();
	}

	public String getFirmwareVersion() {
		if (manager.cardInfo == null) {
			return "";
		}
		return manager.cardInfo.getFirmwareVersion();
	}

	public String getSubVersion() {
		if (manager.cardInfo == null) {
			return "";
		}
		return manager.cardInfo.getSubVersion();
	}

	public void getWifiInfo() {
		manager.requestWifiInfo();
	}

	public void updateWiFiInfo(WiFiInfo info) {
		manager.updateWiFiInfo(info);
	}

	public void checkAviStreamability(FsDirectoryEntry entry) {
		manager.checkAviStreamability(entry);
	}

	public Bitmap getAviMjpg(File file) {
		return manager.getAviMjpg(file);
	}

	@Override
	public void onStreamingModeCallback(FsDirectoryEntry entry, boolean streaming) {
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(
					FILE_MSG_VIDEO_STREAMING_CAPABILITY, streaming ? 1 : 0, 0, entry));
		}
	}

	/**
	 * False after closeDevice, because closeDevice sets manager to null. Otherwise true exactly
	 * when cardInfo is set.
	 */
	public boolean isCardConnected() {
		if (manager == null)
			return false;
		if (manager.cardInfo != null)
			return true;
		else
			return false;
	}

	public boolean isFileSystemReady(){
		// Needs both cardInfo and its fileSystem to be set.
		if(manager.cardInfo!=null&&(manager.cardInfo.fileSystem!=null)){
			return true;
		}else{
			return false;
		}
	}
	
	public void writeFileTo(OutputStream out, FsDirectoryEntry f, long offset,
			long len) throws IOException {
		manager.writeFileTo(out, f, offset, len);
	}

	public void writeDvFileTo(OutputStream out, long len) {
		manager.writeDvFileTo(out, len);
	}

	public void stopDvReceive() {
		manager.stopDvReceive();
	}

	public void closeDevice() {
		manager.closeDevice();
		// Afterwards isCardConnected returns false, and so do getDeviceFound and
		// getIncompleteJpegFrames, while stopLiveView and setAppConnect do nothing.
		manager = null;
	}

	public void setUserAccount(String account, String password) {
		manager.setUserAccount(account, password);
	}

	public boolean isAPMode() {
		return manager.cardInfo.isAPMode();
	}

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public boolean compareDirectory(FsDirectory currentFile, FsDirectory receiveFile) {
		return manager.compareDirectory(currentFile, receiveFile);
	}

	@Override
	public void onNoReceivePacket()
	{
		DXTdebug.debug_autoConnect("Running");
		// Sends what 0 with no payload to every dev Handler, one try per Handler.
		Iterator it = devHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			DXTdebug.debug_autoConnect("Running1");
			try {
				handler.sendMessage(handler.obtainMessage(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean getRootDirectoryReady() {
		return manager.isRootDirectoryReady();
	}

	public long getReceiveJpegFrames() {
		return manager.getReceiveJpegFrames();
	}
	public long getIncompleteJpegFrames() {
		if (isCardConnected()) {
			return manager.getIncompleteJpegFrames();
		} else {
			return 0;
		}
	}

	public void startLiveView() {	
		manager.startLiveView();
	}

	public void stopLiveView()
	{
		if(isCardConnected())	//if connected we can stop the live streaming.
			manager.stopLiveView();
	}

	public void swapDayNight() {
		manager.swapDayNight();
	}

	public void swapDisplayLens() {
		manager.swapDisplayLens();
	}

	@Override
	public void onQueryDeviceParameter(ArrayList list)
	{
		// Sends what 0 with the parameter list as obj to every parameter Handler.
		Iterator it = deviceParameterInfHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(0, list));
		}
	}

	public void addDeviceParameterInfHandler(Handler handler){
		DXTdebug.debug_JpegSize("setDeviceParameterInfHandler , handler : " + handler);
		deviceParameterInfHandlers.add(handler);
	}

	public void removeDeviceParameterInfHandler(Handler handler){
		DXTdebug.debug_JpegSize("removeDeviceParameterInfHandler , handler : " + handler);
		deviceParameterInfHandlers.remove(handler);
	}

	@Override
	public void onSetDeviceParameter(boolean result)
	{
		DXTdebug.debug_brian("Running onSetDeviceParameter , deviceParameterInfHandler : " + deviceParameterInfHandler);
		Iterator it = deviceParameterInfHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			// what 1 with a Boolean obj. The two-argument overload uses the same what with args.
			handler.sendMessage(handler.obtainMessage(1, result));
		}
	}

	@Override
	public void onReceiveNewBmp(MjpegInfo info) {
		Handler liveViewHandler = this.liveViewHandler; // once: the screen may remove it meanwhile
		if (liveViewHandler != null)
		{
			Message message = liveViewHandler.obtainMessage(0, info);		//Send to liveViewHandler
			liveViewHandler.sendMessage(message);
		}
	}

	public void setLiveViewHandler(Handler handler)
	{
		liveViewHandler = handler;
	}

	public void removeLiveViewHandler(Handler handler)
	{
		liveViewHandler = null;
	}

	@Override
	public void onLiveViewStatus(boolean status)
	{
		Handler liveViewHandler = this.liveViewHandler; // once: the screen may remove it meanwhile
		if (liveViewHandler != null)
		{
			// Status goes as a Boolean obj under what 1. onLiveViewStatusForWSDV uses what 1 with
			// args instead.
			Message message = liveViewHandler.obtainMessage(1, status);		//Send to liveViewHandler
			liveViewHandler.sendMessage(message);
		}
	}

	public void setAppConnect(boolean connect)
	{
		if(isCardConnected())	//if connected we can inform the device connected.
			manager.setAppConnect(connect);
	}

	public ArrayList getWcvrParameterInfo()
	{
		return manager.getWcvrParameterInfo();
	}

	public void setWcvrParameterInfo(
			ElemIdInfo elemIdInfo) {
		manager.setWcvrParameterInfo(elemIdInfo);
	}

	public void swapDisplayDateTime() {
		manager.swapDisplayDateTime();
	}

	public void swapMotionDetect() {
		manager.swapMotionDetect();
	}

	public void swapAudioRec() {
		manager.swapAudioRec();
	}

	public void setResolution(int size) {
		manager.setResolution(size);
	}

	public void setCyclingRec(int cycle) {	
		manager.setCyclingRec(cycle);
	}
	public void setAutoTrunOffPwr(int auto)
	{
		manager.setAutoTurnOffPower(auto);
	}
	public void setFreq(int freq) {
		manager.setFreq(freq);
	}

	public void setEvValue(int ev) {
		manager.setEvValue(ev);
	}

	public void setParkMode(int mode) {
		manager.setParkMode(mode);
	}
	public void setGSensor(int sensor) {
		manager.setGSensor(sensor);
	}
	public void getWcvrCurrentTime()
	{
		manager.queryWcvrCurrentTime();
	}
	public void setNewWcvrDateTime(DateTimeInfo datetime)
	{
		manager.setNewWcvrDateTime(datetime);
	}

	public void setCompareDirectory(FsDirectory dir)
	{
		manager.setCompareDirectory(dir);
	}
	public void setFormat()
	{
		manager.format();
	}

	public boolean getFormatDone()
	{
		boolean result = false;
		// Polls the current parameter list for entry 105. A low value of 1 gives true; any other
		// value, or no such entry, gives false and sends queryFormatDone so a later call can see a
		// refreshed value. Example: lo 0 returns false and queries again.
		Iterator it = getWcvrParameterInfo().iterator();
		while (it.hasNext())
		{
			ElemIdInfo elemIdInfo = (ElemIdInfo) it.next();
			// 105: format-done parameter
			if (elemIdInfo.getId() == 105)
			{
				if (elemIdInfo.getLoValue() == 1)	//formatting process is done.
				{
					result = true;
				}
				else
					result = false;

				break;
			}
		}
		if (result == false)	//need to call the method again.
			queryFormatDone();

		return result;
	}

	public void queryFormatDone()
	{
		manager.queryFormatDone();
	}

	public void getNewDirectory()
	{
		manager.getNewDirectory();
	}

	public void loadAviJpg(FsDirectoryEntry entry) {	
		manager.loadAviJpg(entry);	
	}
	public void removeAviJpg()
	{
		manager.removeAviJpg();	
	}

	public void playMjpeg(FsDirectoryEntry entry , int startFrame , int fps , int scale , boolean first)
	{
		manager.playMjpeg(entry, startFrame, fps, scale, first);
	}
	public void changeMjpeg(int frame)
	{
		manager.changeMjpeg(frame);
	}

	public void stopMjpeg()
	{
		manager.stopMjpeg();
	}

	public int getMjpgTotalFrame()
	{
		return manager.getMjpgTotalFrame();
	}

	public int getMjpgFramePerSec()
	{
		return manager.getMjpgFramePerSec();
	}

	public int getMjpgWidth()
	{
		return manager.getMjpgWidth();
	}

	public int getMjpgHeight()
	{
		return manager.getMjpgHeight();
	}

	public void setmjpgPlayHandler(Handler handler)
	{
		mjpgPlayHandler = handler;
	}

	public void removemjpgPlayHandler(Handler handler)
	{
		mjpgPlayHandler = null;
	}

	@Override
	public void onMjpegPlayStatus(int status , MjpegPreviewInfo info) {
		Handler mjpgPlayHandler = this.mjpgPlayHandler; // once: the player may remove it meanwhile
		if (mjpgPlayHandler != null) {
			Message message = mjpgPlayHandler.obtainMessage(status, info);		
			mjpgPlayHandler.sendMessage(message);
		}
	}

	public void onGetLongValue(long lvalue)
	{
		// Broadcasts FREE_SPACE with the value boxed as a Long obj, one try per Handler.
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			DXTdebug.debug_trace("KTC: onGetLongValue, handler=" + handler);

			try {
				handler.sendMessage(handler.obtainMessage(FILE_MSG_FREE_SPACE, Long.valueOf(lvalue)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void onSetDeviceParameter(boolean result, int pos)
	{
		DXTdebug.debug_brian("2. Running onSetDeviceParameter , deviceParameterInfHandler : " + deviceParameterInfHandler);
		Iterator it = deviceParameterInfHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			// Example: result true and pos 3 send what 1, arg1 1, arg2 3, with no obj.
			handler.sendMessage(handler.obtainMessage(1, result == true ? 1 : 0 , pos));
		}
	}

	@Override
	public void onLiveViewStatusForWSDV(boolean status , int frameNum) {
		if (liveViewHandler != null)
		{
			// arg1 is 1 or 0 for the status and arg2 is the frame number.
			Message message = liveViewHandler.obtainMessage(1, status == true ? 1 : 0, frameNum);
			liveViewHandler.sendMessage(message);
		}
	}

	@Override
	public void onBatteryChange(int status) {
		Iterator it = BatteryStatusHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			try {
				// The battery status itself is the what code.
				handler.sendMessage(handler.obtainMessage(status));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void prepareLocalMjpg(File file)
	{
		manager.prepareLocalMjpg(file);
	}
	public void playLocalMjpeg(File file , int startFrame , int skipFrame , int scale , boolean first)
	{
		manager.playLocalMjpeg(file, startFrame, skipFrame, scale, first);
	}
	public MjpegPlayIndex getAudioInfo(int position)
	{
		return manager.getAudioInfo(position);
	}

	public void startRecMode()
	{
		manager.startRecMode();
	}
	public void stopRecMode()
	{
		manager.stopRecMode();
	}

	public void getFileSystem(){
		manager.loadFileSystem();
	}

	public void addDevRdyHandler(Handler handler) {
		devRdyHandlers.add(handler);
	}

	public void removeDevRdyHandler(Handler handler) {
		devRdyHandlers.remove(handler);
	}

	@Override
	public void onDeviceReady(int opMode) {
		Iterator it = devRdyHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			DXTdebug.debug_brian(handler);
			try {
				// The op mode itself is the what code.
				handler.sendMessage(handler.obtainMessage(opMode));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void addCardStatusHandler(Handler handler) {
		cardStatusHandlers.add(handler);
	}

	public void removeCardStatusHandler(Handler handler) {
		cardStatusHandlers.remove(handler);
	}

	public void onFileSystemConstructed(FileSystemListener listener){
	}

	@Override
	public void onCardCapacityStatus(boolean empty) {
		DXTdebug.debug_brian("empty:"+empty);
		// The flag is stored before Handlers are told. Handlers get what 1 for empty and 0
		// otherwise.
		cardStatus = empty;
		Iterator it = cardStatusHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			try {
				handler.sendMessage(handler.obtainMessage(empty == true ? 1 : 0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setCardStatus(boolean status)
	{
		cardStatus = status;
	}

	public boolean getCardStatus()
	{
		// Only sends a query. The answer arrives later through onCardCapacityStatus to
		// cardStatusHandlers, and the returned value is true whatever the card holds.
		manager.queryCardStatus();
		return true;
	}
	private Handler logodisplayHandler = null;
	public void setLogoDisplayHandler(Handler handler)
	{
		logodisplayHandler = handler;
	}

	public void removeLogoDisplayHandler()
	{
		logodisplayHandler = null;
	}
	@Override
	public void onDisplayLogo(byte[] logo)
	{
		// The logo is decoded even when no Handler is set. BitmapFactory returns null for
		// undecodable bytes, and that null is then sent as obj.
		Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
		if (logodisplayHandler != null) {
			Message message = logodisplayHandler.obtainMessage(1, bitmap);
			logodisplayHandler.sendMessage(message);
		}
	}

	public static String RAWtoJPG(String fileName)
	{
		return RawParser.toJpegName(fileName);
	}

	public void enableWifiNetWork()
	{
		manager.enableWifiNetwork(true);
	}
	public boolean isSupportLogo() {
		return manager.isSupportLogo();
	}

	public void getNewFreeSpace()
	{
		manager.getNewFreeSpace();
	}

	public long getFreeSpace()
	{
		// Returns 0 with no card. A missing file system is loaded through getFileSystem before
		// fileSystem is read again. If it is still null or the call throws, the exception is
		// printed and 0 is returned.
		if (manager.cardInfo == null) {
			return 0;
		}
		long freeSpace = 0;
		try {
			if(manager.cardInfo.fileSystem == null){
				DXTdebug.debug_brian("fs == null");
				getFileSystem();
			}
			freeSpace = manager.cardInfo.fileSystem.getFreeSpace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return freeSpace;
	}

	public void swapSequence() {
		manager.swapSequence();
	}
	
	public void setImageResolution(int resolution) {
		manager.setImageResolution(resolution);
	}
	
	public void setImageQuality(int quality) {
		manager.setImageQuality(quality);
	}
	
	public void setSharpness(int smartness) {
		manager.setSharpness(smartness);
	}
	
	public void setWhiteBalance(int balance) {
		manager.setWhiteBalance(balance);
	}
	
	public void setISO(int iso) {
		manager.setISO(iso);
	}
	
	public void setWifiButton(int on) {
		manager.setWifiButton(on);
	}
	
	public void setDeviceFound(boolean status){
		deviceFound = status;
	}
	
	public boolean getDeviceFound(){
		// Returns the stored flag while a card is connected, and false otherwise, whatever
		// setDeviceFound stored.
		if(isCardConnected()){
			return deviceFound;
		}else{
			return false;
		}
	}
	
	public void setSSID(String ssid){
		this.ssid = ssid;
	}
	
	public String getSSID(){
		return this.ssid;
	}
	
	public void addBatteryStatusHandlers(Handler handler){
		BatteryStatusHandlers.add(handler);
	}
	
	public void shoot() {
		manager.shoot();
	}
	
	public void setLiveStreamUseThread(boolean state){
		manager.setLiveStreamUseThread(state);
	}
	
	public boolean getLiveStreamUseThread(){
		return manager.getLiveStreamUseThread();
	}
	
	/**
	 * Static, so it can be read before startSDCard.
	 */
	public static String getLibVersionInfo(){
		return dxtLibInfo;
	}
}
