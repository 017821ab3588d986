/*
 * Runs the live-view screen for a camera device reached through DxtWiFi.sdCard. LiveViewHandler
 * queues each incoming frame in bmpQueueTemp, and a showBMP thread moves one frame every 40 ms
 * into MjpegView.bmpQueue for drawing; when no frames arrive it sends message 2 to
 * VisibleSetupButtonHandler, which shows a motion-detection notice or restarts live view. A
 * two-second delay thread blocks the back key and setup clicks, then sends message 4. The setup
 * button stops live view, and the status message that follows opens Settings. The static nested
 * handlers reach the current screen only through the static workingActivity.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DV_MainMenu extends Activity implements WiFiSDConfiguration {
	private static final Lock lock = new ReentrantLock();
	private static final Condition showSetupLock = lock.newCondition();
	/**
	 * Created once in onCreate; it turns messages 2, 3 and 4 from the worker threads into dialog
	 * and spinner changes on the UI thread.
	 */
	private Handler visibleSetupButtonHandler = null;
	private static final boolean visibleButton = false;
	/**
	 * delaying is true during the two-second startup window; threadExit makes onPause stop live
	 * view only once per resume that started it.
	 */
	private boolean delaying, threadExit, processNextTime, alreadyNotifyThread,
			continueDisplaySetup;
	/**
	 * bLive is cleared in onStop, which ends the showBMP loop.
	 */
	private boolean displaySetup, bLive = true;
	/** The showBMP thread that may run; an earlier one leaves its loop. */
	private volatile Thread bmpThread;
	private ImageButton setupButton, swapDayNightButton, swapLensButton;
	private ProgressBar pb;
	/**
	 * A null value means live view is not running, so onResume sets everything up only then;
	 * onPause and stop_connection set it back to null.
	 */
	public static MjpegView mjpegView;
	/**
	 * Set in onCreate; every static handler and the delay thread reach the current instance
	 * through it.
	 */
	public static DV_MainMenu workingActivity;
	/**
	 * Set by the setup click; LiveViewHandler message 1 clears it and opens Settings.
	 */
	private boolean runNextActivity = false;

	/**
	 * noImage counts consecutive 40 ms polls that found no frame; bShowDialog records that a stall
	 * was reported, so the next frame sends message 3.
	 */
	private int noImage;
	private boolean bShowDialog;

	/**
	 * Frames waiting for the showBMP thread; every access synchronizes on the list itself.
	 */
	static ArrayList<MjpegInfo> bmpQueueTemp = new ArrayList<MjpegInfo>();
	static Bitmap bmp;
	/**
	 * The most recent frame, which showCardFull and stop_connection also push into bmpQueue.
	 */
	static MjpegInfo mjpegInfo;

	private boolean swapDayNightMode = false;
	private boolean switchLensMode = false;
	private AlertDialog cardFullDialog = null;
	private Handler deviceParameterHandler;
	private Handler liveViewHandler;
	private Handler fpsHandler;
	/**
	 * Frame counters read once a second by runFPS to derive the fps figure.
	 */
	private static int reveiveCnt;
	private static int old_reveiveCnt;
	private static long old_lost;
	private Dialog MotionDialog;
	private boolean motion_detect;

	/**
	 * Setup clicks are ignored while delaying or while a switch to Settings is pending; otherwise
	 * the button stays disabled until the live-view status message opens Settings. A lens click
	 * disables its button until DeviceParameterHandler answers.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {

			if (v.getId() == R.id.setupImageButton) {
				if (delaying) {
					return;
				}
				if (runNextActivity) {
					return;
				}

				v.setEnabled(false);
				DxtWiFi.sdCard.stopLiveView();
				turnOffLiveView = true;
				runNextActivity = true;
			} else if (v.getId() == R.id.lensImageButton) {
				v.setEnabled(false);
				switchLensMode = true;
				swapDisplayLens();
			}

		}

	};

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DXTdebug.debug_Enter("Enter!!");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_dvform);
		workingActivity = this;
		MainMenu.runningActivity = this;
		TextView tv = (TextView) findViewById(R.id.fps_text);
		tv.setText(R.string.front_live_view);

		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(View.VISIBLE);
		// delaying is set before delay() starts, so the back key is blocked from the first moment.
		delaying = true;
		delay();

		ImageView iv = (ImageView) findViewById(R.id.recImageView);
		iv.setVisibility(View.INVISIBLE);

		setupButton = (ImageButton) findViewById(R.id.setupImageButton);
		swapLensButton = (ImageButton) findViewById(R.id.lensImageButton);
		
		threadExit = false;
		continueDisplaySetup = false;
		displaySetup = true;
		processNextTime = false;
		alreadyNotifyThread = true;
		// delay()'s thread reads this handler only after its two-second sleep.
		if (visibleSetupButtonHandler == null) {
			visibleSetupButtonHandler = new VisibleSetupButtonHandler();
		}

		cardFull = !DxtWiFi.sdCard.getCardStatus();
		if (cardFull) {
			showCardFull();
		}
		int[] buttonIds = { R.id.setupImageButton, R.id.lensImageButton };

		for (int i = 0; i < buttonIds.length; ++i) {
			ImageButton btn = (ImageButton) findViewById(buttonIds[i]);
			btn.setOnClickListener(onClick);

		}

		// For the status of lens
		setLensButton();
		reveiveCnt = 0;
		old_reveiveCnt = 0;
		noImage = 0;

		// Any low value other than 1 turns the flag off. With no entry the flag keeps its previous
		// value, and if several entries match, the last one wins.
		ArrayList wcvrParameterInfo = DxtWiFi.sdCard.getWcvrParameterInfo();
		for(Iterator i = wcvrParameterInfo.iterator(); i.hasNext(); ) {
			ElemIdInfo elemIdInfo = (ElemIdInfo)i.next();
			// 114: motion detection setting
			if(elemIdInfo.getId() == ID_MOTION_DET){
				if(elemIdInfo.getLoValue() == 1){
					motion_detect = true;
				}
				else{
					motion_detect = false;
				}
			}
		}
		
		bShowDialog = false;

		DXTdebug.debug_Enter("Exit!!");
	}

	/**
	 * Uses the first lens entry: 0 shows the front icon and text, and any other value shows the
	 * rear ones. With no entry, it stores a default entry with value 0 and shows front.
	 */
	private void setLensButton() {
		ArrayList wcvrParameterInfo = DxtWiFi.sdCard.getWcvrParameterInfo();
		boolean updateButton = false;

		DXTdebug.debug_JpegSize("Set Day Night Button!!");
		for (Iterator i = wcvrParameterInfo.iterator(); i.hasNext();) {
			ElemIdInfo elemIdInfo = (ElemIdInfo) i.next();
			// 141: selected display lens (0 = front)
			if (elemIdInfo.getId() != ID_SWITCH_LENS)
				continue;
			updateButton = true;
			DXTdebug.debug_JpegSize("Current state : " + elemIdInfo.getLoValue());
			TextView tv = (TextView) findViewById(R.id.fps_text);

			if (elemIdInfo.getLoValue() == 0) {
				swapLensButton.setImageResource(R.drawable.liveview_72);
				tv.setText(R.string.front_live_view);
			} else {
				swapLensButton.setImageResource(R.drawable.rearliveview_72);
				tv.setText(R.string.back_live_view);
			}
			break;
		}
		
		if (!updateButton) {
			ElemIdInfo lensInfo = new ElemIdInfo(ID_SWITCH_LENS, 0, 0);
			DxtWiFi.sdCard.setWcvrParameterInfo(lensInfo);

			swapLensButton.setImageResource(R.drawable.liveview_72);

			TextView tv = (TextView) findViewById(R.id.fps_text);
			tv.setText(R.string.front_live_view);
		}
		DXTdebug.debug_JpegSize("Set Day Night Button End!!");

	}

	/**
	 * Mirrors setLensButton for the ID_IR entry, but when no entry exists it changes nothing.
	 */
	private void setDayNightButton() {
		ArrayList wcvrParameterInfo = DxtWiFi.sdCard.getWcvrParameterInfo();
		boolean updateButton = false;

		DXTdebug.debug_JpegSize("Set Day Night Button!!");
		for (Iterator i = wcvrParameterInfo.iterator(); i.hasNext();) {
			ElemIdInfo elemIdInfo = (ElemIdInfo) i.next();
			if (elemIdInfo.getId() != ID_IR)
				continue;

			updateButton = true;
			DXTdebug.debug_JpegSize("Current state : "
					+ elemIdInfo.getLoValue());
			TextView tv = (TextView) findViewById(R.id.fps_text);

			if (elemIdInfo.getLoValue() == 0) {
				swapDayNightButton.setImageResource(R.drawable.liveview_72);
				tv.setText(R.string.front_live_view);
			} else {
				swapDayNightButton.setImageResource(R.drawable.rearliveview_72);
				tv.setText(R.string.back_live_view);
			}
			break;
		}

		DXTdebug.debug_JpegSize("Set Day Night Button End!!");

	}

	/**
	 * Only the first entry with id 113 counts. A positive status returns at once, while zero or a
	 * missing entry pushes the current frame, re-enables setup and shows the card-full dialog.
	 */
	public void showCardFull() {
		DXTdebug.debug_brian("showCardFull");
		ArrayList a = DxtWiFi.sdCard.getWcvrParameterInfo();
		int status  = 0;
		for(Iterator it = a.iterator(); it.hasNext();) {
			ElemIdInfo ei = (ElemIdInfo)it.next();
			// 113: SD card status
			if(ei.getId() == 113) {
				status = ei.getLoValue();
				break;
			}
		}
		if(status > 0) {
			return;
		}
		// notify must be called while holding the queue's monitor, hence the synchronized block.
		synchronized (MjpegView.bmpQueue) {
			MjpegView.bmpQueue.add(mjpegInfo);
			try {
				MjpegView.bmpQueue.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setupButton.setEnabled(true);
		showCardFullDialog();

	}

	private void swapDisplayLens() {
		DxtWiFi.sdCard.swapDisplayLens();
	}
	
	private void start_connection(MjpegView mjpegView) {
		DXTdebug.debug_Enter("Enter!!");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mjpegView.setDotSize(metrics);

		
		mjpegView.startPlay();
		mjpegView.setDisplayMode(MjpegView.DISPLAY_MODE_FIT);
		DXTdebug.debug_Enter("Done!!");
	}

	/**
	 * Pushing the last frame and notifying wakes any thread waiting on bmpQueue before stopPlay
	 * runs.
	 */
	private void stop_connection() {
		mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
		synchronized (MjpegView.bmpQueue) {
			MjpegView.bmpQueue.add(mjpegInfo);
			try {
				MjpegView.bmpQueue.notify();
			} catch (Exception ie) {
				ie.printStackTrace();

			}
		}
		mjpegView.stopPlay();
		mjpegView = null;
	}

	public boolean check_mjpegView() {
		return MjpegView.finishDone;
	}

	/**
	 * Every touch is consumed without any action.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		DXTdebug.debug_Enter("onResume!!");
		delaying = true;
		delay();
		ArrayList wcvrParameterInfo = DxtWiFi.sdCard.getWcvrParameterInfo();
		for(Iterator i = wcvrParameterInfo.iterator(); i.hasNext(); ) {
			ElemIdInfo elemIdInfo = (ElemIdInfo)i.next();
			if(elemIdInfo.getId() == ID_MOTION_DET){
				if(elemIdInfo.getLoValue() == 1){
					motion_detect = true;
				}
				else{
					motion_detect = false;
				}
			}
		}
		// Runs once per resume cycle. onPause sets mjpegView back to null, so the next resume
		// replaces the handlers and the frame thread and restarts live view again.
		if (mjpegView == null) {
			mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
			
			DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
			deviceParameterHandler = new DeviceParameterHandler();
			DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);

			liveViewHandler = new LiveViewHandler();
			DxtWiFi.sdCard.setLiveViewHandler(liveViewHandler);

			start_connection(mjpegView);
			// The frame thread starts before startLiveView asks for frames, and threadExit is
			// reset so the next onPause stops live view again.
			showBMP();
			threadExit = false;
			DxtWiFi.sdCard.startLiveView();
		}

		DXTdebug.debug_Enter("onResume Done!");

	}

	@Override
	protected void onStop() {
		super.onStop();
		DXTdebug.debug_Enter("onStop!!");

		DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
		DxtWiFi.sdCard.removeLiveViewHandler(liveViewHandler);
		stop_connection();
		if (MainMenu.isApplicationBroughtToBackground()) {
			DXTdebug.debug_Enter("Background!!");
		}
		bLive = false;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DXTdebug.debug_Enter("onPause!!");
		if (mjpegView != null) {
			// Stops live view once per resume that started it.
			if (!threadExit) {
				DxtWiFi.sdCard.stopLiveView();
				mjpegView = (MjpegView) findViewById(R.id.surfaceView1);
				threadExit = true;
			}
			// Condition.signal requires holding its lock.
			lock.lock();
			try {
				showSetupLock.signal();
			} finally {
				lock.unlock();
			}
			mjpegView = null;
			turnOffLiveView = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed only during the startup delay.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && delaying) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	public static void setDispaySetup() {
	}

	/**
	 * Handles message 2, the frame stall. With motion detection on, it shows a notice dialog,
	 * built once and reused; otherwise it shows the spinner and asks the device to start live view
	 * again.
	 */
	private void showDailog() {
		if(motion_detect){
			if(MotionDialog==null){
				MotionDialog = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
							.setMessage(R.string.MotionDetectIsTurnOn)
							.create();
							MotionDialog.show();
			}
			else{
				MotionDialog.show();
			}
		}
		else{
			workingActivity.pb.setVisibility(View.VISIBLE);
			DxtWiFi.sdCard.startLiveView();
		}
	}

	/**
	 * framesResumed is true only for message 3 (frames resumed). Otherwise the spinner is hidden
	 * unless the startup delay is still running.
	 */
	private void closeDailog(boolean framesResumed) {
		if(motion_detect && framesResumed){
			if(MotionDialog!=null){
				MotionDialog.dismiss();
			}
		}
		else{
			// delay() clears delaying before sending message 4, so that message hides the spinner
			// unless a newer delay has started since.
			if (!delaying) {
				pb.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	/**
	 * Settings is started from a new thread rather than from the handler that calls this.
	 */
	public void runNextPage() {
		Thread t = new Thread() {
			public void run() {
				Intent i = new Intent(DV_MainMenu.this, Settings.class);
				startActivity(i);
			}
		};
		t.start();
	}

	/**
	 * The non-null fpsHandler keeps this to a single ticker. Each second it sends the frames
	 * counted since the last tick and the rise in incomplete JPEG frames: reveiveCnt 150 to 165
	 * and lost 40 to 43 give arg1 15 and arg2 3.
	 */
	public void runFPS() {
		if (fpsHandler != null) {
			return;
		}

		fpsHandler = new FpsHandler();
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int fps = reveiveCnt - old_reveiveCnt;
					old_reveiveCnt = reveiveCnt;

					long lost = DxtWiFi.sdCard.getIncompleteJpegFrames();
					int lost_tmp = (int) (lost - old_lost);
					old_lost = lost;
					Message msg = fpsHandler.obtainMessage(0, fps, lost_tmp,
							null);
					fpsHandler.sendMessage(msg);
				}
			}
		};

		t.start();
	}

	/**
	 * After 2000 ms it clears delaying and sends message 4, then posts the button enable so the
	 * view is touched on the UI thread.
	 */
	public void delay() {
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					delaying = false;
					Message msg = workingActivity.visibleSetupButtonHandler
							.obtainMessage(4);
					workingActivity.visibleSetupButtonHandler
							.sendMessage(msg);

					setupButton.post(new Runnable() {
						public void run() {
							setupButton.setEnabled(true);
						}
					});
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Each new thread replaces bmpThread, so an older loop exits on its next check. Only the
	 * newest 10 queued frames are kept: with 13 queued, 3 are dropped and the oldest survivor is
	 * handed on, leaving 9. The bmpQueueTemp lock is held while the bmpQueue lock is taken.
	 */
	public void showBMP() {
		Thread t = new Thread() {
			public void run() {
				while (bLive && bmpThread == this) {
					try {
						Thread.sleep(40);

						synchronized (bmpQueueTemp) {
							if (bmpQueueTemp.size() > 0) {
									noImage = 0;
									if (bShowDialog) {
										bShowDialog = false;
										Message msg = workingActivity.visibleSetupButtonHandler.obtainMessage(3);
										workingActivity.visibleSetupButtonHandler.sendMessage(msg);	
									}

								while (bmpQueueTemp.size() > 10) {
									bmpQueueTemp.remove(0);
								}
								synchronized (MjpegView.bmpQueue) {
									MjpegView.bmpQueue.add(bmpQueueTemp.get(0));
									try {
										MjpegView.bmpQueue.notify();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								bmpQueueTemp.remove(0);
							} else {
								noImage++;
								// A stall is reported after 61 empty polls, at least 2.44 s
								// without frames, and the counter then restarts.
								if (noImage > 60) {
									noImage = 0;
									// No frame received for a while: report it
									bShowDialog = true;
									Message msg = workingActivity.visibleSetupButtonHandler.obtainMessage(2);
									workingActivity.visibleSetupButtonHandler.sendMessage(msg);	
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		bmpThread = t;
		t.start();
	}

	static class LiveViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Message 0 carries a frame, and message 1 is a live-view status that lets a pending
			// Settings switch proceed.
			switch (msg.what) {

			case 0:
				reveiveCnt++;
				mjpegInfo = (MjpegInfo) msg.obj;
				synchronized (bmpQueueTemp) {
					bmpQueueTemp.add(mjpegInfo);
				}
				break;

			case 1:

				DXTdebug.debug_Enter("live View Status:" + msg.obj);

				if (workingActivity.turnOffLiveView) {
					workingActivity.turnOffLiveView = false;
				}

				if (workingActivity.runNextActivity) {
					workingActivity.runNextActivity = false;
					workingActivity.runNextPage();
				}
				break;
			}
		}
	}

	static class DeviceParameterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1: {
				// This is true only when obj is a Boolean true.
				boolean requestReceived = msg.obj.equals(true);
				
				// The reply is ignored unless a lens switch is pending. Whatever the reply, the
				// lens button is enabled again.
				if (workingActivity.switchLensMode) {
					workingActivity.switchLensMode = false;
					if (requestReceived) {
						workingActivity.setLensButton();

					} else {
						String text = workingActivity
								.getString(R.string.no_rear_lens);

						Toast.makeText(workingActivity, text, Toast.LENGTH_LONG)
								.show();
					}
					workingActivity.swapLensButton.setEnabled(true);
				}


			}
				break;

			default:
				;
			}
		}
	}

	static class FpsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				// Gives text such as "15 fps lost 3".
				String fps = String.valueOf(msg.arg1) + " fps";
				fps += " lost " + String.valueOf(msg.arg2);
				TextView tv = (TextView) workingActivity
						.findViewById(R.id.fps_text);
				tv.setText(fps);
			}

		}
	}

	static class VisibleSetupButtonHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 4 marks the end of the startup delay, 3 the frames resuming and 2 a stall.
			switch (msg.what) {
			case 4:
				workingActivity.closeDailog(false);
				break;
			case 3:
				workingActivity.closeDailog(true);
				break;
			case 2:
				workingActivity.showDailog();
				break;
			default:
				;
			}
		}
	}

	private void swapDayNight() {

	}
	
	/**
	 * A new dialog is built on every call, and its button dismisses the latest one stored in
	 * cardFullDialog.
	 */
	private void showCardFullDialog() {
		cardFullDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.card_capacity_full_title)
				.setMessage(getString(R.string.card_capacity_full))
				.setPositiveButton(R.string.setting_confirmToSetting,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cardFullDialog.dismiss();
							}
				}).create();
		cardFullDialog.setCanceledOnTouchOutside(true);
		cardFullDialog.show();
	}

	static class CardCapacityFullHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 shows the card-full dialog and sets cardFull, and message 1 clears
			// cardFull.
			switch (msg.what) {
			case 0:
				DXTdebug.debug_Shun("Card Full");
				workingActivity.showCardFullDialog();				
				workingActivity.cardFull = true;
				/* message: no capacity on SD Card */
				break;
			case 1:
				DXTdebug.debug_Shun("Card empty");
				workingActivity.cardFull = false;
				break;
			}
		}
	}

	private boolean cardFull = false;
	boolean turnOffLiveView = false;
}
