/*
 * Holds the state the camera link shares and starts the threads that act on it. Construction
 * starts daemon consumers for the block, response and ack queues and a 500 ms housekeeping timer.
 * The receiver calls the handle methods, which either queue a packet for a consumer or complete
 * the command or query at the head of its queue. Card reads run through readSectors,
 * requestSectors and sendRead, and handleResponse fills the one pendingRead. Card jobs are threads
 * run and joined one at a time on cardJobs, and option changes go one at a time through
 * commandQueue and queryQueue, each watched by its own timeout thread.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AviParser;
import unnamed.BasicRequestPacket;
import unnamed.CardInfo;
import unnamed.CardInfoListener;
import unnamed.CardInfoPacket;
import unnamed.ConnectionListener;
import unnamed.DataAckPacket;
import unnamed.DataBlockPacket;
import unnamed.DataListener;
import unnamed.DataPacketListener;
import unnamed.DataResponsePacket;
import unnamed.DeviceEventListener;
import unnamed.DeviceListener;
import unnamed.DvQueryHandler;
import unnamed.DvQueryPacket;
import unnamed.DvStatusHandler;
import unnamed.DvStatusPacket;
import unnamed.DxtReceiver;
import unnamed.EventPacket;
import unnamed.FileListener;
import unnamed.GetCardInfoPacket;
import unnamed.NewDataListener;
import unnamed.Packet;
import unnamed.PacketCallback;
import unnamed.PacketListener;
import unnamed.QueryWiFiInfoPacket;
import unnamed.ReadDataPacket;
import unnamed.SetElemPacket;
import unnamed.StatusListener;
import unnamed.WiFiEventListener;
import unnamed.WiFiInfoHandler;
import unnamed.WiFiInfoPacket;

/**
 * The engine behind DxtWiFi: finds the camera over UDP, reads its card as a file system, and runs
 * the camera's options, live view and MJPEG playback. Its threads (the classes beside it) do the
 * work; this class holds their state and starts them.
 *
 * The ports and the address the search goes to are settings: the system properties
 * dxt.dataPort (the camera's), dxt.commandPort (the app's own) and dxt.searchAddress.
 */
public class DxtWiFiManager implements CardInfoListener, PacketListener, DataPacketListener, DvStatusHandler,
		DvQueryHandler, DataListener, NewDataListener, PacketCallback, WiFiInfoHandler, StatusListener {

	/**
	 * Each registered listener learns, per entry, whether that video can be streamed;
	 * AviStreamabilityThread calls them all with its answer.
	 */
	public interface VideoFileListener {
		void onStreamingModeCallback(FsDirectoryEntry entry, boolean streamable);
	}

	/** The element function codes of SetElemPacket: an option, live view on/off, the app lock. */
	static final int FUNC_ELEMENT = 1, FUNC_LIVE_VIEW = 2, FUNC_APP_LOCK = 6;
	/**
	 * The ms between housekeeping ticks, the ms after which an unanswered sector request is
	 * resent, the ms a whole sector read may take, and the resends a command or query gets before
	 * it is given up.
	 */
	static final int HOUSEKEEP_PERIOD = 500, RESEND_AFTER = 500, READ_TIMEOUT = 10000, RETRIES = 2;

	/**
	 * The one manager getInstance returns. closeDevice clears it only while it still points at
	 * that manager, so the next getInstance builds a new one.
	 */
	static DxtWiFiManager instance;
	/**
	 * Read when the class loads, so setting the property later has no effect. Integer.getInteger
	 * falls back to the default when the property is missing or not a number.
	 */
	static int commandPort = Integer.getInteger("dxt.commandPort", 6001);
	static int dataPort = Integer.getInteger("dxt.dataPort", 6000);
	static String searchAddress = System.getProperty("dxt.searchAddress", "255.255.255.255");
	static int deviceType;
	/** The first housekeeping tick searches at once; later ones every 10th tick. */
	static long housekeepCount = 8;
	/**
	 * True while a card job moves data: queue and loadFile set it before the job runs, and the
	 * jobs clear it when they end.
	 */
	static final AtomicBoolean dataSending = new AtomicBoolean();
	/**
	 * Set by cancelFileLoading and cleared by whichever loop stops on it, so one cancel stops one
	 * loop; writeFileTo and AviStreamabilityThread also clear it when they start.
	 */
	static final AtomicBoolean abortRequested = new AtomicBoolean();
	static final AtomicInteger errorCount = new AtomicInteger();
	static int dataTimeoutLimit = 60;
	static final AtomicBoolean receiveStarted = new AtomicBoolean();
	static final AtomicBoolean fileLoadingNotify = new AtomicBoolean();
	static long fileBytesRead;
	static FsDirectoryEntry currentEntry;
	/**
	 * Maps a sector number to its 512 bytes and is shared by every reader; readSectors fills it
	 * and empties it entirely once it passes 4096 entries.
	 */
	public static final Map<Long, byte[]> sectorCache = new ConcurrentHashMap<Long, byte[]>();
	static volatile boolean rootLoaded;
	/**
	 * The acknowledgement that AckQueueThread hands to ackLock waiters; AckQueueThread takes a new
	 * one only while this is null.
	 */
	static DataAckPacket currentAck;
	static final Object ackLock = new Object();
	/**
	 * All three conditions share this lock: commandCondition is signalled when a command is
	 * answered, queryCondition when a query is, and readyCondition when any packet arrives.
	 */
	static final ReentrantLock lock = new ReentrantLock();
	static final Condition commandCondition = lock.newCondition();
	static final Condition queryCondition = lock.newCondition();
	static final Condition readyCondition = lock.newCondition();

	DxtReceiver receiver;
	DatagramSocket socket;
	/** The connected card; null while none is connected. */
	public volatile CardInfo cardInfo;
	/**
	 * The camera's address from the first card-info answer; sendPacket sends nothing while it is
	 * null.
	 */
	private InetAddress deviceAddress;
	private String myIp = "0.0.0.0";
	private final Context context;
	/**
	 * A daemon timer, so it does not keep the process alive; closeDevice cancels it, and a
	 * cancelled Timer cannot be scheduled again.
	 */
	private final Timer houseKeepTimer = new Timer("housekeep", true);
	/** Card jobs (listing, thumbnails, AVI, downloads) run here one after another. */
	private final ExecutorService cardJobs = Executors.newSingleThreadExecutor();

	private DeviceEventListener deviceEventListener;
	private WiFiEventListener wifiEventListener;
	final List<FileListener> fileListeners = new ArrayList<FileListener>();
	final List<DeviceListener> deviceListeners = new ArrayList<DeviceListener>();
	final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	final ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();

	/**
	 * Each map carries the keys file and startPosition, put there by loadFile.
	 */
	final List<HashMap<String, Object>> loadQueue = new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries wait here until a card job reaches them; queue runs a job only for the entry at the
	 * head, and AviThumbnailThread removes the head on both its paths.
	 */
	final List<FsDirectoryEntry> thumbnailQueue = new ArrayList<FsDirectoryEntry>();
	final List<FsDirectoryEntry> directoryQueue = new ArrayList<FsDirectoryEntry>();
	final List<DataResponsePacket> responseQueue = new ArrayList<DataResponsePacket>();
	final List<DataBlockPacket> blockQueue = new ArrayList<DataBlockPacket>();
	final List<DataAckPacket> ackQueue = new ArrayList<DataAckPacket>();
	final List<DvDataInfo> dvDataQueue = new ArrayList<DvDataInfo>();
	final List<ElemIdInfo> commandQueue = new ArrayList<ElemIdInfo>();
	final List<ElemIdInfo> queryQueue = new ArrayList<ElemIdInfo>();
	final List<ProcessIdList> processIdList = new ArrayList<ProcessIdList>();
	final List<MjpegInfo> mjpegQueue = new ArrayList<MjpegInfo>();
	/**
	 * Live-view frames still being assembled, keyed by transfer id and guarded by the map's own
	 * monitor; handleBlockPacket adds and completes them, and checkDataBlocks gives up on stale
	 * ones.
	 */
	private final Map<Integer, DvDataInfo> dvFrames = new HashMap<Integer, DvDataInfo>();
	/**
	 * The camera's option values, one element per id. A card-info answer replaces them all, and
	 * setWcvrParameterInfo replaces one element at a time.
	 */
	private final ArrayList<ElemIdInfo> parameterInfo = new ArrayList<ElemIdInfo>();

	/**
	 * Reset by startLiveView and returned by getReceiveJpegFrames and getIncompleteJpegFrames.
	 */
	volatile long frameCount, lostCount;
	/**
	 * Gates live view: handleBlockPacket drops every piece while this is false.
	 */
	volatile boolean running;
	int dataState;
	Thread dvDataThread;
	/**
	 * Read by BlockQueueThread, which sends an acknowledgement when a piece's high status equals
	 * expectedStatus and then clears awaitingStatus.
	 */
	volatile boolean awaitingStatus;
	int expectedStatus;
	/**
	 * Shared with CommandTimeoutThread: timeoutPending holds off further timeouts until
	 * onCommandTimeout clears it.
	 */
	volatile boolean timeoutEnabled, timeoutPending, queryTimeoutEnabled;
	private Thread commandTimer, queryTimer;
	/**
	 * When the head command or query was last sent, and how many resends it has had; the count is
	 * reset when the next one is sent.
	 */
	private long commandSentAt, querySentAt;
	private int commandTries, queryTries;
	final WcvrStateMachineTimeoutHandler stateTimeoutHandler;
	final MjpgPlayerHandler mjpgPlayerHandler;
	/** Answers the receive waiter (PollWaitThread) of the polling: what 1 a packet came, what 0 none. */
	final Handler handler;
	volatile boolean packetReceived;
	final AtomicBoolean receiving = new AtomicBoolean();
	volatile int timeoutCount;
	/**
	 * True from the start of a poll until its waiter calls resetReceiveState; poll starts nothing
	 * while it is set.
	 */
	final AtomicBoolean busy = new AtomicBoolean();
	private volatile boolean polling;
	/**
	 * The sending threads read these when they run, so what goes out is the latest value set
	 * before then.
	 */
	volatile boolean wifiInfoSending, locked, liveViewOn;
	String saveFolder = "WCVRDUAL";

	AviParser aviParser;
	/**
	 * Shared with the playing threads: mjpegStopRequested asks the player to end, and
	 * seekRequested together with seekFrame asks it to jump to a frame.
	 */
	volatile boolean mjpegPlaying, mjpegStopRequested, seekRequested;
	/**
	 * A monitor that lets only one playLocalMjpeg start run at a time.
	 */
	private final Object localPlayStart = new Object();
	volatile int seekFrame;
	/**
	 * The folder the shown listing came from. setCompareDirectory and findNewDcim set it, and it
	 * is passed to ScanNewDcimThread when new data arrives.
	 */
	private FsDirectory compareDirectory;

	/**
	 * One request packet reused for every sector read; sendRead fills it under its monitor, so two
	 * sends never mix their fields.
	 */
	private final ReadDataPacket readPacket = new ReadDataPacket(true);
	/**
	 * The sector read in flight, or null; requestSectors is synchronized, so there is at most one.
	 */
	private volatile PendingRead pendingRead;

	private DxtWiFiManager(Context context, int libMode) {
		this.context = context;
		deviceType = libMode;
		stateTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		mjpgPlayerHandler = new MjpgPlayerHandler();
		// Poll results arrive on the main looper. what 1 means a packet came: timeoutCount resets
		// and the next poll follows after one second. Any other what counts a miss, and the next
		// poll follows at once.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				timeoutCount = msg.what == 1 ? 0 : timeoutCount + 1;
				msg.getTarget().postDelayed(new Runnable() {
					public void run() {
						poll();
					}
				}, msg.what == 1 ? 1000 : 0);
				return true;
			}
		});
		// Daemon threads, so they do not keep the process alive; each checks its queue before
		// waiting, so packets queued before it starts are still handled.
		startDaemon(new BlockQueueThread(this));
		startDaemon(new ResponseQueueThread(this));
		startDaemon(new AckQueueThread(this));
		housekeepCount = 8;
		// A delay of 0 runs the first tick at once; later ticks follow at a fixed rate of
		// HOUSEKEEP_PERIOD ms.
		houseKeepTimer.scheduleAtFixedRate(new HouseKeepTimer(this), 0, HOUSEKEEP_PERIOD);
	}

	private static void startDaemon(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Synchronized on the class, so concurrent first calls build one manager; while it exists,
	 * later context and libMode values are ignored.
	 */
	public static synchronized DxtWiFiManager getInstance(Context context, int libMode) {
		if (instance == null)
			instance = new DxtWiFiManager(context, libMode);
		return instance;
	}

	public void setDeviceEventListener(DeviceEventListener listener) {
		// The same object becomes the only device listener and the only file listener; a null
		// listener is stored as a null entry, not removed.
		deviceEventListener = listener;
		replace(deviceListeners, listener);
		replace(fileListeners, listener);
	}

	public void setWiFiEventListener(WiFiEventListener listener) {
		wifiEventListener = listener;
		replace(connectionListeners, listener);
	}

	public void setVideoFileListener(VideoFileListener listener) {
		replace(videoFileListeners, listener);
	}

	/** Each DxtWiFi replaces the one before it. */
	private static <T> void replace(List<T> list, T listener) {
		synchronized (list) {
			list.clear();
			list.add(listener);
		}
	}

	// ---- sending, searching and the receiver's listeners ----

	void sendPacket(Packet packet) {
		// Sends packet.getLength() bytes of the packet's data to the camera on dataPort.
		send(packet.getData(), packet.getLength(), deviceAddress);
	}

	private void send(byte[] data, int length, InetAddress address) {
		try {
			// With no socket or no camera address the packet is dropped without a trace; a send
			// error is only logged.
			if (socket != null && address != null)
				socket.send(new DatagramPacket(data, length, address, dataPort));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void searchDevice() {
		try {
			// Only the first 3 bytes of the request go out, to searchAddress on dataPort; the
			// default address is the limited broadcast, so the camera's own address need not be
			// known.
			send(new GetCardInfoPacket().getData(), 3, InetAddress.getByName(searchAddress));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void requestCardInfo() {
		// Passes the current deviceAddress, which is null until a camera has answered.
		new CardInfoRequestThread(this, deviceAddress).start();
	}

	void loadCardInfo() {
		requestCardInfo();
	}

	/**
	 * Adds this manager to the receiver as each listener whose bit is set (the bits of
	 * DxtReceiver.getListenerFlags), and tells it the phone's own address.
	 */
	static void restoreListeners(DxtWiFiManager m, int flags, String deviceId) {
		DxtReceiver r = m.receiver;
		if ((flags & 1) != 0) r.addPacketListener(m);
		if ((flags & 1 << 1) != 0) r.addCardInfoListener(m);
		if ((flags & 1 << 2) != 0) r.addDataPacketListener(m);
		if ((flags & 1 << 3) != 0) r.addResponseListener(m);
		if ((flags & 1 << 4) != 0) r.addQueryListener(m);
		if ((flags & 1 << 5) != 0) r.addDataListener(m);
		if ((flags & 1 << 6) != 0) r.addNewDataListener(m);
		if ((flags & 1 << 7) != 0) r.addWifiInfoListener(m);
		if ((flags & 1 << 8) != 0) r.addPasswordListener(m);
		if ((flags & 1 << 9) != 0) r.addStatusListener(m);
		r.setDeviceId(deviceId);
	}

	@Override
	public void handle(CardInfoPacket packet) {
		// Only the first answer is used; later ones are ignored until closeDevice clears cardInfo.
		if (cardInfo != null)
			return;
		try {
			// An address that cannot be resolved drops this answer and leaves cardInfo null, so a
			// later answer can still connect.
			deviceAddress = InetAddress.getByName(packet.getIp());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		CardInfo card = new CardInfo(this, packet);
		// The answer's element list replaces all stored option values.
		synchronized (parameterInfo) {
			parameterInfo.clear();
			parameterInfo.addAll(packet.getElements());
		}
		// When the packet listener (bit 0) is missing, the listeners are added again with 0x3FD.
		// That value sets bits 0 and 2 to 9 and leaves out bit 1, the card-info listener.
		if ((receiver.getListenerFlags() & 1) == 0)
			restoreListeners(this, 0x3FD, myIp);
		// cardInfo is written last, and it is volatile, so any thread that reads it as non-null
		// also sees the address and options set above.
		cardInfo = card;
		DXTdebug.debug_trace("DXT: device found " + packet.getIp());
		if (deviceEventListener != null)
			deviceEventListener.onDeviceFound(card);
	}

	@Override
	public void onPacket() {
		lock.lock();
		// packetReceived keeps the arrival for a waiter that was not yet waiting when signalAll
		// ran.
		packetReceived = true;
		readyCondition.signalAll();
		lock.unlock();
	}

	@Override
	public void handle(DataBlockPacket packet) {
		// These three handlers only queue the packet and wake its consumer thread; all further
		// work runs off the receiver's thread.
		synchronized (blockQueue) {
			blockQueue.add(packet);
			blockQueue.notify();
		}
	}

	@Override
	public void handle(DataResponsePacket packet) {
		synchronized (responseQueue) {
			responseQueue.add(packet);
			responseQueue.notify();
		}
	}

	@Override
	public void handle(DataAckPacket packet) {
		synchronized (ackQueue) {
			ackQueue.add(packet);
			ackQueue.notify();
		}
	}

	@Override
	public void onNewData() {
		// Throws if no device listener is set. The remount and the scan for new files run as one
		// cardJobs task, after any job queued earlier.
		deviceEventListener.onSDDataUpdated();
		cardJobs.execute(new Runnable() {
			public void run() {
				try {
					cardInfo.mount();
					runAndWait(new ScanNewDcimThread(DxtWiFiManager.this, compareDirectory)); // it waits for a mounted card
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** The answer to a SetElemPacket: an option, live view or the app lock. */
	@Override
	public void handle(DvStatusPacket packet) {
		switch (packet.getType()) {
		case FUNC_ELEMENT:
			ElemIdInfo done;
			// The head of commandQueue is the command this answer belongs to; an answer with no
			// command queued is dropped before any listener hears of it.
			synchronized (commandQueue) {
				if (commandQueue.isEmpty())
					return;
				done = commandQueue.remove(0);
			}
			// Only an idle status counts as success: the new value is stored and, after a format
			// (element 105), a quiet remount is queued.
			if (packet.isIdle()) {
				setWcvrParameterInfo(done);
				if (done.getId() == 105)
					queueJob(new SdCardMountQuietThread(this));
			}
			// The signal wakes CommandTimeoutThread to restart its wait. Then the Wi-Fi listener,
			// which must be set, hears the result, and the next queued command goes out with a
			// fresh try count.
			signal(commandCondition);
			wifiEventListener.onSetDeviceParameter(packet.isIdle());
			sendNextCommand();
			break;
		// Reports the last requested state, liveViewOn, not a value from the packet.
		case FUNC_LIVE_VIEW:
			wifiEventListener.onLiveViewStatus(liveViewOn);
			break;
		case FUNC_APP_LOCK:
			wifiEventListener.onSetDeviceParameter(packet.isIdle());
			break;
		}
	}

	@Override
	public void handle(DvQueryPacket packet) {
		// A packet with no element list is ignored entirely, so its query stays at the head until
		// its timeout.
		ArrayList list = packet.getElements();
		if (list == null)
			return;
		for (Object elem : list) {
			ElemIdInfo info = (ElemIdInfo) elem;
			setWcvrParameterInfo(info);
			if (info.getId() == 113) // the card status that queryCardStatus asks for
				deviceEventListener.onCardCapacityStatus(info.getLoValue() > 0);
		}
		// One answer completes one query, so only the head is removed, even when the answer
		// carries several elements.
		synchronized (queryQueue) {
			if (!queryQueue.isEmpty())
				queryQueue.remove(0);
		}
		signal(queryCondition);
		wifiEventListener.onQueryDeviceParameter(list);
		sendNextQuery();
	}

	/** The camera's Wi-Fi settings (command 11). */
	@Override
	public void handle(EventPacket packet) {
		// Cleared, so the Wi-Fi info request is no longer marked as in flight.
		wifiInfoSending = false;
		wifiEventListener.onWiFiInfoReceived(new WiFiInfo(packet.getData(), 48));
	}

	/** The login answer (command 17). */
	@Override
	public void handle(WiFiInfoPacket packet) {
		wifiEventListener.onAutehenticateResult(packet.getStatus());
	}

	private static void signal(Condition condition) {
		// signalAll needs the lock its Condition was made from; without that lock it throws
		// IllegalMonitorStateException.
		lock.lock();
		condition.signalAll();
		lock.unlock();
	}

	// ---- housekeeping ----

	/**
	 * Commands and queries have timers of their own (CommandTimeoutThread, QueryTimeoutThread), file
	 * jobs their own queue, and the poll its own waiter (PollWaitThread): these ticks have nothing
	 * left to do.
	 */
	void checkCommandQueue() {
	}

	void checkDataTransfer() {
	}

	void checkFileStatus() {
	}

	void requestStatus() {
	}

	/** Resends a sector request whose answer is overdue, under a new transfer id. */
	void checkPacketTimeouts() {
		PendingRead read = pendingRead;
		// Read once into a local, since requestSectors clears the field when it ends. A resend
		// gets a new transfer id, so handleResponse no longer matches a late answer to the older
		// send.
		if (read != null && System.currentTimeMillis() - read.sentAt > RESEND_AFTER)
			sendRead(read);
	}

	/** Hands on frames that stayed incomplete for a second, so that they are counted as lost. */
	void checkDataBlocks() {
		synchronized (dvFrames) {
			for (Iterator<DvDataInfo> it = dvFrames.values().iterator(); it.hasNext();) {
				DvDataInfo info = it.next();
				// A frame first seen more than 1000 ms ago is removed through the iterator and
				// handed on with whatever pieces it has.
				if (System.currentTimeMillis() - info.getFirstReceiveTime() > 1000) {
					it.remove();
					new EnqueueDvDataThread(this, info).start();
				}
			}
		}
	}

	public void requestWifiInfo() {
		// Runs on a new thread, so the socket send stays off the caller's thread, which may be
		// Android's main thread.
		new Thread() {
			public void run() {
				sendPacket(new QueryWiFiInfoPacket());
			}
		}.start();
	}

	public void updateWiFiInfo(WiFiInfo info) {
		new UpdateWiFiInfoThread(this, info).start();
	}

	// ---- the card as sectors ----

	private static class PendingRead {
		/**
		 * lba and count fix the range. data holds count sectors in order, filled marks each sector
		 * slot once, and left counts the slots still empty. transferId and sentAt describe the
		 * latest send.
		 */
		final long lba;
		final int count;
		final byte[] data;
		final boolean[] filled;
		int left, transferId;
		long sentAt;

		PendingRead(long lba, int count) {
			this.lba = lba;
			this.count = count;
			data = new byte[count * 512];
			filled = new boolean[count];
			left = count;
		}
	}

	/**
	 * Reads count sectors from lba, blockCount a request, from the cache where it has them.
	 */
	public byte[] readSectors(long lba, int count) throws IOException {
		// A missing sector brings a request for a whole run of blockCount sectors, cut at the
		// card's last sector. Example: count 3 from lba 100, with blockCount 8 and an empty cache,
		// reads 100 to 107, returns 100 to 102 and caches all eight.
		byte[] out = new byte[count * 512];
		for (int done = 0; done < count;) {
			byte[] sector = sectorCache.get(lba + done);
			if (sector != null) {
				System.arraycopy(sector, 0, out, done * 512, 512);
				done++;
				continue;
			}
			// A whole request's worth is read; the sectors past count stay in the cache for the next read.
			int n = (int) Math.min(cardInfo.blockCount, cardInfo.getDeviceSectors() - lba - done);
			byte[] chunk = requestSectors(lba + done, n);
			int used = Math.min(n, count - done);
			System.arraycopy(chunk, 0, out, done * 512, used * 512);
			// Past 4096 entries the cache is emptied before this run is stored, which bounds its
			// size without tracking age.
			if (sectorCache.size() > 4096)
				sectorCache.clear();
			for (int i = 0; i < n; i++)
				sectorCache.put(lba + done + i, java.util.Arrays.copyOfRange(chunk, i * 512, i * 512 + 512));
			done += used;
		}
		return out;
	}

	/**
	 * Synchronized on the manager, so one read is in flight at a time and pendingRead always
	 * belongs to it; writeFileTo takes the same lock.
	 */
	private synchronized byte[] requestSectors(long lba, int count) throws IOException {
		PendingRead read = new PendingRead(lba, count);
		// The read's monitor is held while sending, so handleResponse, which locks it too, cannot
		// fill the read before the wait starts; wait releases the monitor.
		synchronized (read) {
			pendingRead = read;
			sendRead(read);
			long start = System.currentTimeMillis();
			try {
				while (read.left > 0) {
					// Checked every 100 ms: the read fails when cardInfo is cleared, as
					// closeDevice does, or when 10 s pass without every sector;
					// checkPacketTimeouts resends in between.
					if (cardInfo == null || System.currentTimeMillis() - start > READ_TIMEOUT)
						throw new IOException("no answer for sectors " + lba + "+" + count);
					read.wait(100);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			} finally {
				// Cleared on success, failure and interrupt alike, so a late answer finds no read
				// and is dropped.
				pendingRead = null;
			}
		}
		return read.data;
	}

	private void sendRead(PendingRead read) {
		synchronized (readPacket) {
			// The largest valid sector number, one less than the card's sector count.
			readPacket.setMaxLba(cardInfo.getDeviceSectors() - 1);
			readPacket.nextTransferId();
			readPacket.setLba(read.lba);
			readPacket.setCount(read.count);
			// The read keeps the id of this send, so handleResponse can ignore answers to earlier
			// sends.
			read.transferId = readPacket.getTransferId();
			read.sentAt = System.currentTimeMillis();
			sendPacket(readPacket);
		}
	}

	/** Fills the waiting read with an answer's sectors; answers to older requests are dropped. */
	static void handleResponse(DxtWiFiManager m, DataResponsePacket response) {
		PendingRead read = m.pendingRead;
		if (read == null)
			return;
		synchronized (read) {
			if (response.getTransferId() != read.transferId)
				return;
			PacketData packet = new PacketData(m, response);
			// Each sector goes to its slot by its LBA relative to the read, so partial and
			// out-of-order answers land in the right place. Sectors outside the read, already
			// filled, or not whole in the data are skipped. Example: for a read of 8 from lba 100,
			// an answer of 2 at lba 104 fills slots 4 and 5.
			for (int i = 0; i < packet.cnt && (i + 1) * 512 <= packet.data.length; i++) {
				int index = (int) (packet.lba + i - read.lba);
				if (index < 0 || index >= read.count || read.filled[index])
					continue;
				System.arraycopy(packet.data, i * 512, read.data, index * 512, 512);
				read.filled[index] = true;
				read.left--;
			}
			// Wakes requestSectors at once, not after its 100 ms wait.
			read.notifyAll();
		}
	}

	// ---- connection ----

	public void start(String user, String password, String folder) throws IOException {
		// The folder and account are stored first; loadFileSystem does nothing while no card has
		// been found or one is already mounted.
		updateFolder(folder);
		setUserAccount(user, password);
		loadFileSystem();
		new FileSystemWaitThread(this).start(); // reports 102 when no file system comes within 120 s
	}

	public void updateFolder(String folder) {
		saveFolder = folder;
	}

	public void authenticate(String user, String password) {
		new AuthenticateThread(this, user, password).start();
	}

	/** Keeps the account that the later logins of this session use. */
	public void setUserAccount(String user, String password) {
		try {
			// Both are handed to PacketUtil through static calls; a failure is only logged.
			unnamed.PacketUtil.setUsername(user);
			unnamed.PacketUtil.setPassword(password);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setMyIp(String ip) {
		myIp = ip;
		// A receiver that already exists is told at once; otherwise myIp reaches it when
		// handle(CardInfoPacket) adds the listeners.
		if (receiver != null)
			receiver.setDeviceId(ip);
	}

	public String getMyIp() {
		return myIp;
	}

	public boolean isSupportLogo() {
		return findLogo() != null;
	}

	/** The camera's logo is the file LOGO.JPG in the card's root. */
	private FsDirectoryEntry findLogo() {
		try {
			// Any failure, including no card or no mounted file system, gives null, so
			// isSupportLogo is then false.
			return cardInfo.fileSystem.getRoot().getEntry("LOGO.JPG");
		} catch (Exception e) {
			return null;
		}
	}

	/** Mounts the card, then shows its logo when it has one. */
	public void loadFileSystem() {
		if (cardInfo == null || cardInfo.fileSystem != null)
			return;
		cardJobs.execute(new Runnable() {
			public void run() {
				// Mount, root load and logo run as one cardJobs task, each step finished before
				// the next, so no other card job runs in between.
				runAndWait(new SdCardMountThread(DxtWiFiManager.this));
				runAndWait(new RootLoadThread(DxtWiFiManager.this));
				FsDirectoryEntry logo = findLogo();
				if (logo != null)
					try {
						wifiEventListener.onDisplayLogo(readAll(logo));
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		});
	}

	/** Runs the thread on the card's queue, after the jobs queued before it. */
	private void queueJob(Thread job) {
		cardJobs.execute(new Runnable() {
			public void run() {
				runAndWait(job);
			}
		});
	}

	/** Starts a thread and waits for it, so that card jobs never overlap. */
	private static void runAndWait(Thread thread) {
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupt ends the wait but not the thread, which may still be running; the
			// interrupt flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
	}

	public void enablePollingWSD(boolean enable) {
		polling = enable;
		if (enable)
			poll();
		else
			new StopPollingThread(this).start();
	}

	/** One poll: a request, then a waiter that answers through handler. */
	private void poll() {
		// getAndSet checks and claims busy in one step, so two calls cannot both start a poll; a
		// call while polling is off changes nothing.
		if (!polling || busy.getAndSet(true))
			return;
		new PollRequestThread(this).start();
		new PollWaitThread(this, "poll").start();
	}

	/** Called by the waiter before it waits: the poll in flight is over once it has answered. */
	void resetReceiveState() {
		busy.set(false);
	}

	void stopReceiving() {
		polling = false;
		// Also drops any poll the handler had scheduled, so no new round starts.
		handler.removeCallbacksAndMessages(null);
	}

	public void enableWifiNetwork(boolean enable) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
		// Asks Android for a Wi-Fi network; NetworkBindCallback gets the outcome together with
		// enable.
		connectivity.requestNetwork(request, new NetworkBindCallback(this, enable, connectivity));
	}

	public void swapWiFiOPMode(boolean enable, int mode) {
		new ConnectApThread(this, enable, mode).start();
	}

	public void setAppConnect(boolean connect) {
		locked = connect;
		new AppLockThread(this).start();
	}

	public void closeDevice() {
		// Polling and housekeeping stop, card jobs are interrupted, live view stops and the
		// receiver closes. Clearing cardInfo then makes a waiting requestSectors fail within 100
		// ms.
		polling = false;
		houseKeepTimer.cancel();
		cardJobs.shutdownNow();
		stopDvReceive();
		if (receiver != null)
			receiver.close();
		cardInfo = null;
		// instance is cleared only while it still names this manager, under the same lock
		// getInstance uses.
		synchronized (DxtWiFiManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	// ---- the file system ----

	public FsDirectory getRootDirectory() throws IOException {
		if (cardInfo == null || cardInfo.fileSystem == null)
			return null;
		return cardInfo.fileSystem.getRoot();
	}

	public boolean isRootDirectoryReady() {
		return rootLoaded;
	}

	public void getDirectory(FsDirectoryEntry entry) {
		queue(directoryQueue, entry, new DirectoryListingThread(this));
	}

	public FsDirectoryEntry addDirectory(FsDirectory dir, String name) throws IOException {
		return dir.addDirectory(name);
	}

	public FsDirectoryEntry addFile(FsDirectory dir, String name) throws IOException {
		return dir.addFile(name);
	}

	public void cancelDirectoryReading(FsDirectoryEntry entry) {
		synchronized (directoryQueue) {
			directoryQueue.remove(entry);
		}
	}

	public void loadThumb(FsDirectoryEntry entry) {
		queue(thumbnailQueue, entry, new ThumbnailThread(this));
	}

	public void loadAviJpg(FsDirectoryEntry entry) {
		queue(thumbnailQueue, entry, new AviThumbnailThread(this));
	}

	public void removeAviJpg() {
		synchronized (thumbnailQueue) {
			thumbnailQueue.clear();
		}
	}

	/** Queues the entry; its thread runs when it reaches the head of that queue. */
	private void queue(List<FsDirectoryEntry> list, FsDirectoryEntry entry, Thread job) {
		synchronized (list) {
			list.add(entry);
		}
		cardJobs.execute(new Runnable() {
			public void run() {
				// The job runs only if its entry is at the head when the task runs. An entry
				// removed in the meantime gets no run from this task, and neither does one still
				// behind a head that its job did not remove.
				if (!list.isEmpty() && list.get(0) == entry) {
					dataSending.set(true);
					runAndWait(job);
				}
			}
		});
	}

	public void loadImage(FsDirectoryEntry entry, int width, int height) {
		cardJobs.execute(new Runnable() {
			public void run() {
				try {
					byte[] data = readAll(entry);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					// The sample size is the smaller of the width and height ratios and at least
					// 1, with zero requested sizes treated as 1: a 4000x3000 image for 400x400
					// gives min(10, 7) = 7.
					options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(width, 1), options.outHeight / Math.max(height, 1)));
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					// Bytes that do not decode are reported as error 1002, the same as a read
					// failure.
					if (bitmap == null)
						throw new IOException("not an image: " + entry.getName());
					for (FileListener l : fileListeners)
						l.onFileLoaded(entry, bitmap, null);
				} catch (IOException e) {
					for (FileListener l : fileListeners)
						l.onFileLoadingError(entry, 1002, e.getMessage());
				}
			}
		});
	}

	private byte[] readAll(FsDirectoryEntry entry) throws IOException {
		// The whole file is read into one buffer sized by its length.
		ByteBuffer buffer = ByteBuffer.allocate((int) entry.getFile().getLength());
		entry.getFile().read(0, buffer);
		return buffer.array();
	}

	public void cancelFileLoading(FsDirectoryEntry entry) {
		// The entry is not used: the next loop that checks abortRequested stops, whatever file it
		// works on.
		abortRequested.set(true);
	}

	public void loadFile(FsDirectoryEntry entry, long offset) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("file", entry);
		// FileLoadThread gets only the manager, so the entry and offset reach it through
		// loadQueue.
		info.put("startPosition", offset);
		synchronized (loadQueue) {
			loadQueue.add(info);
		}
		cardJobs.execute(new Runnable() {
			public void run() {
				dataSending.set(true);
				runAndWait(new FileLoadThread(DxtWiFiManager.this));
			}
		});
	}

	public void loadNewShotImage(int uploadMode, int quality) {
		queueJob(new NewImageThread(this));
	}

	public void loadNewReceiveFile() {
		queueJob(new ScanDirectoryThread(this));
	}

	/**
	 * Copies len bytes of the entry from offset to out, reporting progress after each piece and
	 * completion at the end.
	 */
	public void writeFileTo(OutputStream out, FsDirectoryEntry entry, long offset, long len) throws IOException {
		// A cancel left over from before is cleared, so only a cancel made during this copy stops
		// it, with an IOException.
		abortRequested.set(false);
		// end is capped at the file's length: offset 0 and len 100000 on a 70000-byte file copy
		// 70000 bytes, in reads of 65536 and 4464.
		long end = Math.min(offset + len, entry.getFile().getLength());
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		for (long pos = offset; pos < end;) {
			if (abortRequested.getAndSet(false))
				throw new IOException("abort");
			buffer.clear();
			// Each read is cut to what remains, so the last one does not run past end.
			buffer.limit((int) Math.min(buffer.capacity(), end - pos));
			// Reads hold the manager's lock, the one requestSectors uses, so they take turns with
			// other sector reads.
			synchronized (this) {
				entry.getFile().read(pos, buffer);
			}
			out.write(buffer.array(), 0, buffer.position());
			pos += buffer.position();
			for (FileListener l : fileListeners)
				l.onFileLoading(entry, pos - offset, (float) (pos - offset) / Math.max(1, end - offset));
		}
		for (FileListener l : fileListeners)
			l.onFileLoaded(entry, null, null);
	}

	/**
	 * True when current (a new listing) lists the same directory as receive (the one shown), maybe
	 * with more files: every name of receive is in current.
	 */
	public boolean compareDirectory(FsDirectory current, FsDirectory receive) {
		if (current == null || receive == null)
			return false;
		// The same object matches without being listed.
		if (current == receive)
			return true;
		// Names are compared exactly, case included; names found only in current are allowed, so
		// new files keep a match.
		Set<String> names = new HashSet<String>();
		for (FsDirectoryEntry e : current)
			names.add(e.getName());
		for (FsDirectoryEntry e : receive)
			if (!names.contains(e.getName()))
				return false;
		return true;
	}

	public void setCompareDirectory(FsDirectory dir) {
		compareDirectory = dir;
	}

	public void getNewDirectory() {
		queueJob(new NewDirectoryThread(this));
	}

	public void getNewFreeSpace() {
		cardJobs.execute(new Runnable() {
			public void run() {
				// Free space is read once DeviceReadyCheckThread has finished; on failure, such as
				// no mounted file system, the error is logged and the listener hears nothing.
				runAndWait(new DeviceReadyCheckThread(DxtWiFiManager.this));
				try {
					deviceEventListener.onGetLongValue(cardInfo.fileSystem.getFreeSpace());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** The DCIM folder of root (any case), or null when it has none. */
	static FsDirectory scanDcim(DxtWiFiManager m, FsDirectory root) throws IOException {
		// Only the root's direct children are checked; the first matching folder wins.
		for (FsDirectoryEntry e : root)
			if (e.isDirectory() && e.getName().equalsIgnoreCase("DCIM"))
				return e.getDirectory();
		return null;
	}

	/** The folder under DCIM that holds the newest file (where the camera records), else DCIM. */
	static FsDirectory findNewDcim(DxtWiFiManager m, FsDirectory root, FsDirectory old) throws IOException {
		// Each folder under DCIM whose name does not start with a dot is searched, and the folder
		// holding the single newest file by last-modified time wins. With no files, DCIM itself is
		// returned, or null when there is no DCIM. The result also becomes compareDirectory.
		FsDirectory dcim = scanDcim(m, root), newest = dcim;
		long newestTime = -1;
		if (dcim != null)
			for (FsDirectoryEntry d : dcim)
				if (d.isDirectory() && !d.getName().startsWith("."))
					for (FsDirectoryEntry e : d.getDirectory())
						if (e.isFile() && e.getLastModified() > newestTime) {
							newestTime = e.getLastModified();
							newest = d.getDirectory();
						}
		m.compareDirectory = newest;
		return newest;
	}

	/** The newest image under DCIM. */
	static FsDirectoryEntry findNewImage(DxtWiFiManager m, FsDirectory root) throws IOException {
		FsDirectoryEntry newest = null;
		FsDirectory dcim = scanDcim(m, root);
		List<FsDirectory> dirs = new ArrayList<FsDirectory>();
		if (dcim != null)
			dirs.add(dcim);
		// dirs grows while it is walked, which makes this a breadth-first walk of every folder
		// below DCIM. Names starting with a dot are skipped, for files and folders alike, and on
		// equal times the first image found stays.
		for (int i = 0; i < dirs.size(); i++)
			for (FsDirectoryEntry e : dirs.get(i)) {
				if (e.getName().startsWith("."))
					continue;
				if (e.isDirectory())
					dirs.add(e.getDirectory());
				else if (DxtWiFi.isSupportedImageType(e.getName())
						&& (newest == null || e.getLastModified() > newest.getLastModified()))
					newest = e;
			}
		return newest;
	}

	/** A JPEG, decoded; throws when the bytes are no image. */
	static Bitmap decodeJpeg(DxtWiFiManager m, ByteArrayOutputStream jpeg) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		if (bitmap == null)
			throw new IOException("JPEG decoding failed");
		return bitmap;
	}

	/** The image scaled to about width x height, or null until the whole JPEG has been read. */
	static Bitmap makeThumbnail(DxtWiFiManager m, FsDirectoryEntry entry, ByteArrayOutputStream data, int width, int height) throws IOException {
		byte[] bytes = data.toByteArray();
		// The JPEG end marker is looked for from byte 2; a result of 0 or less means the data is
		// still incomplete.
		if (ImageHelper.searchFFD9(bytes, 2, bytes.length - 2) <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		// The sample size is the smaller of the two ratios, at least 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	static int readLittleEndian(DxtWiFiManager m, byte[] buf, int offset, int size) {
		int value = 0;
		// Builds the value from the last byte down, so buf[offset] ends as the lowest byte: 10 27
		// 00 00 gives 0x2710 = 10000. With size 4 and a last byte of 0x80 or more, the int is
		// negative.
		for (int i = size - 1; i >= 0; i--)
			value = value << 8 | (buf[offset + i] & 0xff);
		return value;
	}

	// ---- camera options ----

	public ArrayList getWcvrParameterInfo() {
		synchronized (parameterInfo) {
			// A copy, so callers can walk it while answers change the stored list.
			return new ArrayList<ElemIdInfo>(parameterInfo);
		}
	}

	/** Stores the element in place of the one with its id. */
	public void setWcvrParameterInfo(ElemIdInfo info) {
		synchronized (parameterInfo) {
			// A known id is replaced in place, which keeps the list's order; an unknown one is
			// appended.
			for (int i = 0; i < parameterInfo.size(); i++)
				if (parameterInfo.get(i).getId() == info.getId()) {
					parameterInfo.set(i, info);
					return;
				}
			parameterInfo.add(info);
		}
	}

	private ElemIdInfo getParameter(int id) {
		for (Object e : getWcvrParameterInfo())
			if (((ElemIdInfo) e).getId() == id)
				return (ElemIdInfo) e;
		// An unknown id reads as a new element with value 0, so swapElement sets it to 1.
		return new ElemIdInfo(id, 0, 0);
	}

	private void setElement(int id, int hi, int lo) {
		synchronized (commandQueue) {
			commandQueue.add(new ElemIdInfo(id, hi, lo));
			// Only a command that finds the queue empty is sent here. The rest wait until the head
			// is answered or given up, and then sendNextCommand sends them, so one command is in
			// flight at a time.
			if (commandQueue.size() > 1)
				return;
		}
		commandTries = 0;
		sendHeadCommand();
	}

	private void swapElement(int id) {
		// Flips from the last known value: 1 becomes 0, and any other value becomes 1.
		setElement(id, 0, getParameter(id).getLoValue() == 1 ? 0 : 1);
	}

	private void sendHeadCommand() {
		ElemIdInfo head;
		synchronized (commandQueue) {
			if (commandQueue.isEmpty())
				return;
			head = commandQueue.get(0);
		}
		// The send time lets onCommandTimeout ignore a timeout that comes within a second of the
		// last send.
		commandSentAt = System.currentTimeMillis();
		new SetElemThread(this, head).start();
		// CommandTimeoutThread returns when the queue is empty, so a new one is started whenever
		// none is alive.
		if (commandTimer == null || !commandTimer.isAlive()) {
			commandTimer = new CommandTimeoutThread(this);
			commandTimer.start();
		}
	}

	private void sendNextCommand() {
		commandTries = 0;
		sendHeadCommand();
	}

	/** The head command got no answer in time: send it again, or give it up as failed. */
	void onCommandTimeout() {
		timeoutPending = false;
		// A timeout less than a second after the last send is ignored. With RETRIES at 2 a command
		// goes out three times; the third timeout removes it, reports failure and sends the next
		// command.
		if (System.currentTimeMillis() - commandSentAt < 1000)
			return;
		if (++commandTries <= RETRIES) {
			sendHeadCommand();
			return;
		}
		synchronized (commandQueue) {
			if (!commandQueue.isEmpty())
				commandQueue.remove(0);
		}
		wifiEventListener.onSetDeviceParameter(false);
		sendNextCommand();
	}

	void onCommandRetry() {
		// Resends the head without counting a try or resetting the count.
		sendHeadCommand();
	}

	private void queryElement(int id) {
		synchronized (queryQueue) {
			// Queries queue and go out one at a time, as commands do.
			queryQueue.add(new ElemIdInfo(id, 0, 0));
			if (queryQueue.size() > 1)
				return;
		}
		queryTries = 0;
		sendHeadQuery();
	}

	private void sendHeadQuery() {
		ElemIdInfo head;
		synchronized (queryQueue) {
			if (queryQueue.isEmpty())
				return;
			head = queryQueue.get(0);
		}
		querySentAt = System.currentTimeMillis();
		new QueryElemThread(this, head).start();
		if (queryTimer == null || !queryTimer.isAlive()) {
			queryTimer = new QueryTimeoutThread(this);
			queryTimer.start();
		}
	}

	private void sendNextQuery() {
		queryTries = 0;
		sendHeadQuery();
	}

	void onQueryTimeout() {
		// Works as onCommandTimeout does, but with a five-second window; a query that is given up
		// is removed without telling any listener.
		if (System.currentTimeMillis() - querySentAt < 5000)
			return;
		if (++queryTries <= RETRIES) {
			sendHeadQuery();
			return;
		}
		synchronized (queryQueue) {
			if (!queryQueue.isEmpty())
				queryQueue.remove(0);
		}
		sendNextQuery();
	}

	public void swapDayNight() {
		swapElement(142);
	}

	public void swapDisplayLens() {
		swapElement(141);
	}

	public void swapDisplayDateTime() {
		swapElement(117);
	}

	public void swapMotionDetect() {
		swapElement(114);
	}

	public void swapAudioRec() {
		swapElement(115);
	}

	public void setResolution(int value) {
		setElement(112, 0, value);
	}

	public void setCyclingRec(int value) {
		setElement(113, 0, value);
	}

	public void setAutoTurnOffPower(int value) {
		setElement(98, 0, value);
	}

	public void setFreq(int value) {
		setElement(103, 0, value);
	}

	public void setEvValue(int value) {
		setElement(120, 0, value);
	}

	public void setParkMode(int value) {
		setElement(121, 0, value);
	}

	public void setGSensor(int value) {
		setElement(122, 0, value);
	}

	/** The dual-lens camera has none of these options (they are the sport camera's). */
	public void swapSequence() {
	}

	public void setImageResolution(int value) {
	}

	public void setImageQuality(int value) {
	}

	public void setSharpness(int value) {
	}

	public void setWhiteBalance(int value) {
	}

	public void setISO(int value) {
	}

	public void setWifiButton(int value) {
	}

	public void startRecMode() {
	}

	public void stopRecMode() {
	}

	public void shoot() {
	}

	public void queryWcvrCurrentTime() {
		queryElement(82);
	}

	public void setNewWcvrDateTime(DateTimeInfo time) {
		// The date goes as four commands, sent in turn through the queue: year less 2000 with
		// month, day, hour with minute, then second. Example: 2024-03-05 14:07:09 gives 82 (24,
		// 3), 83 (5, 0), 84 (14, 7) and 85 (9, 0).
		setElement(82, time.getYear() - 2000, time.getMonth());
		setElement(83, time.getDay(), 0);
		setElement(84, time.getHour(), time.getMinute());
		setElement(85, time.getSecond(), 0);
	}

	/** Formats the card; element 105 reads 1 once the camera is done (queryFormatDone). */
	public void format() {
		setWcvrParameterInfo(new ElemIdInfo(105, 0, 0)); // not done until the camera says so
		setElement(105, 0, 0);
	}

	public void queryFormatDone() {
		queryElement(105);
	}

	public void queryCardStatus() {
		queryElement(113);
	}

	// ---- live view ----

	public void startLiveView() {
		// The counters restart on every start; the worker thread is made once and kept across
		// starts.
		frameCount = 0;
		lostCount = 0;
		running = true;
		if (dvDataThread == null) {
			dvDataThread = new DvDataWorkerThread(this);
			dvDataThread.start();
		}
		sendLiveView(true);
	}

	public void stopLiveView() {
		sendLiveView(false);
		stopDvReceive();
	}

	/** The switch is read from liveViewOn when the sending thread runs, as AppLockThread reads locked. */
	private void sendLiveView(boolean on) {
		liveViewOn = on;
		new Thread() {
			public void run() {
				sendPacket(new SetElemPacket(FUNC_LIVE_VIEW, liveViewOn ? 1 : 0, 0, 0));
			}
		}.start();
	}

	public void stopDvReceive() {
		// Queued frames are dropped, and every thread waiting on dvDataQueue is woken.
		running = false;
		synchronized (dvDataQueue) {
			dvDataQueue.clear();
			dvDataQueue.notifyAll();
		}
	}

	public void writeDvFileTo(OutputStream out, long len) {
		// Sets running, so arriving pieces are assembled for the writer.
		running = true;
		new DvDataWriterThread(this, out).start();
	}

	public long getReceiveJpegFrames() {
		return frameCount;
	}

	public long getIncompleteJpegFrames() {
		return lostCount;
	}

	/** Live frames always go through the DV threads. */
	public void setLiveStreamUseThread(boolean state) {
	}

	public boolean getLiveStreamUseThread() {
		return true;
	}

	/** Acknowledges the camera's block status; the dual-lens camera asks for none. */
	static void sendAckRequest(DxtWiFiManager m, boolean ack, int code) {
	}

	/** Files the piece under its frame (transfer id); a whole frame goes on to the DV queue. */
	static void handleBlockPacket(DxtWiFiManager m, DataBlockPacket packet) {
		if (!m.running)
			return;
		synchronized (m.dvFrames) {
			DvDataInfo info = m.dvFrames.get(packet.getTransferId());
			if (info == null) {
				// A frame's record is made from its first piece, whose lba is passed as the
				// frame's total length. Example: 20000 bytes gives 3 pieces (7168, 7168 and 5664),
				// and the frame goes on when all 3 are in. A length of 0 gives no pieces, so the
				// frame goes on at once, empty.
				info = m.new DvDataInfo(packet.getTransferId(), packet.getLba(), 0);
				m.dvFrames.put(packet.getTransferId(), info);
			}
			// A piece index beyond the frame's count is ignored; setDvDataPacket counts a repeated
			// index once.
			if (packet.getCount() < info.getPacketSize())
				info.setDvDataPacket(packet.getCount(), packet);
			if (info.getReceivePackets() == info.getPacketSize()) {
				m.dvFrames.remove(packet.getTransferId());
				new EnqueueDvDataThread(m, info).start();
			}
		}
	}

	/** Puts the frame together, then hands the decoded bitmaps to the live view. */
	static void processDvData(DxtWiFiManager m, DvDataInfo info) {
		// The frame is assembled first. Then its transfer id leaves processIdList, and the decoded
		// frames queued so far are taken under the lock as one batch and delivered to the listener
		// after the lock is released.
		runAndWait(new IntegrateFrameThread(m, info));
		synchronized (m.processIdList) {
			for (Iterator<ProcessIdList> it = m.processIdList.iterator(); it.hasNext();)
				if (it.next().getProcessId() == info.getTransId())
					it.remove();
		}
		List<MjpegInfo> frames;
		synchronized (m.mjpegQueue) {
			frames = new ArrayList<MjpegInfo>(m.mjpegQueue);
			m.mjpegQueue.clear();
		}
		for (MjpegInfo frame : frames)
			m.wifiEventListener.onReceiveNewBmp(frame);
	}

	static void writeDvData(DxtWiFiManager m, DvDataInfo info, OutputStream out) {
		try {
			for (int i = 0; i < info.getPacketSize(); i++) {
				DataBlockPacket packet = info.getDvData(i);
				// Missing pieces are skipped, so an incomplete frame is written with its gaps
				// closed up; a write error is only logged.
				if (packet != null)
					out.write(packet.getData(), packet.getDataOffset(), packet.getDataLength());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- AVI preview and playback ----

	public void checkAviStreamability(FsDirectoryEntry entry) {
		// Decided by name only: an AVI extension goes to the AVI check, and any other name to
		// MoovStreamabilityThread.
		if (AviParser.hasAviExtension(entry.getName()))
			queueJob(new AviStreamabilityThread(this, entry));
		else
			queueJob(new MoovStreamabilityThread(this, entry));
	}

	public void playMjpeg(FsDirectoryEntry entry, int startFrame, int fps, int scale, boolean first) {
		if (!mjpegPlaying)
			mjpegStopRequested = false; // a stop left set by the local player
		MjpgPlayInfo info = new MjpgPlayInfo(this, entry, startFrame, fps, 4, false);
		// aviParser must already exist, from checkAviStreamability or prepareLocalMjpg. With no
		// index yet, the index is loaded on cardJobs and AviIndexLoadThread starts the play. While
		// a play runs, the player is told to stop and MjpegRestartThread gets the new play;
		// otherwise the play starts at once through mjpgPlayerHandler.
		if (!aviParser.aviFile.indexTable.isParsed())
			queueJob(new AviIndexLoadThread(this, entry, info));
		else if (mjpegPlaying) {
			mjpegStopRequested = true;
			new MjpegRestartThread(this, info).start();
		} else
			mjpgPlayerHandler.obtainMessage(0, info).sendToTarget();
	}

	static void startMjpgPlay(DxtWiFiManager m, MjpgPlayInfo info) {
		new MjpegPlayThread(m, info).start();
	}

	public void changeMjpeg(int frame) {
		seekFrame = frame;
		seekRequested = true;
	}

	public void stopMjpeg() {
		if (mjpegPlaying)
			mjpegStopRequested = true;
	}

	public int getMjpgTotalFrame() {
		return aviParser.aviFile.hdrlList.mainHeader.totalFrames;
	}

	public int getMjpgFramePerSec() {
		// Converts microseconds per frame to whole frames per second: 33333 gives 30 and 40000
		// gives 25, with 0 counted as 1.
		return 1000000 / Math.max(1, aviParser.aviFile.hdrlList.mainHeader.microSecPerFrame);
	}

	public int getMjpgWidth() {
		return aviParser.aviFile.hdrlList.mainHeader.width;
	}

	public int getMjpgHeight() {
		return aviParser.aviFile.hdrlList.mainHeader.height;
	}

	/** Parses a local AVI's headers and index, for playLocalMjpeg and getAudioInfo. */
	public void prepareLocalMjpg(File file) {
		aviParser = parseLocalAvi(file, false);
	}

	private AviParser parseLocalAvi(File file, boolean headersOnly) {
		AviParser parser = new AviParser();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// Starts with at most 32 KB and rereads from byte 0 with what the parser asks for plus
			// 8 bytes. It stops when the parser needs no more or asks for more than the file
			// holds; the second argument tells the parser it has the whole file.
			int length = (int) Math.min(in.length(), 32768);
			do {
				parser.needsMoreData = false;
				byte[] head = new byte[length];
				in.seek(0);
				in.readFully(head);
				parser.parseAvi(head, length == in.length());
				length = (int) Math.min(in.length(), parser.requiredDataLength + 8L);
			} while (parser.needsMoreData && parser.requiredDataLength <= in.length());
			if (headersOnly || parser.aviFile == null || parser.aviFile.moviList == null)
				return parser;
			// As in AviIndexLoadThread, idx1 is looked for right after the movi list; any other
			// chunk there leaves the index unparsed.
			long index = parser.aviFile.moviList.offset + 8L + parser.aviFile.moviList.size;
			byte[] header = new byte[8];
			in.seek(index);
			in.readFully(header);
			if (new String(header, 0, 4).equals("idx1")) {
				byte[] table = new byte[8 + readLittleEndian(this, header, 4, 4)];
				in.seek(index);
				in.readFully(table);
				parser.aviFile.indexTable.chunkOffset = index;
				parser.aviFile.indexTable.chunkSize = table.length - 8;
				parser.parseIndex(table);
			}
		} catch (Exception e) {
			// Any failure is logged, and the parser is returned as far as it got.
			e.printStackTrace();
		}
		return parser;
	}

	public void playLocalMjpeg(File file, int startFrame, int skipFrame, int scale, boolean first) {
		new Thread() {
			public void run() {
				// One start at a time, each until its play is under way: two plays asked for in
				// quick succession (a seek, then play) would otherwise both run, their frames mixed.
				synchronized (localPlayStart) {
					if (mjpegPlaying) {
						mjpegStopRequested = true;
						// Polls every 10 ms until the running player has ended.
						while (mjpegPlaying)
							sleepBriefly();
					}
					mjpegStopRequested = false;
					Thread play = new LocalMjpegPlayThread(DxtWiFiManager.this, startFrame, file, skipFrame);
					play.start();
					while (!mjpegPlaying && play.isAlive())
						sleepBriefly();
				}
			}
		}.start();
	}

	private static void sleepBriefly() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The block'th audio chunk of the prepared local AVI, or null past the last. */
	public MjpegPlayIndex getAudioInfo(int block) {
		ArrayList audio = aviParser.aviFile.indexTable.audioIndex;
		// Any block outside the audio index gives null.
		return block >= 0 && block < audio.size() ? (MjpegPlayIndex) audio.get(block) : null;
	}

	/** The first frame of a local MJPEG AVI, for its thumbnail. */
	public Bitmap getAviMjpg(File file) {
		AviParser parser = parseLocalAvi(file, true);
		// Parses headers only, with no index. The first movi chunk's data is then read straight
		// from the file, past its 8-byte header, and a chunk that does not decode gives null.
		if (!parser.isMjpeg() || parser.aviFile.moviList.playIndex == null)
			return null;
		MjpegPlayIndex first = parser.aviFile.moviList.playIndex;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] jpeg = new byte[first.len];
			in.seek(first.offset + 8L);
			in.readFully(jpeg);
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- member types ----

	/** One live-view frame: its pieces (7168 bytes each) as they arrive. */
	class DvDataInfo {
		private int totalLen;
		private int transId;
		private int receiveLen;
		private int packetSize;
		private int receivePackets;
		private long firstTime;
		private DataBlockPacket[] packets;

		public DvDataInfo(int transId, int totalLen, int processFinish) {
			this.totalLen = totalLen;
			this.transId = transId;
			// Pieces are 7168 bytes, rounded up: 7168 gives 1 piece and 7169 gives 2.
			int packetCount = totalLen / 7168;
			if (totalLen % 7168 > 0)
				packetCount++;
			this.packets = new DataBlockPacket[packetCount];
			this.receiveLen = 0;
			this.packetSize = packetCount;
			this.receivePackets = 0;
			firstTime = System.currentTimeMillis();
		}

		public void setDvDataPacket(int idx, DataBlockPacket packet) {
			// A repeated index is ignored, so the byte and piece counts stay true.
			if (packets[idx] == null) {
				packets[idx] = packet;
				receiveLen += packet.getDataLength();
				receivePackets += 1;
			}
		}

		public int getTotalLen() {
			return this.totalLen;
		}

		public int getTransId() {
			return this.transId;
		}

		public int getReceiveLen() {
			return this.receiveLen;
		}

		public int getPacketSize() {
			return this.packetSize;
		}

		public int getReceivePackets() {
			return this.receivePackets;
		}

		public long getFirstReceiveTime() {
			return this.firstTime;
		}

		public DataBlockPacket getDvData(int idx) {
			return this.packets[idx];
		}
	}

	/**
	 * Pairs a transfer id with a finish flag; processDvData removes the entries for each frame it
	 * has processed.
	 */
	class ProcessIdList {
		private int transId;
		private int finish;

		public ProcessIdList(int transId, int finish) {
			this.transId = transId;
			this.finish = finish;
		}

		public int getProcessId() {
			return this.transId;
		}

		public int getProcessFinish() {
			return this.finish;
		}
	}
}
