/*
 * Edits a WiFi card's settings: the third part of its IP, its channel, and its access point name
 * and key. Creating the dialog registers InfoHandler with DxtWiFi.sdCard and asks for the current
 * info, which fills the fields through updateView. Confirm compares the fields with that info. If
 * anything differs, a background thread resends the new info until a reply arrives, using the
 * static lock and condition to wait for it. The static wifiSetting points both handlers at the
 * last dialog constructed, and submitSetting tells InfoHandler whether a reply answers a
 * submission or the first request.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoSSID;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDInfoSettingDialog extends Dialog implements WiFiSDConfiguration {
	/**
	 * Set by every constructor call, and the static handlers reach the dialog only through it, so
	 * once a second dialog is built both handlers act on that one.
	 */
	private static SDInfoSettingDialog wifiSetting = null;
	private Context context = null;
	private boolean isMDPI = false;
	private View dialogLayout;
	private String title;
	private WiFiInfo wifiInfo;
	private Handler infoHandler = null;

	private Handler scanHandler;
	/**
	 * Static, so every instance shares one lock and condition: the submission thread waits on the
	 * condition and InfoHandler signals it.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final Condition updateInfoCondition = lock.newCondition();
	private WiFiInfo wifiInfo_afterSetting;
	private volatile boolean stopScanThread;

	/**
	 * Set by the submission thread before each send and cleared by InfoHandler, which then takes
	 * the incoming reply as the answer to that send.
	 */
	private boolean submitSetting = false;
	private boolean changeWSD_SSID_KEY = false;
	private boolean changeWSD_MaxUser = false;
	/**
	 * Ends the resend loop once InfoHandler has stored the reply to a submission.
	 */
	private boolean receiveInfo = false;

	static class ScanHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Posted by the submission thread when a wait ends without a reply. The handler is
			// created during the confirm click, so the toast runs on the UI thread.
			case 1: {
				/* Scan timeout */
				wifiSetting.toastTimeout();
			}
				break;
			}

		}

	}

	static class InfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.INFO_MSG_READY: {// Get Info

				DXTdebug.debug_autoConnect("Receive wifi Info1");
				// A reply counts as the answer to a submission only while submitSetting is set;
				// otherwise it is the info requested in onCreate and refills the fields.
				if (wifiSetting.submitSetting) {
					DXTdebug.debug_autoConnect("Receive wifi Info");
					wifiSetting.submitSetting = false;
					wifiSetting.wifiInfo_afterSetting = (WiFiInfo) msg.obj;
					wifiSetting.receiveInfo = true;
					// Wakes the waiting thread at once instead of letting its 8-second wait run
					// out.
					lock.lock();
					updateInfoCondition.signal();
					lock.unlock();
					// Cleared so the thread, which reads scanHandler after waking, posts no
					// timeout toast for this submission.
					wifiSetting.scanHandler = null;

					wifiSetting.showAlertInfoSubmission();

				} else {
					wifiSetting.wifiInfo = (WiFiInfo) msg.obj;
					wifiSetting.updateView();
				}

			}
				break;
			// Message 3 carries a warning string and shows it in the same alert used for local
			// validation errors.
			case 3: {// Invalid Input data
				String warning = (String) msg.obj;

				wifiSetting.showInvalidInputData(warning);
			}
				break;

			}
		}

	}

	public SDInfoSettingDialog(Context c, String title) {
		super(c);
		this.context = c;
		this.title = title;
		wifiSetting = this;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		isMDPI = (context.getResources().getDisplayMetrics().density >= 2.0) ? true
				: false;
		// The context must be an Activity, since the cast is needed to reach its layout inflater.
		dialogLayout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_sd_setting, null);
		this.setContentView(dialogLayout);
		setTitle(title);
		setCanceledOnTouchOutside(false);
		findViewById(R.id.setting_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SDInfoSettingDialog.this.dismiss();
					}

				});

		findViewById(R.id.setting_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitWiFiInfo();
					}

				});

		this.infoHandler = new SDInfoSettingDialog.InfoHandler();
		// Registers InfoHandler before requesting the info that its INFO_MSG_READY case stores and
		// displays.
		DxtWiFi.sdCard.setInfoHandler(infoHandler);
		DxtWiFi.sdCard.getWifiInfo();
	}

	void updateView() {
		// Only the third dot-separated part of the IP is editable; with fewer than three parts the
		// field keeps its layout default.
		String IP[] = wifiInfo.getIP().split("\\.");
		if (IP.length > 2) {
			EditText et = (EditText) findViewById(R.id.edit_ip_3);
			et.setText(IP[2]);
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					try {
						int value = Integer.parseInt(s.toString());
						// Trims an over-range entry by its last digit: typing 256 leaves 25. The
						// replacement calls this method again, and 25 passes. Empty or non-numeric
						// text falls into the catch and is left as typed.
						if (value > 255) {
							s.replace(0, s.length(),
									String.valueOf((value / 10)), 0, 2);
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

			});

		}

		Spinner spinner = (Spinner) findViewById(R.id.channel_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(context,
						R.array.ch,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Channels count from 1 and spinner positions from 0, so channel 6 selects position 5;
		// submitWiFiInfo adds the 1 back.
		spinner.setSelection(wifiInfo.getChannel()-1);

		((EditText) findViewById(R.id.ap_ssid_name)).setText(wifiInfo
				.getApSSID().getName());
		((EditText) findViewById(R.id.ap_ssid_key)).setText(wifiInfo
				.getApSSID().getKey());

		dialogLayout.invalidate();
	}

	@SuppressLint("NewApi")
	private void submitWiFiInfo() {
		// Until the card's info has arrived there is nothing to compare with or to keep.
		if (!validate() || wifiInfo == null)
			return;

		WiFiInfo infoTemp;
		try {
			infoTemp = WiFiInfo.createNew();

			boolean changeValue = false;
			String[] IP = wifiInfo.getIP().split("\\.");
			if (IP.length >= 4) {
				EditText et = (EditText) findViewById(R.id.edit_ip_3);
				infoTemp.setIP(IP[0] + "." + IP[1] + "."
						+ et.getText().toString() + "." + IP[3]);
			}

			if (!infoTemp.getIP().equals(wifiInfo.getIP())) {
	
				changeValue = true;
			}

			Spinner spinner = (Spinner) findViewById(R.id.channel_spinner);
			infoTemp.setChannel(spinner.getSelectedItemPosition() + 1);
			if (infoTemp.getChannel() != wifiInfo.getChannel()) {

				changeValue = true;
			}

			EditText ssidName = (EditText) findViewById(R.id.ap_ssid_name);
			EditText ssidKey = (EditText) findViewById(R.id.ap_ssid_key);
			infoTemp.setApSSID(new WiFiInfoSSID(ssidName.getText().toString(),
					ssidKey.getText().toString()));

			if (!infoTemp.getApSSID().getName()
					.equals(wifiInfo.getApSSID().getName())) {
				// changeWSD_SSID_KEY records that the name or key differ; in this class it is only
				// logged.
				changeWSD_SSID_KEY = true;
				changeValue = true;
			}
			if (!infoTemp.getApSSID().getKey()
					.equals(wifiInfo.getApSSID().getKey())) {
				changeWSD_SSID_KEY = true;
				changeValue = true;
			}

			// With nothing changed the dialog just closes and no update is sent to the card.
			if (changeValue) {
				DXTdebug.debug_autoConnect("1.changeWSD_SSID_KEY:" + changeWSD_SSID_KEY);
				receiveInfo = false;
				stopScanThread = false;
				scanHandler = new ScanHandler();
				// Resends the update until InfoHandler sets receiveInfo, waiting up to 8 seconds
				// per round. The loop ends on a reply, on the dialog's closing or on an interrupt.
				new Thread("updateWiFiInfo") {
					public void run() {
						try {
							while (!receiveInfo && !stopScanThread) {
								// Set again on every round so the reply to this send is taken as
								// the submission's answer.
								submitSetting = true;
								DxtWiFi.sdCard.updateWiFiInfo(infoTemp);
								DXTdebug.debug_autoConnect("Send UpdateInfo:");

								lock.lock();
								// Returns on InfoHandler's signal or after 8 seconds. The loop
								// then rechecks receiveInfo and stopScanThread instead of relying
								// on which of the two happened.
								updateInfoCondition.await(8, TimeUnit.SECONDS);
								lock.unlock();

								// Read once: InfoHandler clears it on the UI thread when the reply comes.
								Handler handler = scanHandler;
								// No reply in this round: show the timeout toast and send again.
								if (!receiveInfo && !stopScanThread && handler != null) {
								
									Message m = handler
											.obtainMessage(1);
									handler.sendMessage(m);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();

			} else {
				this.dismiss();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * The name must be non-empty. The key may be empty or between MIN_SSIS_KEY_LENGTH and
	 * MAX_SSIS_KEY_LENGTH characters inclusive. Each failure shows its own alert and stops the
	 * submission.
	 */
	private boolean validate() {
		EditText et = (EditText) findViewById(R.id.ap_ssid_name);
		if (et.getText().toString().length() == 0) {
			showInvalidInputData(context.getString(R.string.invalid_SSID));
			return false;
		}

		et = (EditText) findViewById(R.id.ap_ssid_key);
		int length = et.getText().toString().length();
		if (length > 0 && (length < MIN_SSIS_KEY_LENGTH || length > MAX_SSIS_KEY_LENGTH)) {
			showInvalidInputData(context.getString(R.string.invalid_ap_kry));
			return false;
		}

		return true;
	}

	/**
	 * The OK button has no action of its own, so only the alert closes and the settings dialog
	 * stays open for correction.
	 */
	private void showInvalidInputData(String warning) {
		AlertDialog IntenetDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.no_device_title)
				.setMessage(warning)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();

		IntenetDialog.show();

	}

	/**
	 * Shown once a submission's reply has arrived; its OK closes the settings dialog along with
	 * the alert.
	 */
	private void alertInfoSubmission() {
		AlertDialog IntenetDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upadte_wifi_info)
				.setMessage(R.string.wifi_info_submission_alert)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SDInfoSettingDialog.this.dismiss();
							}
						}).create();

		IntenetDialog.show();

	}

	private void showAlertInfoSubmission() {
		alertInfoSubmission();
	}

	/**
	 * Cancel, the alert's OK or a dismissal ends the resending of a submission.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopScanThread = true;
	}

	/**
	 * Shown once for each round without a reply, so a card that never answers brings a toast about
	 * every 8 seconds.
	 */
	public void toastTimeout() {
		String reason = context.getString(R.string.updateInfo_Timeout);
		Toast toast = Toast.makeText(context, reason, Toast.LENGTH_LONG);
		toast.show();

	}

}
