package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by MainMenu when Wi-Fi is off or no camera answers. It turns Wi-Fi on, scans, and lists
 * the networks; tapping one joins it, and once the phone is on that network MainMenu's
 * autoConnectHandler (what 0) starts the search for the camera. The hotspot button switches to
 * the phone-hotspot mode instead. All Wi-Fi work goes through MainMenu's static helpers. The
 * context must be an Activity, because onCreate casts it to get the layout inflater.
 */
public class AutoConnectWiFiDialog extends Dialog implements WiFiSDConfiguration
{
	/**
	 * One scanned network and its row state for SSIDListViewAdapter.
	 */
	public static class SSIDInfo
	{
		private final ScanResult scanResult;
		private int status;

		public SSIDInfo(ScanResult scanResult, int status)
		{
			this.scanResult = scanResult;
			this.status = status;
		}

		public ScanResult getScanResult()
		{
			return scanResult;
		}

		/**
		 * STATUS_CONNECTED (1) or STATUS_CONNECTING (3); anything else shows no state.
		 */
		public int getStatus()
		{
			return status;
		}
	}

	public static final int STATUS_NONE = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_CONNECTING = 3;

	/**
	 * One poll every 500 ms drives every wait below; the limits are counted in polls.
	 */
	private static final int POLL_INTERVAL = 500;
	private static final int WIFI_ON_LIMIT = 40;
	private static final int SCAN_LIMIT = 30;
	private static final int JOIN_LIMIT = 40;

	private static final int STATE_IDLE = 0;
	private static final int STATE_WAIT_WIFI = 1;
	private static final int STATE_SCANNING = 2;
	private static final int STATE_JOINING = 3;
	private static final int STATE_WAIT_CAMERA = 4;

	private Context context;
	private boolean wifiEnabled;
	private final ArrayList<SSIDInfo> ssidList = new ArrayList<SSIDInfo>();
	private SSIDListViewAdapter adapter;
	private TextView statusText;
	private final Handler pollHandler = new Handler();
	private int state = STATE_IDLE;
	private int pollCount = 0;
	private String joiningSSID = null;

	private final Runnable poll = new Runnable() {
		public void run() {
			onPoll();
		}
	};

	public AutoConnectWiFiDialog(Context context, boolean wifiEnabled)
	{
		super(context);
		this.context = context;
		this.wifiEnabled = wifiEnabled;
		MainMenu.turnOnAutoConnectHandler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_auto_connect, null);
		setContentView(layout);
		setTitle(R.string.auto_connect_title);
		setCanceledOnTouchOutside(false);

		statusText = (TextView) findViewById(R.id.auto_connect_status);
		statusText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a finished search is repeated; a wait in progress is left alone.
				if (state == STATE_IDLE && MainMenu.isLocalWiFiEnabled())
					startScan();
			}
		});

		ListView listView = (ListView) findViewById(R.id.auto_connect_list);
		adapter = new SSIDListViewAdapter(context, ssidList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				join(ssidList.get(position));
			}
		});

		Button btnHotspot = (Button) findViewById(R.id.auto_connect_hotspot);
		btnHotspot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useHotspot();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.auto_connect_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * With the phone hotspot already on, the camera may join it, so only the camera search runs.
	 * Otherwise Wi-Fi is turned on if needed and the scan starts.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (!wifiEnabled && MainMenu.isWifiApEnabled()) {
			statusText.setText(R.string.auto_connect_hotspot_waiting);
			MainMenu.autoConnectHandler.sendEmptyMessage(MainMenu.AUTO_CONNECT_TURN_ON_AP);
			setState(STATE_WAIT_CAMERA);
		} else if (!MainMenu.isLocalWiFiEnabled()) {
			statusText.setText(R.string.autoConnect_TurnOnWiFi_Toast);
			MainMenu.enableLocalWiFi();
			setState(STATE_WAIT_WIFI);
		} else {
			startScan();
		}
		pollHandler.removeCallbacks(poll);
		pollHandler.postDelayed(poll, POLL_INTERVAL);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		pollHandler.removeCallbacks(poll);
		state = STATE_IDLE;
	}

	private void setState(int newState)
	{
		state = newState;
		pollCount = 0;
	}

	private void onPoll()
	{
		// A camera found by any path ends the dialog; MainMenu's scanWSD then sets up the link.
		if (DxtWiFi.sdCard != null && DxtWiFi.sdCard.isCardConnected()) {
			MainMenu.autoConnectHandler.sendEmptyMessage(MainMenu.AUTO_CONNECT_TURN_ON_AP);
			dismiss();
			return;
		}
		pollCount++;
		switch (state)
		{
		case STATE_WAIT_WIFI:
			if (MainMenu.isLocalWiFiEnabled()) {
				startScan();
			} else if (pollCount >= WIFI_ON_LIMIT) {
				statusText.setText(R.string.wifiConnectFail);
				setState(STATE_IDLE);
			}
			break;
		case STATE_SCANNING:
			if (MainMenu.scanDone || pollCount >= SCAN_LIMIT) {
				fillList();
				setState(STATE_IDLE);
			}
			break;
		case STATE_JOINING:
			if (isJoined(joiningSSID)) {
				joined();
				return;
			} else if (pollCount >= JOIN_LIMIT) {
				DXTdebug.debug_autoConnect("join timeout: " + joiningSSID);
				MainMenu.autoConnectHandler.sendEmptyMessage(MainMenu.AUTO_CONNECT_TURN_ONWIFI);
				for (SSIDInfo info : ssidList) {
					if (info.status == STATUS_CONNECTING)
						info.status = STATUS_NONE;
				}
				adapter.notifyDataSetChanged();
				statusText.setText(R.string.auto_connect_pick);
				joiningSSID = null;
				setState(STATE_IDLE);
			}
			break;
		default:
			break;
		}
		pollHandler.postDelayed(poll, POLL_INTERVAL);
	}

	private void startScan()
	{
		statusText.setText(R.string.autoConnect_ScanWiFi_Toast);
		MainMenu.scanDone = false;
		MainMenu.scanWiFibySettingSSID();
		setState(STATE_SCANNING);
	}

	/**
	 * Hidden (null or empty) and duplicate names are left out.
	 */
	private void fillList()
	{
		ssidList.clear();
		String current = currentSSID();
		List<ScanResult> results = MainMenu.scanResultsBySetting;
		ArrayList<String> names = new ArrayList<String>();
		if (results != null) {
			for (ScanResult result : results) {
				if (result == null || result.SSID == null || result.SSID.length() == 0 || names.contains(result.SSID))
					continue;
				names.add(result.SSID);
				ssidList.add(new SSIDInfo(result, result.SSID.equals(current) ? STATUS_CONNECTED : STATUS_NONE));
			}
		}
		adapter.notifyDataSetChanged();
		statusText.setText(ssidList.isEmpty() ? R.string.auto_connect_no_network : R.string.auto_connect_pick);
	}

	private static String currentSSID()
	{
		WifiInfo wifiInfo = MainMenu.getWifiInfo();
		if (wifiInfo == null || wifiInfo.getSSID() == null)
			return null;
		String ssid = wifiInfo.getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	private static boolean isJoined(String ssid)
	{
		WifiInfo wifiInfo = MainMenu.getWifiInfo();
		return ssid != null && wifiInfo != null && ssid.equals(currentSSID())
				&& wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * A saved configuration of the same security is reused; otherwise a new one is added, after
	 * asking for the password of a secured network.
	 */
	private void join(final SSIDInfo info)
	{
		if (state == STATE_JOINING)
			return;
		final ScanResult result = info.getScanResult();
		if (info.status == STATUS_CONNECTED || isJoined(result.SSID)) {
			joined();
			return;
		}
		String capabilities = result.capabilities != null ? result.capabilities : "";
		List<WifiConfiguration> configs = MainMenu.getWifiConfiguration();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (("\"" + result.SSID + "\"").equals(config.SSID) && MainMenu.isSameConfig(config, capabilities)) {
					MainMenu.connectWifi(config);
					startJoin(info);
					return;
				}
			}
		}
		if (capabilities.indexOf("WPA") >= 0 || capabilities.indexOf("WEP") >= 0) {
			askKey(info, capabilities.indexOf("WPA") >= 0);
		} else {
			addAndConnect(info, null);
		}
	}

	private void askKey(final SSIDInfo info, final boolean wpa)
	{
		final EditText keyEdit = new EditText(context);
		keyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		keyEdit.setHint(R.string.auto_connect_key_hint);
		keyEdit.setSingleLine(true);
		new AlertDialog.Builder(context)
			.setTitle(info.getScanResult().SSID)
			.setView(keyEdit)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String key = keyEdit.getText().toString();
					if (wpa && (key.length() < MIN_SSIS_KEY_LENGTH || key.length() > MAX_SSIS_KEY_LENGTH)) {
						Toast.makeText(context, R.string.auto_connect_key_length, Toast.LENGTH_LONG).show();
						return;
					}
					addAndConnect(info, key);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create().show();
	}

	/**
	 * Builds the configuration the way MainMenu does for the camera's station networks.
	 */
	private void addAndConnect(SSIDInfo info, String key)
	{
		ScanResult result = info.getScanResult();
		String capabilities = result.capabilities != null ? result.capabilities : "";
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + result.SSID + "\"";
		if (capabilities.indexOf("WPA") >= 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + key + "\"";
		} else if (capabilities.indexOf("WEP") >= 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = "\"" + key + "\"";
			config.wepTxKeyIndex = 0;
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = MainMenu.addWifiConfig(true, config);
		if (netId < 0) {
			MainMenu.autoConnectHandler.sendEmptyMessage(MainMenu.AUTO_CONNECT_TURN_ONWIFI);
			return;
		}
		config.networkId = netId;
		MainMenu.connectWifi(config);
		startJoin(info);
	}

	private void startJoin(SSIDInfo info)
	{
		for (SSIDInfo other : ssidList) {
			other.status = STATUS_NONE;
		}
		info.status = STATUS_CONNECTING;
		adapter.notifyDataSetChanged();
		joiningSSID = info.getScanResult().SSID;
		statusText.setText(context.getString(R.string.autoConnect_LinkSSID_Toast) + joiningSSID);
		setState(STATE_JOINING);
	}

	/**
	 * The phone is on the chosen network: MainMenu's scanWSD (autoConnectHandler what 0) now
	 * looks for the camera there.
	 */
	private void joined()
	{
		Toast.makeText(context, R.string.autoConnect_LinkWSD_Toast, Toast.LENGTH_LONG).show();
		MainMenu.autoConnectHandler.sendEmptyMessage(MainMenu.AUTO_CONNECT_TURN_ON_AP);
		dismiss();
	}

	/**
	 * Shows the hotspot's name and key for the camera to join, then hands over to
	 * MainMenu.changeToApMode, which turns the hotspot on and waits for the camera.
	 */
	private void useHotspot()
	{
		try {
			String ssid = MainMenu.getApModeSSID();
			String key = MainMenu.getApModeKey();
			Toast.makeText(context, context.getString(R.string.auto_connect_hotspot_info)
					+ "\n" + ssid + (key.length() > 0 ? "\n" + key : ""), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			// No hotspot configuration can be read on this phone.
			e.printStackTrace();
		}
		dismiss();
		try {
			MainMenu.changeToApMode();
		} catch (Exception e) {
			// changeToApMode reads the hotspot configuration through reflection, which a phone
			// may refuse.
			e.printStackTrace();
			Toast.makeText(context, R.string.autoConnect_TurnOnApModeFail_Msg, Toast.LENGTH_LONG).show();
		}
	}
}
