/*
 * Runs the app's start screen for a Wi-Fi storage device reached through the static DxtWiFi.sdCard
 * object, and drives connecting the phone to that device, logging in, and shutting the app down.
 * onCreate logs in at once when the device is already reachable; otherwise it opens
 * AutoConnectWiFiDialog, whose choices lead into the static autoConnectToWSD or changeToApMode
 * flows. Those flows hand work back and forth between background threads that poll Wi-Fi state and
 * Handler subclasses that run on the main thread. They share fields such as staSSIDs, scanResults,
 * BSSID, ScrollTextIndex and the static mainMenu instance, which onCreate must set before any
 * static method runs. Login replies reach loginResult through LoginResultHandler, and shutdown
 * goes through the static exit, which stops the HTTP service, clears temp files, finishes the
 * other screens and ends the process.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.varma.android.aws.app.AppSettings;
import com.varma.android.aws.service.HTTPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainMenu extends Activity implements  WiFiSDConfiguration,ShutDownReceiver.ScreenOffEventListener
{

    public static final int DV_MAX_PROCESS_SIZE = 102400;
    /**
     * Read only when an instance is built, to choose the starting loginStatus; changing it later
     * does not affect an activity that already exists.
     */
    public static boolean IS_WRITABLE_MODE = true;

    /**
     * Static, so it outlives activity recreation. onCreate installs the logo handler only while it
     * is false, and setLogoDisplaySts is the only code here that changes it.
     */
    private static boolean logoDisplayDone = false;

    /**
     * Pause in milliseconds between device checks in scanWSD. In loop-scan mode twelve checks give
     * about 4.8 s of sleeping before the head of staSSIDs is dropped.
     */
    public final int SCAN_WSD_INTERVAL = 400;
    public final int SCAN_WSD_TIMEOUT = 5000;

    public DisplayMetrics displayMetrics;
    private WifiManager wifiManager;
    /**
     * Starts as administrator when IS_WRITABLE_MODE is true at construction. loginResult
     * overwrites it and mirrors the value to preferences under the key loginStatus.
     */
    private int loginStatus = (IS_WRITABLE_MODE) ? LOGGED_AS_ADMINISTRATOR : NOT_LOGIN;
    /**
     * Set when login happens without the dialog (onCreate and scanWSD), so loginResult skips the
     * success dialog. login() clears it again because the user is then typing credentials.
     */
    private boolean autoLogin = false;
    private AlertDialog loggedOutDialog = null;
    /**
     * True from the moment authenticate is sent until the next loginResult. While it is set,
     * login() neither opens a second dialog nor sends the credentials again.
     */
    private boolean logging = false;
    private static final int NOT_LOGIN = 0;
    private static final int LOGGED_AS_ADMINISTRATOR = 1;
    private static final int LOGGED_AS_GUEST = 2;
    private BroadcastReceiver networkReceiver;
    private IntentFilter networkFilter;
    /**
     * Lock object that keeps registerScanReceiver and unRegisterScanRecevie from interleaving. The
     * scan receiver unregisters itself from onReceive while other code may be registering it
     * again.
     */
    private Object wifiScanRegister = new Object();
    public Handler scanHandler;
    private BroadcastReceiver  scanForSwapModeReceiver;
    private IntentFilter scanWiFiForSwapModeFilter;
    private IntentFilter scanWiFiFilter;
    private BroadcastReceiver scanWiFiReceiver;
    private boolean wifiScanForSwapModeIsRegistered;
    /**
     * Guards prevActivityNetworkType so that the connectivity receiver compares and updates it in
     * one step.
     */
    private Object activityNetworkChanging = new Object();
    /**
     * Set to the newest instance in onCreate. Every static method and static Handler subclass
     * reaches the activity through it, so none of them may run before onCreate.
     */
    public static MainMenu mainMenu;
    /**
     * Filled by the one-shot receiver of scanWiFibySettingSSID, which also sets scanDone so that
     * pollers can tell the list is ready.
     */
    public static ArrayList<ScanResult> scanResultsBySetting;
    /**
     * Latest scan list for the auto-connect flow. The swap-mode receiver writes it on the main
     * thread, and the scanLocalWiFi thread and wifiReConnect read it; scanSize is the search
     * cursor into it and is reset to the list size on each broadcast.
     */
    private List<ScanResult> scanResults;
    private int scanSize=0;

    // HTTP Server service
    private static Intent httpServerIntent;
    private static Handler fileHandler;
    public static WifiConfiguration wifiConfiguration;

    /**
     * Created by autoConnectToWSD, changeToApMode and reScanWSD, and set to null on
     * WIFICONNECT_DONE. scanWSD checks it for null before posting; the other senders post to it
     * directly.
     */
    private Handler wifiConnectHandler;
    /**
     * Main-thread handler that redraws progress text for the current ScrollTextIndex. Background
     * threads set ScrollTextIndex first and then post WIFICONNECT_SHOW_TEXT here.
     */
    private Handler scrollTextHandler;
    /**
     * POLLING_MODE and TOAST_IP share the value 0. PollingModeHandlers and wifiConnectHandlers
     * read them separately, so a message means the right thing only when it goes to the right
     * handler.
     */
    public static final int WIFICONNECT_POLLING_MODE = 0;
    public static final int WIFICONNECT_TOAST_IP = 0;
    public static final int WIFICONNECT_CONNECT_TO_AP_ROUTER = 1;
    public static final int WIFICONNECT_SHOW_TEXT = 2;
    public static final int WIFICONNECT_DONE = 3;
    private boolean closeMonitorWSDConnectStatus = false;

    public static WifiConfiguration wifiAPConfiguration;
    private Handler loginHandler;
    private Handler logoDisplayHandler;
    private IntentFilter filter;
    private BroadcastReceiver wifiEventReceiver;
    Handler deviceParameterHandler;
    public static Handler autoConnectHandler;
    public static ShutDownReceiver shutdownReceiver;
    public static Activity runningActivity;
    public static Bitmap logo;
    public static boolean scanDone = false;
    public static String ipStr = "";
    /**
     * The AUTO_CONNECT_ values serve both as ScrollTextIndex values for autoConnecting_ScrollText
     * and as message codes for autoConnectHandler.
     */
    public  static final int AUTO_CONNECT_TURN_ON_AP = 0;
    public  static final int AUTO_CONNECT_TURN_ONWIFI = 1;
    public  static final int AUTO_CONNECT_SCAN_WIFI = 2;
    public  static final int AUTO_CONNECT_LINK_SSID = 3;
    public  final int  scrollTextSpeed = 200;
    public  static final int AUTO_CONNECT_LINKWIFI_SHAREDISK = 4;
    public static String ssid = "";
    /**
     * wifiConnectHandlers handles this together with APROUTER_NOTFOUND. Both end loop-scan mode
     * and restart the device search through reScanWSD.
     */
    public static final int WIFICONNECT_FAIL = 4;
    public static final int WIFICONNECT_APROUTER_NOTFOUND = 5;
    /**
     * Connectivity type last seen by the connectivity receiver, or -1 when no network was active
     * at registration. The receiver acts only when the type changes.
     */
    private int prevActivityNetworkType;

    /**
     * Static lock and condition used only by onDestroy, which waits on exitAppLock for at most one
     * second after telling the device that the app is disconnecting.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Condition exitAppLock = lock.newCondition();
    /**
     * MAC address of the device, taken from sdCard.getMacAddress(). getClientList looks for it in
     * the kernel ARP table to tell when the device has joined the phone's hotspot.
     */
    private String BSSID ;
    /**
     * True while more than one candidate network remains; wifiReConnect sets it. It limits scanWSD
     * to twelve checks, so a network that does not bring up the device can be dropped and the next
     * one tried.
     */
    private boolean currIsLoopScanMode = false;
    /**
     * Candidate networks for the device, filled through clrSSID and setSSID. Index 0 is the one
     * being tried, and failed entries are removed from the head.
     */
    public ArrayList<SSID> staSSIDs = new ArrayList<SSID>();
    /**
     * When true, a guest result (1) reopens the login dialog with the administrator title. A
     * successful result then only stores the account with setUserAccount instead of starting the
     * session. The dialog's Cancel button clears it.
     */
    protected boolean waitingAdmin;
    private static Handler devHandler;
    /**
     * Set once the device has been told the app is leaving (promptExiting, backgrounding, screen
     * off). After that onResume no longer reconnects, and onDestroy skips its own disconnect wait.
     */
    private AtomicBoolean exitApp = new AtomicBoolean(false);
    private static Handler busyHandler;

    /**
     * Tag sent as msg.obj with WIFICONNECT_CONNECT_TO_AP_ROUTER. wifiConnectHandlers compares it
     * by exact text, so both strings set in scanLocalWiFi must match the ones tested there.
     */
    private String connectInfo = "";
    private static Handler PollingModeHandler;

    /**
     * Sets things up in a fixed order: mainMenu first, because the static helpers such as
     * isWifiApEnabled read it, then the handlers are registered with sdCard before the login path
     * can produce results. If neither station Wi-Fi nor the hotspot is on, or Wi-Fi is up but the
     * device is not reachable, autoConnectForm is shown. If the device is reachable, linkSetting
     * runs, polling mode is set up and an administrator login follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        DXTdebug.debug_JpegSize("onCreate!!");
        setContentView(R.layout.activity_menu_wcvr1);
        mainMenu =this;
        mainMenu.runningActivity = this;
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiIsEnable = false;
        // Either station Wi-Fi or the phone's hotspot counts as Wi-Fi being available; the two
        // modes are handled differently below.
        if(wifiManager.isWifiEnabled() || mainMenu.isWifiApEnabled())
        {
            wifiIsEnable =true;
        }

        // The disconnect and connectivity receivers are registered only in station mode, not while
        // the hotspot is on.
        if(  !mainMenu.isWifiApEnabled() && wifiManager.isWifiEnabled())
        {
            registerWiFiReceive();
        }

        ConnectivityManager connec =  (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
        DXTdebug.debug_autoConnect("connec.getNetworkInfo(1).getState() : " + connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The logo handler is installed only until setLogoDisplaySts(true) has run, so a recreated
        // activity does not show the logo again.
        if(!logoDisplayDone && DxtWiFi.sdCard != null)
        {
            logoDisplayHandler = new LogoDisplayHandler();
            DxtWiFi.sdCard.setLogoDisplayHandler(logoDisplayHandler);
        }
        // Set on click listeners
        int[] buttons = {R.id.liveViewButton, R.id.fileViewButton};

        for (int id : buttons)
        {
            ((ImageButton) findViewById(id)).setOnClickListener(onClick);
        }

        // Start HTTP Server service
        if ((httpServerIntent == null) && (HTTPService.serviceRunning == false))
        {
            // httpServerIntent is static and HTTPService.serviceRunning is checked as well, so a
            // recreated activity does not start a second service.
            httpServerIntent = new Intent(this, HTTPService.class);
            startService(httpServerIntent);
            AppSettings.setServiceStarted(this, true);
        }
        else if(HTTPService.serviceRunning == true)
        {// main menu restarted while the HTTP Server is still running
            DXTdebug.debug_trace("DXT: HTTPService.serviceRunning");
        }

        loginHandler = new LoginResultHandler();
        DxtWiFi.sdCard.addLoginHandler(loginHandler);

        DxtWiFi.sdCard.setDisplayMetrics(displayMetrics);

        // Created before either polling-mode message is posted, here below and in scanWSD, since
        // both send to it.
        PollingModeHandler = new PollingModeHandlers();

        // Hides the progress spinner. LoginResultHandler posts to it once a device with enough
        // capacity has been found.
        busyHandler =  new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                final ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
                progressBar1.setVisibility(View.INVISIBLE);
            }
        };

        // Check storage card
        if (DxtWiFi.sdCard.isCardConnected() == false && wifiIsEnable)
        {
            // Wi-Fi is up but the device has not been reached yet, so the user picks how to
            // connect.
            autoConnectForm();
        }
        else if(wifiIsEnable){
            // The device is already reachable: record the phone's SSID and IP, choose polling from
            // the device mode, and log in as administrator without the dialog.
            linkSetting();

            String Msg = "";
            // A device not in AP mode is polled for disconnects; for a device in AP mode, polling
            // is switched off.
            if(DxtWiFi.sdCard.isAPMode() == false)
            {
                Msg = "POLLING_MODE";
            }
            else
            {
                Msg = "DETECT_MODE";
            }
            Message m = PollingModeHandler.obtainMessage(WIFICONNECT_POLLING_MODE ,Msg);
            PollingModeHandler.sendMessage(m);

            autoLogin = true;
            // The capacity divided by 512 must exceed 2 * 32768 = 65536. A capacity of 33554432
            // gives exactly 65536 and shows the no_card error, while 33554944 gives 65537 and goes
            // on to log in. The early return skips the rest of setup, including the temp
            // directory, the file handler and the screen-off receiver.
            long capa =DxtWiFi.sdCard.getCapacity()/512 ;
            DXTdebug.debug_brian("capa " + capa);
            if(capa <= 2 * 32768) {
                mainMenu.showDeviceErrorDialog(R.string.no_card);
                return;
            }
            else {
                DXTdebug.debug_trace("loginResult");
                loginResult(0);
            }
        }

        // Runs on every path that gets this far; it toasts only when the device already reports an
        // IP.
        toastIPAddress();

        // Temporary files live in temp/ under the app's files directory, and exit deletes them
        // again.
        String fileRootPath = getApplicationContext().getFilesDir()+"/temp/";
        File tempDir = new File(fileRootPath);
        tempDir.mkdirs();

        fileHandler = new fileEventHandler();
        DxtWiFi.sdCard.addFileHandler(fileHandler);

        // Turning the screen off calls onScreenOffEventListener, which disconnects from the device
        // and exits.
        IntentFilter shutdownfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        shutdownReceiver = new ShutDownReceiver();
        shutdownReceiver.setScreenOffEventListener(this);
        registerReceiver(mainMenu.shutdownReceiver,shutdownfilter);

        // With both station Wi-Fi and the hotspot off, the connect dialog appears only after the
        // rest of setup has run.
        if(wifiIsEnable == false)
            autoConnectForm();
    }

    /**
     * Stores the phone's current network name in the static ssid and passes the phone's IP to
     * sdCard. In hotspot mode ssid becomes null, and the device keeps the IP it already reports.
     */
    private void linkSetting()
    {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
        if(wifiInfo != null )
        {
            if(!mainMenu.isWifiApEnabled()) {
                // Station mode
                ssid = wifiInfo.getSSID();
                DXTdebug.debug_autoConnect("ssid:" + ssid);
                DXTdebug.debug_autoConnect("ssid substring:" + ssid.substring(ssid.length() - 1));
                DXTdebug.debug_autoConnect("ssid substring:" + ssid.substring(0));
                // An SSID shaped like six colon-separated pairs of characters followed by a space
                // is not used as a name. The name is taken instead from the saved network whose
                // status is CURRENT, with the quotes removed when it begins with one.
                if (ssid.matches("..:..:..:..:..:.. ")) {
                    DXTdebug.debug_autoConnect("SSID Matches!!");
                    for(WifiConfiguration i : mainMenu.getWifiConfiguration())
                    {
                        if(i.status == WifiConfiguration.Status.CURRENT)
                        {
                            DXTdebug.debug_autoConnect("Get current!!");
                            if (i.SSID.indexOf("\"") == 0) {
                                ssid = i.SSID.substring(1, i.SSID.length() - 1);
                            } else {
                                ssid = i.SSID;
                            }
                        }
                    }
                }
                else if (ssid.substring(0, 1).equals("\"") && ssid.substring(ssid.length() - 1).equals("\"")) {
                    // The platform wraps SSIDs that decode as text in double quotes, so "Lab" with
                    // quotes becomes Lab here.
                    ssid = ssid.substring(1, ssid.length() - 1);
                    DXTdebug.debug_autoConnect("ssid:" + ssid);
                }
                // getIpAddress packs the address with the low byte first, so each byte is masked
                // out from the bottom: 0x0101A8C0 gives 192.168.1.1.
                int ipAddress = wifiInfo.getIpAddress();
                ipStr = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                DxtWiFi.sdCard.setMyIp(ipStr);
            }
            else
            {
                // AP mode
                ssid = null;
                // In hotspot mode there is no station address to report, so the device's stored
                // value is written back unchanged.
                DxtWiFi.sdCard.setMyIp(DxtWiFi.sdCard.getMyIp());
            }
        }
    }

    /**
     * Unregisters any earlier copies of both receivers before registering new ones, so calling it
     * again (as waitConnectToApRouterDone does after joining a network) leaves one copy of each.
     * Unregister errors are ignored because a receiver may never have been registered.
     */
    private void registerWiFiReceive()
    {
        try{
            if(wifiEventReceiver != null)
            {
                unregisterReceiver(wifiEventReceiver);
            }

        }catch (Exception e)
        {

        }

        try{
            if(networkReceiver != null)
            {
                unregisterReceiver(networkReceiver);
            }

        }catch (Exception e)
        {

        }

        filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiEventReceiver = new  BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                {
                    // Only the DISCONNECTED state acts. If the device session is open, the user is
                    // told and the device is closed; the other state branches do nothing.
                    NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra    (WifiManager.EXTRA_NETWORK_INFO);

                    if (netInfo.getState() == NetworkInfo.State.CONNECTED )
                    {// connect
                    }

                    if (netInfo.getState() == NetworkInfo.State.CONNECTING )
                    {// connecting
                    }

                    if (netInfo.getState() == NetworkInfo.State.DISCONNECTED )
                    {//disconnected
                        if (DxtWiFi.sdCard.isCardConnected())
                        {
                            showWiFiDisconnectedDialog();
                            DxtWiFi.sdCard.closeDevice();
                        }
                    }

                    if (netInfo.getState() == NetworkInfo.State.DISCONNECTING )
                    {//disconnecting
                    }

                    if (netInfo.getState() == NetworkInfo.State.SUSPENDED )
                    {//suspended
                    }

                    if (netInfo.getState() == NetworkInfo.State.UNKNOWN )
                    {//unknown
                    }

                }
            }
        };

        registerReceiver(wifiEventReceiver, filter);

        // Records the network type active now, so the first broadcast acts only if the type really
        // differs.
        final ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conMan.getActiveNetworkInfo() != null)
        {
            prevActivityNetworkType = conMan.getActiveNetworkInfo().getType();
        }
        else
        {
            prevActivityNetworkType = -1;
        }

        networkFilter = new IntentFilter();
        networkFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The receiver acts on connectivity changes only on API level 25 or later.
                if(Build.VERSION.SDK_INT >= 25)
                {
                    if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
                        if (networkInfo == null)
                            return;

                        int networkType = networkInfo.getType();
                        synchronized (activityNetworkChanging) {
                            if (prevActivityNetworkType != networkType) {

                                // When the active network switches to mobile while Wi-Fi is still
                                // on, sdCard.enableWifiNetWork is called. A switch to Wi-Fi only
                                // updates the stored type.
                                if ((networkType == ConnectivityManager.TYPE_MOBILE) && (wifiManager.isWifiEnabled())) {
                                    DxtWiFi.sdCard.enableWifiNetWork();
                                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                                }
                                prevActivityNetworkType = networkType;
                            }
                        }
                    }
                }
            }
        };

        registerReceiver(networkReceiver, networkFilter);
    }
    /**
     * Shows the device_found text followed by the device IP and hides the spinner. It is called
     * from onCreate and, on the main thread through WIFICONNECT_TOAST_IP, after scanWSD finds the
     * device.
     */
    public void toastIPAddress()
    {
        if(DxtWiFi.sdCard.getIP() != "")
        {
            String findDevice = mainMenu.getString(R.string.device_found);
            findDevice += DxtWiFi.sdCard.getIP();
            Toast.makeText(mainMenu, findDevice, Toast.LENGTH_LONG).show();

            final ProgressBar progressBar1 = (ProgressBar)  findViewById(R.id.progressBar1);
            progressBar1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Polls for the device session on a new thread every SCAN_WSD_INTERVAL ms, restarting the
     * sdCard library after each miss. On success it repeats onCreate's reachable path
     * (linkSetting, administrator login, polling mode) and tells wifiConnectHandler to toast the
     * IP and finish.
     */
    public void scanWSD()
    {
        DXTdebug.debug_autoConnect("scanWSD Start");
        new Thread("Monitor")
        {
            @Override
            public void run()
            {
                int count = 0;
                // Outside loop-scan mode the condition short-circuits before ++count, so the loop
                // runs until the device answers. In loop-scan mode the body runs twelve times: the
                // first pass, then once for each count value 1 to 11.
                do{
                    try
                    {
                        Thread.sleep(SCAN_WSD_INTERVAL);
                    }
                    catch (Exception e)
                    {
                    }
                    if (DxtWiFi.sdCard.isCardConnected())
                    {
                        autoLogin = true;
                        linkSetting();
                        DXTdebug.debug_trace("loginResult");
                        loginResult(0);

                        String Msg = "";

                        if(DxtWiFi.sdCard.isAPMode() == false)
                        {
                            Msg = "POLLING_MODE";
                        }
                        else
                        {
                            Msg = "DETECT_MODE";
                        }
                        Message m = PollingModeHandler.obtainMessage(WIFICONNECT_POLLING_MODE ,Msg);
                        PollingModeHandler.sendMessage(m);

                        if(wifiConnectHandler != null)
                        {
                            Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_TOAST_IP);
                            wifiConnectHandler.sendMessage(msgScrollText);
                            msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_DONE);
                            wifiConnectHandler.sendMessage(msgScrollText);

                            scrollTextHandler = null;
                        }
                        return;
                    }
                    else
                    {
                        // Not connected yet: restart the library in dual mode and check again
                        // after the next pause.
                        DxtWiFi.startSDCard(getApplicationContext(), DxtWiFi.LIB_MODE_WCVR_DUAL);
                    }
                }while(!currIsLoopScanMode || ++count < 12);

                // Loop scan timed out: drop this SSID and try the next one
                staSSIDs.remove(0);
                // Loop-scan mode ends here; wifiReConnect sets it again if more than one candidate
                // remains.
                currIsLoopScanMode = false;
                // Hands control back to wifiConnectHandlers with the same connectInfo tag, which
                // retries with the new head of staSSIDs.
                Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_CONNECT_TO_AP_ROUTER ,connectInfo);
                wifiConnectHandler.sendMessage(msgScrollText);
            }
        }.start();
    }

    /**
     * The order matters: getWifiApState maps the platform's integer state to these constants by
     * position, so 0 is DISABLING and 3 is ENABLED.
     */
    public  enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING,
        WIFI_AP_STATE_DISABLED,
        WIFI_AP_STATE_ENABLING,
        WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED;
    }
    /**
     * Calls the hidden WifiManager.getWifiApState through reflection. A value of 13 becomes 3 and
     * returns WIFI_AP_STATE_ENABLED. A value outside 0 to 4 after the adjustment throws an index
     * error, and that or any reflection failure returns WIFI_AP_STATE_FAILED.
     */
    public WIFI_AP_STATE getWifiApState( ) {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int state = ((Integer) method.invoke(wifiManager));
            // States may be reported offset by 10
            if (state >= 10) {
                state = state - 10;
            }
            return WIFI_AP_STATE.class.getEnumConstants()[state];
        } catch (Exception e) {
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Static, but reads through mainMenu, so it depends on onCreate having set that field. FAILED,
     * or any state other than ENABLED, counts as off.
     */
    public static boolean isWifiApEnabled() {
        return mainMenu.getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Tells the device again that the app is connected when the user returns, but only while the
     * session, station Wi-Fi and a non-exiting state all hold.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DXTdebug.debug_Enter("onResume!!");

        runningActivity = this;

        if(DxtWiFi.sdCard.isCardConnected() && wifiManager.isWifiEnabled()&& !exitApp.get())
        {
            DxtWiFi.sdCard.setAppConnect(true);
        }
    }

    /**
     * Built on runningActivity so that it appears over whichever screen is in front. Touching
     * outside does not dismiss it, and its only button shuts the app down.
     */
    protected void showWiFiDisconnectedDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(runningActivity)
                .setTitle(R.string.wifi_state)
                .setMessage(getString(R.string.wifi_disconnected)
                        + "\n"
                        + getString(R.string.alert_shutdown))
                .setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        exit();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the credentials dialog, prefilled from preferences, with the given title (login failed
     * or administrator needed). A non-empty username and password are saved and sent with
     * authenticate.
     */
    @SuppressLint("NewApi")
    private void login(final String title)
    {
        // A request that has been sent and not yet answered blocks a second dialog.
        if (logging)
            return;

        autoLogin = false;
        final View loginView = LayoutInflater.from(MainMenu.this).inflate(R.layout.dialog_login, null);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
        String username = pref.getString(PREF_USERNAME, "");
        final EditText usernameEdit = (EditText) loginView.findViewById(R.id.username_edit);
        usernameEdit.setText(username);
        String password = pref.getString(PREF_PASSWORD, "");
        final EditText passwordEdit = (EditText) loginView.findViewById(R.id.password_edit);
        passwordEdit.setText(password);

        final AlertDialog login = new AlertDialog.Builder(MainMenu.this)
                .setTitle(title)
                .setView(loginView)
                .setPositiveButton(R.string.login, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        waitingAdmin = false;
                    }
                }).create();

        // setIconAttribute needs API 11 (HONEYCOMB), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            login.setIconAttribute(android.R.attr.alertDialogIcon);
        // The positive button's click handler is replaced after the dialog is shown, because the
        // built-in handler would dismiss the dialog on any click. With this handler, empty fields
        // leave the dialog open.
        login.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = login.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If a request is already under way when the button is pressed, the click
                        // only closes the dialog.
                        if (logging) {
                            login.dismiss();
                            return;
                        }
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        if ((username.length() > 0) && (password.length() > 0)) {
                            // Credentials are saved before the device check, so they are kept for
                            // the next attempt even when no device is reachable. logging is set
                            // only when a request is actually sent.
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString(PREF_USERNAME, username);
                            edit.putString(PREF_PASSWORD, password);
                            edit.commit();
                            // Check storage card
                            if (!DxtWiFi.sdCard.isCardConnected()) {
                                showNoDeviceFoundDialog();
                            } else {
                                DxtWiFi.sdCard.authenticate(username, password);
                                logging = true;
                            }
                            login.dismiss();
                        }
                    }
                });
            }
        });
        login.show();
    }
    /**
     * Turns a login code into loginStatus: 0 is administrator, 1 is guest, anything else is not
     * logged in. It then either starts the device session or, while waitingAdmin, only records the
     * account. It is called with 0 directly by onCreate, scanWSD and DEVICE_FOUND, and with the
     * device's code through LOGIN_RESULT.
     */
    private void loginResult(int loginResult) {
        DXTdebug.debug_brian(loginResult);
        logging = false;

        // A result of 0 means administrator, 1 means guest
        if ((waitingAdmin) && (loginResult == 1)) {
            // Administrator access was asked for but guest was granted, so the admin prompt is
            // shown again and loginStatus is left as it was.
            login(getString(R.string.login_admin));
            return;
        }

        switch (loginResult) {
            case 0:
                loginStatus = LOGGED_AS_ADMINISTRATOR;
                break;
            case 1:
                loginStatus = LOGGED_AS_GUEST;
                break;
            default:
                loginStatus = NOT_LOGIN;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
        // localPath falls back to DEFAULT_LOCAL_PATH when unset. It names a folder under external
        // storage that is created before the session starts.
        String localPath = settings.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("loginStatus", loginStatus);
        edit.commit();

        // The normal path starts the device session; the else branch, used while waiting for
        // administrator access, only records the account.
        if (waitingAdmin == false) {
            String dcimPath = Environment.getExternalStorageDirectory().toString();
            File dcim = new File(dcimPath, localPath);
            dcim.mkdirs();
            if (loginStatus != NOT_LOGIN) {
                String username = settings.getString(PREF_USERNAME, "");
                String password = settings.getString(PREF_PASSWORD, "");
                // On API 25 and later, if the phone's active network is mobile while Wi-Fi is on,
                // enableWifiNetWork is called before start, as the connectivity receiver does.
                if ((android.os.Build.VERSION.SDK_INT >= 25)) {
                    ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
                    if ((networkInfo != null) && (wifiManager.isWifiEnabled())) {

                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            DxtWiFi.sdCard.enableWifiNetWork();
                        }
                    }
                }
                // Starts the session with the stored credentials. On the automatic path these are
                // empty strings if nothing was ever saved.
                DxtWiFi.sdCard.start(username, password, localPath);
            }
            else {
                // login fail!
                login(getString(R.string.login_fail));
            }
        }
        else {
            if (loginStatus == NOT_LOGIN)
                login(getString(R.string.login_fail));
            else {
                String username = settings.getString(PREF_USERNAME, "");
                String password = settings.getString(PREF_PASSWORD, "");
                DxtWiFi.sdCard.setUserAccount(username,password);

                // The success dialog appears only for logins the user typed.
                if(autoLogin == false)
                {
                    showLoggedDialog();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_about:
                new AboutDialog(MainMenu.this).show();
                return true;
            case R.id.action_edit_local_path:
                FoldersDialog foldersDialog = new FoldersDialog(MainMenu.this, getString(R.string.action_edit_local_path));
                foldersDialog.show();
                return true;
            // Logout forgets the saved credentials and closes the device. The dialog it shows is
            // remembered, so the Back key then exits at once.
            case R.id.action_logout:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
                SharedPreferences.Editor edit = settings.edit();
                edit.remove(PREF_USERNAME);
                edit.remove(PREF_PASSWORD);
                edit.commit();
                loginStatus = NOT_LOGIN;
                DxtWiFi.sdCard.closeDevice();
                showLoggedOutDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLoggedOutDialog() {
        loggedOutDialog = new AlertDialog.Builder(MainMenu.this)
                .setTitle(R.string.action_logout)
                .setMessage(getString(R.string.logged_out) + "\n" + getString(R.string.alert_shutdown))
                .setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).create();
        loggedOutDialog.setCanceledOnTouchOutside(true);
        loggedOutDialog.show();
    }

    /**
     * Back never leaves the activity by itself: it exits right away after a logout, and otherwise
     * asks for confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loggedOutDialog != null) {
                exit();
            }
            else {
                promptExiting();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static shutdown used by the shutdown buttons and the delayed exit threads. It stops the HTTP
     * service, deletes temp files, finishes each other screen that holds a static reference, then
     * finishes this one and ends the process with System.exit(0), so no code after a call to it
     * runs.
     */
    public static void exit()
    {
        if(HTTPService.serviceRunning == true) {
            try {
                HTTPService.instance.stopSelf();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The file list is only logged, before and after deletion, for tracing.
        String[] fileList = mainMenu.fileList();
        int length = fileList.length;
        for(int i=0;i<length;i++) {
            DXTdebug.debug_trace("DXT: before delete:" + fileList[i]);
        }

        try{
            String fileRootPath = mainMenu.getApplicationContext().getFilesDir()+"/temp/";
            File tempDir = new File(fileRootPath);
            // Files are deleted first because File.delete removes a directory only when it is
            // empty. If temp/ is missing, listFiles gives null and the catch below absorbs the
            // failure.
            File files[] = tempDir.listFiles();
            for(File file : files)
            {
                file.delete();
            }
            tempDir.delete();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        String[] fileListAfter = mainMenu.fileList();
        int lengthAfter = fileListAfter.length;
        for(int i=0;i<lengthAfter;i++) {
            DXTdebug.debug_trace("DXT: after delete:" + fileListAfter[i]);
        }

        // Each screen is finished only if its static reference is set and it is not already
        // finishing.
        if(FolderMenu.workingActivity != null && !FolderMenu.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("FolderMenu finish");
            FolderMenu.workingActivity.finish();
        }

        if(SDBrowser.workingActivity != null  && !SDBrowser.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("SDBrowser finish");
            SDBrowser.workingActivity.finish();
        }

        if(LocalStorageBrowser.workingActivity != null && !LocalStorageBrowser.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("LocalStorageBrowser finish");
            LocalStorageBrowser.workingActivity.finish();
        }

        if(LoadingDialog.workingDialog != null)
        {
            DXTdebug.debug_Enter("LoadingDialog finish");
            LoadingDialog.workingDialog.dismiss();
        }

        if(Downloader.downloader != null  && !Downloader.downloader.isFinishing())
        {
            DXTdebug.debug_Enter("Downloader finish");
            Downloader.downloader.finish();
        }

        if(Settings.settings != null  && !Settings.settings.isFinishing())
        {
            DXTdebug.debug_Enter("settings finish");
            Settings.settings.finish();
        }

        if(DV_MainMenu.workingActivity != null && !DV_MainMenu.workingActivity.isFinishing())
        {
            DXTdebug.debug_Enter("DV_MainMenu finish");
            DV_MainMenu.workingActivity.finish();
        }

        mainMenu.finish();
        System.exit(0);
    }

    // Click listener
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        // Live view needs a reachable device; file view opens without one. Buttons map by position
        // to their targets: index 0, liveViewButton, opens DV_MainMenu, and index 1,
        // fileViewButton, opens FolderMenu.
        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.liveViewButton&&!DxtWiFi.sdCard.isCardConnected())
                showNoDeviceFoundDialog();
            else
            {
                int[] btnId = {R.id.liveViewButton, R.id.fileViewButton};
                Class[] activityName = {DV_MainMenu.class, FolderMenu.class};

                for (int i = 0; i < btnId.length; i++)
                {
                    if (btnId[i] == v.getId())
                    {
                        Intent intent = new Intent(MainMenu.this, activityName[i]);
                        if(i==0) {
                            // If a DV_MainMenu already exists and check_mjpegView returns false,
                            // no new live view is started.
                            if(DV_MainMenu.workingActivity != null && !DV_MainMenu.workingActivity.check_mjpegView())    {
                                DXTdebug.debug_Enter("DV_MainMenu check_mjpegView");
                                break;
                            }
                        }
                        else if(i == 1)
                        {
                            if(DxtWiFi.sdCard.isCardConnected())
                            {
                                // When connected, file view first asks the device for its card
                                // status.
                                DxtWiFi.sdCard.getCardStatus();
                            }
                        }

                        startActivity(intent);
                        break;
                    }
                }
            }
        }

    };

    /**
     * Information-only dialog; its button just closes it.
     */
    private void showNoDeviceFoundDialog()
    {
        String message = getString(R.string.no_shared_disc);
        new AlertDialog.Builder(MainMenu.this)
            .setTitle(R.string.shared_disc_connection_title)
            .setMessage(message)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                }
            }).create()
            .show();
    }
    /**
     * Reached only when loginStatus is not NOT_LOGIN, so the role shown is administrator or
     * otherwise guest.
     */
    private void showLoggedDialog()
    {
        String message = "";

        message = getString(R.string.login_role);

        message += getString((loginStatus == LOGGED_AS_ADMINISTRATOR) ? R.string.role_admin : R.string.role_guest);

        new AlertDialog.Builder(MainMenu.this)
                .setTitle(R.string.login_success)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                }).create()
                .show();
    }
    /**
     * Asks before quitting. With a live session, the device is told the app is leaving before the
     * process ends; otherwise exit runs at once.
     */
    private void promptExiting() {
        new AlertDialog.Builder(MainMenu.this)
                .setTitle(R.string.exiting_title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.prompt_exiting)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                       if(DxtWiFi.sdCard.isCardConnected() && wifiManager.isWifiEnabled())
                       {
                           String ssid2 = null;
                           final WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
                           if(wifiInfo != null)
                           {
                               ssid2 = wifiInfo.getSSID();
                               if (ssid2.substring(0, 1).equals("\"") && ssid2.substring(ssid2.length() - 1).equals("\"")) {
                                   ssid2 = ssid2.substring(1, ssid2.length() - 1);
                               }
                               // If the phone is now on a different network than the one
                               // linkSetting recorded, the app exits at once, without telling the
                               // device.
                               if(!ssid.equals(ssid2))
                               {
                                   DXTdebug.debug_brian("ssid:"+ssid);
                                   DXTdebug.debug_brian("ssid2:"+ssid2);
                                   exit();
                               }
                           }
                           // DeviceParameterHandler exits and clears deviceParameterHandler when
                           // the device answers with message 1. The thread below exits after 2 s
                           // only if that field is still set, so whichever comes first ends the
                           // app.
                           deviceParameterHandler = new DeviceParameterHandler();
                           DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
                           DxtWiFi.sdCard.setAppConnect(false);
                           exitApp.set(true);

                           new Thread() {
                               @Override
                               public void run()
                               {
                                   try
                                   {
                                       Thread.sleep(2000);
                                   }
                                   catch (InterruptedException e)
                                   {
                                       e.printStackTrace();
                                   }
                                   if(mainMenu.deviceParameterHandler != null)
                                   {
                                       exit();
                                   }
                               }
                           }.start();
                       }
                        else
                         exit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .create()
                .show();
    }
    /**
     * builder.show() creates and shows the dialog, and only then do its message and button views
     * exist. They are restyled afterwards, and show is called again on the same dialog.
     */
    private void showAboutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);

        TextView textView = new TextView(this);
        textView.setText(R.string.action_about);
        textView.setTextSize(22);
        textView.setGravity(Gravity.CENTER);
        builder.setCustomTitle(textView);
        builder.setMessage(R.string.app_name);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
            }
        });

        AlertDialog aboutDlg =  builder.show();

        TextView msg = (TextView)aboutDlg.findViewById(android.R.id.message);
        Button button = (Button) aboutDlg.findViewById(android.R.id.button1);
        button.setTextSize(22);
        msg.setGravity(Gravity.CENTER);
        aboutDlg.show();
    }
    /**
     * Error dialogs end the app: the message adds the shutdown notice, and the only button calls
     * exit.
     */
    public void showDeviceErrorDialog(int errorId)
    {
        String message = getString(errorId) + '\n' + getString(R.string.alert_shutdown);

        new AlertDialog.Builder(MainMenu.this)
                .setTitle(R.string.device_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).create().show();
    }
    /**
     * Posted by fileEventHandler when the device reports new data.
     */
    public void showNewFileToast()
    {
        String hintStr = getResources().getString(R.string.newData_In);
        Toast.makeText(mainMenu, hintStr, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on its own thread after changeToApMode has turned the hotspot on. Each second it first
     * waits for the hotspot to report enabled and shows the progress text once, then looks for the
     * device's MAC in the ARP table. When the MAC appears it hands over to scanWSD.
     */
    public void waitWSDConnectToMyAP()
    {
        new Thread("MonitorWSD")
        {
            @Override
            public void run()
            {
                // Becomes true once the hotspot is up and the progress text has been posted, so
                // the ARP check starts on the next second.
                boolean apIsEated = false;
                int timePassed = 0;
                while(true)
                {

                    try
                    {
                        Thread.sleep(1000);
                        timePassed++;
                    }
                    catch (Exception e)
                    {
                    }
                    if(apIsEated == false){
                        if (mainMenu.isWifiApEnabled()) {
                            mainMenu.ScrollTextIndex = AUTO_CONNECT_LINKWIFI_SHAREDISK;
                            Message msgScrollText = scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
                            scrollTextHandler.sendMessage(msgScrollText);
                            apIsEated = true;
                        }
                    }
                    else{

                        // The device has appeared as an ARP neighbour of the hotspot, so scanWSD
                        // takes over to open the session.
                        if(getClientList()){
                            mainMenu.scanWSD();

                            break;
                        }
                        else{
                            // timePassed counts whole seconds since this thread started, including
                            // the wait for the hotspot; the failure message is sent on the pass
                            // where it equals 31.
                            if(timePassed == 31){
                                Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                                wifiConnectHandler.sendMessage(msgScrollText);

                                break;
                            }
                        }
                    }
                }
            }
        }.start();
    }
    public static void setCloseMonitorWSDConnectStatus(boolean value)
    {
        mainMenu.closeMonitorWSDConnectStatus = value;
    }
    /**
     * Returns true if any ARP table line lists BSSID as its hardware address.
     */
    public boolean getClientList()
    {
        boolean find_sta = false;
        String clientMacAddress;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null)
            {

                String[] splitted = line.split(" +");

                if (splitted != null && splitted.length >= 4)
                {
                    clientMacAddress = splitted[3];
                    // Case is ignored, so an upper-case MAC from the device matches a lower-case
                    // ARP entry. Any read error, including one from a null BSSID, ends the search
                    // with whatever was found so far.
                    if (this.BSSID.equalsIgnoreCase(clientMacAddress))
                    {
                        find_sta = true;
                    }
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return find_sta;
    }

   public void setScanHandler(Handler handler)
   {
       scanHandler = handler;
   }
   /**
    * Unregisters the current scanWiFiReceiver, ignoring the error if it was not registered, and
    * registers it again with scanWiFiFilter. Both fields must already be set, as
    * scanWiFibySettingSSID sets them.
    */
   public void registerScanReceiver()
   {
       DXTdebug.debug_autoConnect("Running");
       synchronized (wifiScanRegister) {
           try {
               if(scanWiFiReceiver != null)
               {
                   unregisterReceiver(scanWiFiReceiver);
               }

           }catch (Exception e)
           {

           }
           registerReceiver(scanWiFiReceiver, scanWiFiFilter);
           DXTdebug.debug_autoConnect("WifiScan receive Start");
       }
   }
   private void unRegisterScanRecevie()
   {
        DXTdebug.debug_autoConnect("Running");
        synchronized (wifiScanRegister)
       {
           try {
               unregisterReceiver(scanWiFiReceiver);
           }catch (Exception e)
           {

           }

       }
   }
   /**
    * Starts one Wi-Fi scan for the settings screen. The receiver takes the first results
    * broadcast, stores it, raises scanDone and unregisters itself.
    */
   public  static void scanWiFibySettingSSID()
    {
        mainMenu.scanWiFiFilter = new IntentFilter();

        mainMenu.scanWiFiFilter.addAction("android.net.wifi.SCAN_RESULTS");

        mainMenu.scanWiFiReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                // Results are stored before scanDone is set. Unregistering right away means only
                // the first broadcast after startScan is taken.
                mainMenu.scanResultsBySetting = (ArrayList<ScanResult>) mainMenu.wifiManager.getScanResults();
                scanDone = true;
                mainMenu.unRegisterScanRecevie();
            }
        };
        mainMenu.registerScanReceiver();
        DXTdebug.debug_autoConnect("Scan Start");
        mainMenu.wifiManager.startScan();

    }

    /**
     * Searches for one of the candidate networks in staSSIDs. A receiver keeps scanResults
     * current, and a thread requests a scan each second and posts WIFICONNECT_CONNECT_TO_AP_ROUTER
     * as soon as any candidate is seen, or WIFICONNECT_FAIL after 30 scans.
     */
    public void scanLocalWiFi(boolean isApMode)
    {
        try {
            if(scanForSwapModeReceiver != null)
            {
                unregisterReceiver(scanForSwapModeReceiver);
            }

        }catch (Exception e)
        {

        }

        // Any earlier swap-mode receiver was removed above, so each call leaves one registered.
        scanWiFiForSwapModeFilter = new IntentFilter();

        scanWiFiForSwapModeFilter.addAction("android.net.wifi.SCAN_RESULTS");

        scanForSwapModeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                scanResults = wifiManager.getScanResults();
                scanSize = scanResults.size();
            }
        };
        // Marks the receiver for wifiConnectHandlers, which unregisters it when
        // CONNECT_TO_AP_ROUTER arrives.
        wifiScanForSwapModeIsRegistered = true;
        registerReceiver(scanForSwapModeReceiver,scanWiFiForSwapModeFilter);

        // isApMode false tags the hand-off as connecting to another router, and true as changing
        // to AP mode. autoConnectToWSD passes true when the device is not in AP mode.
        connectInfo = (!isApMode) ? "WSD CONNECT TO OTHER ROUTER" : "WSD CHANGE TO AP MODE";

        new Thread("scanWiFi")
        {
            @Override
            public void run()
            {
                boolean apTextIsEated = false;
                int scanResultTimeOut = 0;
                while(true)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                    }

                    // Nothing happens while station Wi-Fi is off, and those seconds do not count
                    // toward the 30-scan limit.
                    if(wifiManager.isWifiEnabled())
                    {
                        if(apTextIsEated == false){
                            ScrollTextIndex = AUTO_CONNECT_SCAN_WIFI;
                            Message msgScrollText = scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
                            scrollTextHandler.sendMessage(msgScrollText);
                            apTextIsEated = true;
                        }
                        // A new scan is requested every second. Results arrive later through the
                        // receiver, which resets scanSize.
                        wifiManager.startScan();

                        scanResultTimeOut++;
                        try
                        {
                            // scanSize walks the list from the end. With three results and a
                            // candidate at position 1, scanSize goes from 3 to 2, position 2
                            // misses, position 1 matches, and the hand-off is sent. Between
                            // broadcasts the cursor keeps falling, and while it is below zero no
                            // search runs, as before the first broadcast when it starts at 0.
                            scanSize--;
                            boolean isBreak = false;

                            while(scanSize >= 0)
                            {
                                String recSSIDTemp = scanResults.get(scanSize).SSID;
                                for(int recSSIDindex = 0; recSSIDindex < staSSIDs.size(); recSSIDindex++)
                                {
                                    if(recSSIDTemp.equals(staSSIDs.get( recSSIDindex ).getName()) && !isBreak)
                                    {
                                        isBreak = true;
                                        break;
                                    }
                                }
                                if(!isBreak)
                                {
                                    scanSize--;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            if(isBreak)
                            {
                                Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_CONNECT_TO_AP_ROUTER ,connectInfo);
                                wifiConnectHandler.sendMessage(msgScrollText);
                                break;
                            }
                            // After 30 counted scans, about 30 s with Wi-Fi enabled, the flow
                            // reports failure.
                            if(scanResultTimeOut >= 30)//Final Scan Time Out.
                            {
                                Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                                wifiConnectHandler.sendMessage(msgScrollText);
                                break;
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }.start();

    }
    /**
     * Returns the phone's saved networks; linkSetting and wifiReConnect search them by SSID or
     * network id.
     */
    public static  List<WifiConfiguration> getWifiConfiguration()
    {
        WifiManager wifiManager = (WifiManager) mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConfiguredNetworks();
    }
    /**
     * Tries to join the head of staSSIDs. It checks that the network is in the latest scan, reuses
     * a saved network with matching security, or adds a new one with the head's key. It needs at
     * least one entry in staSSIDs and a non-null scanResults. It returns false when the last
     * candidate is not in the scan or the added network cannot be found afterwards; otherwise it
     * returns true once the join is requested.
     */
    private boolean wifiReConnect(boolean wsdIsAPMode)
    {
        DXTdebug.debug_autoConnect("wsdIsAPMode : " + wsdIsAPMode);
        boolean connectStatus = false;
        WifiManager wifiManager = (WifiManager) mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list =  wifiManager.getConfiguredNetworks();

        // With more than one candidate left, a miss here or a timeout in scanWSD drops the head
        // and moves on; with exactly one, the flow stops at a failure.
        boolean leftSSIDIstLast = (staSSIDs.size() != 1);
        currIsLoopScanMode = leftSSIDIstLast;
        int index = 0;
        boolean findInScan = false;
        String recSSIDTemp = getRecSSID(index);
        // Scan SSIDs may or may not carry quotes, so each form is compared. index records the
        // matching scan entry, whose capabilities decide the security type below.
        for(int i =0; i<scanResults.size(); i++){
            if(scanResults.get(i).SSID != null) {
                if (scanResults.get(i).SSID.indexOf("\"") >= 0) {
                    if(scanResults.get(i).SSID.equals("\"" + recSSIDTemp + "\""))
                    {
                        findInScan = true;
                        index = i;
                        break;
                    }
                } else {
                    if(scanResults.get(i).SSID.equals(recSSIDTemp))
                    {
                        findInScan = true;
                        index = i;
                        break;
                    }
                }
            }

        }

        if(!findInScan)
        {
            DXTdebug.debug_autoConnect("Not Found in Scan, SSID: "+ recSSIDTemp);
            if(leftSSIDIstLast)
            {
                staSSIDs.remove(0);
                // Each recursive call drops one head, so the recursion ends after at most
                // staSSIDs.size() calls.
                return wifiReConnect(wsdIsAPMode);
            }
            else
            {
                return false;
            }
        }
        else
        {
            DXTdebug.debug_autoConnect("Found in Scan, SSID: " + recSSIDTemp);
        }

        // A saved network is reused only if isSameConfig finds its security matches the scan's
        // capabilities. A saved network with the same name but different security is passed over,
        // and a new one is added.
        for(int i = 0 ; i < list.size(); i++)
        {
            if(list.get(i).SSID != null) {
                if(list.get(i).SSID.indexOf("\"") >= 0) {
                    if (list.get(i).SSID.equals("\"" + recSSIDTemp + "\"") && isSameConfig(list.get(i), scanResults.get(index).capabilities)) {
                        DXTdebug.debug_autoConnect("Found in Config, SSID:" + recSSIDTemp);
                        connectWifi(list.get(i));
                        connectStatus = true;
                        break;
                    }
                }
                else{
                    if (list.get(i).SSID.equals(recSSIDTemp) && isSameConfig(list.get(i),scanResults.get(index).capabilities)) {

                        DXTdebug.debug_autoConnect("Found in Config, SSID:" + recSSIDTemp);
                        connectWifi(list.get(i));
                        connectStatus = true;
                        break;
                    }
                }
            }
        }

        if(!connectStatus)
        {
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.allowedKeyManagement.clear();
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedGroupCiphers.clear();
            wifiConfiguration.allowedPairwiseCiphers.clear();
            wifiConfiguration.allowedProtocols.clear();

            // WPA is checked before WEP, so capabilities such as [WPA2-PSK-CCMP][ESS] take the PSK
            // branch. The key is wrapped in quotes, the form WifiConfiguration uses for a text
            // passphrase.
            if(scanResults.get(index).capabilities.indexOf("WPA") >= 0)
            {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.preSharedKey = "\"" + staSSIDs.get(0).getKey() + "\"";
            }
            else if(scanResults.get(index).capabilities.indexOf("WEP") >= 0)
            {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.wepKeys[0] = "\"" + staSSIDs.get(0).getKey() + "\"";
                wifiConfiguration.wepTxKeyIndex = 0;
            }
            else
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Only the unbraced line above belongs to the else; the cipher and protocol settings
            // from here on apply to every security type.
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(3);

            wifiConfiguration.SSID = "\"" + recSSIDTemp + "\"";

            // addNetwork returns the new network id, which is then looked up in the saved list to
            // get the stored configuration before joining.
            int netId = addWifiConfig(true, wifiConfiguration);

            List<WifiConfiguration> list1 = getWifiConfiguration();
            int i = 0;
            for (i = 0; i < list1.size(); i++)
            {
                if (list1.get(i).networkId == netId)
                    break;
            }
            // addNetwork failed (-1): there is no network to join
            if (i == list1.size())
                return false;
            connectWifi(list1.get(i));

        }

        // In the change-to-AP-mode path the caller starts the wait itself, so only the
        // other-router path starts it here.
        if(!wsdIsAPMode) {
            waitConnectToApRouterDone(recSSIDTemp);
        }

        return true;
    }
    /**
     * Starts a thread that checks the phone's Wi-Fi link every 20 ms. If the phone finishes
     * joining ssid, the thread re-registers the receivers, shows progress and looks for the device
     * with scanWSD. If the link drops after trying, it posts WIFICONNECT_FAIL. Meanwhile the
     * calling thread sets the LINK_SSID progress text.
     */
    private void waitConnectToApRouterDone(final String ssid)
    {
        DXTdebug.debug_autoConnect("Running : " + ssid);
        new Thread("waitConnectToApRouterDone")
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Set once the phone is seen joining ssid; a disconnect after that is a failure,
                // though the SSID then no longer reads as ssid.
                boolean joining = false;
                while(true)
                {
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    WifiInfo wifiInfo = mainMenu.getWifiInfo ();
                    String ssid2 = wifiInfo.getSSID ();
                    if(ssid2 != null)
                    {
                        if(ssid2.substring(0, 1).equals("\"") && ssid2.substring(ssid2.length() - 1).equals("\""))
                        {
                            ssid2 = ssid2.substring(1, ssid2.length() - 1);
                        }

                        // A supplicant state of COMPLETED with the target name means the join
                        // succeeded; the quotes were stripped above so that the names compare
                        // equal.
                        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && ssid2.equals(ssid)) {
                            DXTdebug.debug_autoConnect("Completed");
                            mainMenu.registerWiFiReceive();
                            mainMenu.ScrollTextIndex = AUTO_CONNECT_LINKWIFI_SHAREDISK;
                            Message msgScrollText = scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
                            scrollTextHandler.sendMessage(msgScrollText);
                            mainMenu.scanWSD();
                            break;
                        }
                        else if (wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED && (joining || ssid2.equals(ssid))) {
                            DXTdebug.debug_autoConnect("Disconnected, SSID is :" + ssid2 + ", connectSSID:" + ssid);
                            Message msgScrollText = wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                            wifiConnectHandler.sendMessage(msgScrollText);
                            break;
                        }
                        else {
                            // joining becomes true the first time the link reports ssid in any
                            // other state, so a later DISCONNECTED counts as failure even when the
                            // reported SSID has changed.
                            joining |= ssid2.equals(ssid);
                            DXTdebug.debug_autoConnect("SSID is :" + ssid2 + ", Status:" + wifiInfo.getSupplicantState());
                        }
                    }
                    else {
                        // No SSID reported: this is only logged, and the loop keeps checking.
                        if(wifiInfo.getSupplicantState() == SupplicantState.INACTIVE)
                        {
                            DXTdebug.debug_autoConnect("routerAP NULL");
                        }
                    }

                }
            }
        }.start();
        mainMenu.ScrollTextIndex = AUTO_CONNECT_LINK_SSID;
        mainMenu.autoConnecting_ScrollText(ssid);
    }

    /**
     * Throws if index is past the end, so callers need staSSIDs to be non-empty.
     */
    public String getRecSSID(int index)
    {
        return staSSIDs.get(index).getName();
    }
    /**
     * Reads the hidden getWifiApConfiguration through reflection and returns null if the method is
     * missing or the call fails.
     */
    private WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Turning the hotspot on first switches station Wi-Fi off. The hidden setWifiApEnabled is
     * called only after setWifiApConfiguration reports success, and any reflection failure returns
     * false.
     */
    private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled)
    {
        try {

            if(enabled == true) {
                wifiManager.setWifiEnabled(false);
            }
            Method methodSet = wifiManager.getClass().getMethod("setWifiApConfiguration",WifiConfiguration.class);
            boolean result =  (boolean) methodSet.invoke(wifiManager, config);
            if(result) {
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                return (boolean) method.invoke(wifiManager, config, enabled);
            }
            else
            {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the three receivers that onCreate and registerWiFiReceive add, each in its own try
     * so that one never-registered receiver does not stop the others; onDestroy calls it.
     */
    public static void unregisterReeceive()
    {
        try {
            if (mainMenu.wifiEventReceiver != null) {
                mainMenu.unregisterReceiver(mainMenu.wifiEventReceiver);
            }
        }
        catch (Exception e)
        {

        }
        try {
            if (mainMenu.shutdownReceiver != null) {
                mainMenu.unregisterReceiver(mainMenu.shutdownReceiver);
            }
        }
        catch (Exception e)
        {

        }
        try {
            if (mainMenu.networkReceiver != null) {
                mainMenu.unregisterReceiver(mainMenu.networkReceiver);
            }
        }
        catch (Exception e)
        {

        }

    }
    /**
     * Shown when changeToApMode cannot turn the hotspot on; its only button shuts the app down.
     */
    private void turnOnMyAPFail()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(MainMenu.this)
                .setTitle(R.string.autoConnect_TurnOnApModeFail_Title)
                .setMessage(getString(R.string.autoConnect_TurnOnApModeFail_Msg))
                .setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Turns the phone's hotspot on, with its SSID not hidden, so that the device can join it. On
     * success it records the device MAC, restarts the sdCard library and waits with
     * waitWSDConnectToMyAP for the device to appear.
     */
    public static void changeToApMode()
    {
        mainMenu.scrollTextHandler = new scrollTextHandlers();
        mainMenu.ScrollTextIndex = AUTO_CONNECT_TURN_ON_AP;
        mainMenu.autoConnecting_ScrollText("");

        mainMenu.wifiAPConfiguration = mainMenu.getWifiApConfiguration();
        mainMenu.wifiAPConfiguration.hiddenSSID = false;
        boolean result = mainMenu.setWifiApEnabled(mainMenu.wifiAPConfiguration, true);
        if(result)
        {
            mainMenu.wifiConnectHandler = new wifiConnectHandlers();
            // Captured before the session is closed and the library restarted;
            // waitWSDConnectToMyAP matches it against the ARP table.
            mainMenu.BSSID = DxtWiFi.sdCard.getMacAddress();

            DxtWiFi.sdCard.closeDevice();
            DxtWiFi.startSDCard(mainMenu.getApplicationContext(), DxtWiFi.LIB_MODE_WCVR_DUAL);
            mainMenu.waitWSDConnectToMyAP();
        }
        else
        {
            // setWifiApEnabled switched station Wi-Fi off before trying, so it is switched back on
            // before the failure is reported.
            mainMenu.wifiManager.setWifiEnabled(true);
            mainMenu.turnOnMyAPFail();
        }
    }
    /**
     * Moves the phone to station Wi-Fi and looks for a candidate network. It turns the hotspot off
     * if it is on, restarts the sdCard library, waits on a thread for Wi-Fi to come up, then calls
     * scanLocalWiFi.
     */
    public static void autoConnectToWSD()
    {
        mainMenu.scrollTextHandler = new scrollTextHandlers();
        mainMenu.BSSID = DxtWiFi.sdCard.getMacAddress();
        // Read before closeDevice. It is true when the device is not in AP mode, and it is passed
        // to scanLocalWiFi to choose the hand-off tag.
        final boolean  isChangeToApMode = !DxtWiFi.sdCard.isAPMode();

        if(isWifiApEnabled())
        {
            mainMenu.ScrollTextIndex = AUTO_CONNECT_TURN_ONWIFI;
            mainMenu.autoConnecting_ScrollText("");
            //turnOn Wifi
            mainMenu.wifiAPConfiguration = mainMenu.getWifiApConfiguration();
            mainMenu.setWifiApEnabled(mainMenu.wifiAPConfiguration, false);
        }
        else
        {
            mainMenu.ScrollTextIndex = AUTO_CONNECT_SCAN_WIFI;
            mainMenu.autoConnecting_ScrollText("");
        }

        DxtWiFi.sdCard.closeDevice();
        mainMenu.wifiConnectHandler = new wifiConnectHandlers();
        DxtWiFi.startSDCard(mainMenu.getApplicationContext(), DxtWiFi.LIB_MODE_WCVR_DUAL);

        new Thread()
        {
            @Override
            public void run()
            {
                // Checks every 100 ms; when Wi-Fi is off it asks to enable it and waits 4.9 s
                // more, so each retry takes about 5 s. It ends only when Wi-Fi reports enabled,
                // and interruptions are logged while the loop goes on.
                while(true)
                {
                    try
                    {
                        Thread.sleep(100);
                        if(mainMenu.wifiManager.isWifiEnabled())
                        {
                            break;
                        }
                        else
                        {
                            mainMenu.wifiManager.setWifiEnabled(true);
                            Thread.sleep(4900);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                mainMenu.scanLocalWiFi(isChangeToApMode);
            }
        }.start();
    }
    /**
     * Adds or updates the network and saves the list. addNetwork and updateNetwork return -1 on
     * failure, and callers get that value unchanged.
     */
    public static int addWifiConfig(boolean isAddNew,WifiConfiguration config)
    {
        int configId = -1;

        if(isAddNew)
            configId = mainMenu.wifiManager.addNetwork(config);
        else
            configId = mainMenu.wifiManager.updateNetwork(config);

        DXTdebug.debug_autoConnect("Add Config : ID is "+ configId);
        mainMenu.wifiManager.saveConfiguration();
        return configId;
    }

    /**
     * Removes the network by id and saves the list; both results are only logged.
     */
    public static void deleteWifiConfig(WifiConfiguration conf)
    {
        boolean result = mainMenu.wifiManager.removeNetwork(conf.networkId);
        DXTdebug.debug_autoConnect("res:" + result);
        result = mainMenu.wifiManager.saveConfiguration();
        DXTdebug.debug_autoConnect("save:" + result);
    }
    /**
     * Selects the message for autoConnecting_ScrollText. It is set just before that method is
     * called directly or through WIFICONNECT_SHOW_TEXT.
     */
    private  int ScrollTextIndex = 0;
    /**
     * Runs on the thread that created it. Background threads post WIFICONNECT_SHOW_TEXT here so
     * that the progress text is handled on the main thread.
     */
    static class scrollTextHandlers extends Handler
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == mainMenu.WIFICONNECT_SHOW_TEXT)
            {
                mainMenu.autoConnecting_ScrollText("");
            }
        }
    };
    /**
     * Picks the progress string for ScrollTextIndex. Only LINK_SSID appends str, the name of the
     * network being joined, and unknown indexes do nothing.
     */
    public void autoConnecting_ScrollText(String str)
    {
        switch (ScrollTextIndex)
        {
            case  AUTO_CONNECT_TURN_ON_AP:
            {
               String Msg = getString(R.string.autoConnect_TurnOnAp_Toast);
            }
            break;
            case AUTO_CONNECT_TURN_ONWIFI:
            {
                String Msg = getString(R.string.autoConnect_TurnOnWiFi_Toast);
            }
            break;
            case AUTO_CONNECT_SCAN_WIFI:
            {
                String Msg = getString(R.string.autoConnect_ScanWiFi_Toast);
            }
            break;
            case AUTO_CONNECT_LINK_SSID:
            {
                String Msg = getString(R.string.autoConnect_LinkSSID_Toast)+ str;
            }
            break;
            case AUTO_CONNECT_LINKWIFI_SHAREDISK:
            {
                String Msg = getString(R.string.autoConnect_LinkWSD_Toast);
            }
            break;
            default:
                break;
        }
    }
    /**
     * Reads the hotspot configuration again on each call, so the SSID matches the current
     * settings.
     */
    public static String getApModeSSID()
    {
        mainMenu.wifiAPConfiguration = mainMenu.getWifiApConfiguration();
        return mainMenu.wifiAPConfiguration.SSID;
    }
    /**
     * An unset hotspot key is returned as an empty string.
     */
    public static String getApModeKey()
    {
        mainMenu.wifiAPConfiguration = mainMenu.getWifiApConfiguration();
        return mainMenu.wifiAPConfiguration.preSharedKey != null ? mainMenu.wifiAPConfiguration.preSharedKey : "";
    }
    /**
     * Lets the user choose how to connect; the dialog is told whether station Wi-Fi is currently
     * on.
     */
    public void autoConnectForm()
    {
        AutoConnectWiFiDialog autoConnectFormSelect = new AutoConnectWiFiDialog(MainMenu.this, wifiManager.isWifiEnabled());
        autoConnectFormSelect.show();

    }

    public static WifiInfo getWifiInfo()
    {
        WifiManager wifiManager = (WifiManager) mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo ();
    }
    /**
     * Turns station Wi-Fi on from any state without blocking the caller. With the hotspot on, it
     * first disables the hotspot and waits in 200 ms steps for it to report off, then retries
     * enabling Wi-Fi every 5 s (10 plus 4990 ms). Otherwise it retries every 5 s (200 plus 4800
     * ms).
     */
    public  static void enableLocalWiFi()
    {
        if(mainMenu.isWifiApEnabled()) {
            mainMenu.wifiAPConfiguration = mainMenu.getWifiApConfiguration();

            mainMenu.setWifiApEnabled(mainMenu.wifiAPConfiguration, false);
            new Thread()
            {
                @Override
                public void run()
                {
                    while(true)
                    {
                        try
                        {
                            Thread.sleep(200);
                            if(mainMenu.isWifiApEnabled() == false)
                            {
                                break;
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    while(true)
                    {

                        try
                        {
                            Thread.sleep(10);
                            if(mainMenu.wifiManager.isWifiEnabled())
                            {
                                break;
                            }
                            else
                            {
                                mainMenu.wifiManager.setWifiEnabled(true);
                                Thread.sleep(4990);
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    DXTdebug.debug_autoConnect("mainMenu.wifiManager.isWifiEnabled(): " + mainMenu.wifiManager.isWifiEnabled());
                }
            }.start();
        }
        else
            {
            new Thread()
            {
                @Override
                public void run()
                {
                    while(true)
                    {

                        try
                        {
                            Thread.sleep(200);
                            if(mainMenu.wifiManager.isWifiEnabled())
                            {
                                break;
                            }
                            else
                            {
                                mainMenu.wifiManager.setWifiEnabled(true);
                                Thread.sleep(4800);
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    public static void disableLocalWiFi()
    {
        if( mainMenu.wifiManager.isWifiEnabled())
        {
            mainMenu.wifiManager.setWifiEnabled(false);
        }
    }
    public static boolean isLocalWiFiEnabled() {
        return mainMenu.wifiManager.isWifiEnabled();
    }

    /**
     * enableNetwork with true leaves this as the only enabled network so that the phone tries it,
     * and reconnect starts the attempt; the result is only logged.
     */
    public static void connectWifi(WifiConfiguration config)
    {
        DXTdebug.debug_autoConnect("config.networkId : "+config.networkId);
        WifiManager wifiManager = (WifiManager) mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifiManager.enableNetwork(config.networkId, true);
        wifiManager.reconnect();
        DXTdebug.debug_autoConnect("enable Network Sts : " + enabled);
    }


    /**
     * Tells the user that no device was found, installs a new wifiConnectHandler (WIFICONNECT_DONE
     * may have cleared the old one) and restarts scanWSD.
     */
    public void reScanWSD()
    {
        showNoDeviceFoundDialog();
        wifiConnectHandler = new wifiConnectHandlers();
        scanWSD();
    }
    /**
     * POLLING_MODE creates a fresh devEventHandler, registers it and turns device polling on. Any
     * other text removes the current handler and turns polling off.
     */
    static class PollingModeHandlers extends Handler
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == WIFICONNECT_POLLING_MODE)
            {
                if(msg.obj.equals("POLLING_MODE")) {
                    DXTdebug.debug_autoConnect("is AP Mode Turn On Polling");
                    devHandler = new devEventHandler();
                    DxtWiFi.sdCard.addDevHandler(devHandler);
                    DxtWiFi.sdCard.enablePollingWSD(true);
                }
                else{
                    DxtWiFi.sdCard.removeDevHandler(devHandler);
                    devHandler = null;
                    DxtWiFi.sdCard.enablePollingWSD(false);
                }
            }
        }
    };
    /**
     * Main-thread side of the auto-connect flow. Background threads post progress or outcomes
     * here, and this handler decides whether to join a router, wait, retry or give up.
     */
    static class wifiConnectHandlers extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case WIFICONNECT_TOAST_IP:
                    mainMenu.toastIPAddress();
                    break;
                case WIFICONNECT_CONNECT_TO_AP_ROUTER:
                {

                    // The swap-mode scan receiver is no longer needed once a candidate has been
                    // seen, so it is removed, and the flag keeps this from being repeated.
                    if(mainMenu.wifiScanForSwapModeIsRegistered)
                    {
                        try {
                            mainMenu.unregisterReceiver(mainMenu.scanForSwapModeReceiver);

                        }catch (Exception e)
                        {

                        }
                        mainMenu.wifiScanForSwapModeIsRegistered = false;
                    }
                    final WifiInfo wifiInfo = mainMenu.wifiManager.getConnectionInfo ();
                    String connectSSIDTemp = wifiInfo.getSSID();
                    DXTdebug.debug_autoConnect("connectSSIDTemp:" + connectSSIDTemp);
                    if(connectSSIDTemp.substring(0, 1).equals("\"") && connectSSIDTemp.substring(connectSSIDTemp.length() - 1).equals("\""))
                    {
                        connectSSIDTemp = connectSSIDTemp.substring(1, connectSSIDTemp.length() - 1);
                    }
                    DXTdebug.debug_autoConnect("connectSSID:" + connectSSIDTemp);

                    DXTdebug.debug_autoConnect("mainMenu.getRecSSID(0):" + mainMenu.getRecSSID(0));
                    // For the change-to-AP-mode tag, if the phone is already on the head
                    // candidate, it only waits. Otherwise it joins the head first and, if that
                    // fails, searches for the device again.
                    if(msg.obj.equals("WSD CHANGE TO AP MODE"))
                    {
                        if(connectSSIDTemp.equals(mainMenu.getRecSSID(0)))
                        {
                            //Connected to the other network already.
                            DXTdebug.debug_autoConnect("==1==");
                            mainMenu.waitConnectToApRouterDone(mainMenu.getRecSSID(0));
                        }
                        else {
                            DXTdebug.debug_autoConnect("==2==");
                            if(mainMenu.wifiReConnect(true))
                            {
                                mainMenu.waitConnectToApRouterDone(mainMenu.getRecSSID(0));
                            }
                            else
                            {// Wi-Fi connect failed, scan again
                                mainMenu.reScanWSD();
                            }
                        }
                    }
                    else if(msg.obj.equals("WSD CONNECT TO OTHER ROUTER"))
                    {
                        // For the other-router tag, the wait for the router starts inside
                        // wifiReConnect, and its false result is not acted on here.
                        mainMenu.wifiReConnect(false);
                    }
                }
                    break;
                case WIFICONNECT_SHOW_TEXT:
                    break;
                case WIFICONNECT_DONE: {
                    // Clearing the field stops scanWSD from posting to it; reScanWSD creates a new
                    // one when needed.
                    mainMenu.wifiConnectHandler = null;
                }
                break;
                case WIFICONNECT_FAIL:// WSD can't connect to AP
                case WIFICONNECT_APROUTER_NOTFOUND:
                {
                    // Failure ends loop-scan mode, so the next scanWSD polls until the device
                    // answers.
                    mainMenu.currIsLoopScanMode = false;
                    mainMenu.reScanWSD();

                }
                break;
                default:
                    break;

            }
        }
    }

    /**
     * Message 0 means the polled device was lost. Polling stops, this handler is dropped, and the
     * disconnect dialog is shown if the session still counts as connected.
     */
    static class devEventHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                DXTdebug.debug_autoConnect("DEVICE Disconnect!!!");


                DxtWiFi.sdCard.enablePollingWSD(false);
                DxtWiFi.sdCard.removeDevHandler(devHandler);
                devHandler = null;
                if (DxtWiFi.sdCard.isCardConnected())
                {
                    mainMenu.showWiFiDisconnectedDialog();
                }
            }
        }
    }
    /**
     * Sets receiveNewData on sdCard when new device data is reported, then tells the user.
     */
    static class fileEventHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == DxtWiFi.FILE_MSG_DATA_UPDATED)
            {
                DxtWiFi.sdCard.receiveNewData = true;
                mainMenu.showNewFileToast();
            }
        }
    }

    /**
     * Receives sdCard results on the main thread: error codes open shutdown dialogs, and
     * LOGIN_RESULT passes the code in arg1 to loginResult.
     */
    static class LoginResultHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DxtWiFi.DEVICE_ERROR:
                    mainMenu.showDeviceErrorDialog(R.string.device_error);
                    break;
                case DxtWiFi.UNFORMATTED_ERROR:
                    mainMenu.showDeviceErrorDialog(R.string.device_error_unformatted);
                    break;
                case DxtWiFi.LOGIN_RESULT:
                    DXTdebug.debug_trace("DXT: login result:" + msg.arg1);
                    mainMenu.loginResult(msg.arg1);
                    break;
                case DxtWiFi.DEVICE_FOUND:

                    // DEVICE_FOUND compares the sector count directly with 65536, while onCreate
                    // divides getCapacity by 512 first; both show no_card at or below that value.
                    long capa =DxtWiFi.sdCard.getDeviceSectors();
                    DXTdebug.debug_brian("capa " + capa);
                    if(capa <= 2 * 32768)
                    {
                        mainMenu.showDeviceErrorDialog(R.string.no_card);
                    }
                    else
                    {
                        String str = mainMenu.getString(R.string.device_found);
                        str += DxtWiFi.sdCard.getIP();
                        Toast.makeText(mainMenu, str, Toast.LENGTH_LONG).show();
                        busyHandler.sendEmptyMessage(0);
                        DXTdebug.debug_trace("DEVICE_FOUND");
                        // A found device is logged in as administrator with code 0, just as
                        // onCreate does.
                        mainMenu.loginResult(0);
                    }
                    break;
            }
        }

    }

    /**
     * Message 1 ends the app. Clearing deviceParameterHandler first keeps the 2 s fallback thread
     * in promptExiting from also calling exit.
     */
    static class DeviceParameterHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    mainMenu.deviceParameterHandler = null;
                    exit();
                }
                break;
            }
        }
    }

    /**
     * Message 1 carries the logo Bitmap in obj and opens the logo screen.
     */
    static class LogoDisplayHandler extends Handler
    {

        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                Bitmap bmp = (Bitmap) msg.obj;
                mainMenu.displayLogoForm(bmp);
            }
        }
    };

    /**
     * Name and key pair for one candidate network; wifiReConnect uses the key only when it has to
     * add the network as new.
     */
    private class SSID
    {
        String name;
        String key;
        public SSID(String Name , String Key)
        {
            this.name = Name;
            this.key = Key;
        }
        public String getName()
        {
            return this.name;
        }
        public String getKey()
        {
            return this.key;
        }
    }

    /**
     * Replaces the static autoConnectHandler. AUTO_CONNECT_TURN_ON_AP starts the device search,
     * and AUTO_CONNECT_TURN_ONWIFI shows a Wi-Fi failure toast.
     */
    public static void turnOnAutoConnectHandler()
    {
        autoConnectHandler = new Handler()
        {
            @Override
            public void  handleMessage(Message msg)
            {

                switch(msg.what)
                {
                    case AUTO_CONNECT_TURN_ON_AP:
                        mainMenu.scanWSD();
                        break;
                    case AUTO_CONNECT_TURN_ONWIFI:
                        String toastStr = mainMenu.getString(R.string.wifiConnectFail);
                        Toast.makeText(mainMenu, toastStr, Toast.LENGTH_LONG).show();

                        break;
                }

            }
        };
    }
    /**
     * Checks whether a saved configuration's security matches the scan capabilities string. A '*'
     * value counts as a key being present. "[WPA2-PSK-CCMP][ESS]" is tested as WPA, "[WEP][ESS]"
     * as WEP, and "[ESS]" as open.
     */
    public static boolean isSameConfig(WifiConfiguration config , String capabilities )
    {
        boolean retValue = false;

        if(capabilities.indexOf("WPA") >= 0) {
            // WPA needs PSK key management without NONE, and a stored key that is either '*' or at
            // least MIN_SSIS_KEY_LENGTH long.
            retValue = (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) &&
                    !(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) &&
                    (config.preSharedKey != null) &&
                    (config.preSharedKey.equals("*") || config.preSharedKey.length() >= MIN_SSIS_KEY_LENGTH);

        }
        else if(capabilities.indexOf("WEP") >= 0) {
            // WEP needs NONE key management without PSK, and a first WEP key equal to '*'.
            retValue = !(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) &&
                    (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) &&
                    (config.wepKeys[0] != null) &&
                    (config.wepKeys[0].equals("*"));
        }
        else// OPEN
        {
            // Open needs NONE without PSK, and both key fields present but neither equal to '*'; a
            // null wepKeys[0] or a null preSharedKey rejects the configuration.
            retValue = !(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) &&
                    (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) &&
                    (config.wepKeys[0] != null) &&
                    (config.preSharedKey != null) &&
                    !(config.wepKeys[0].equals("*")) &&
                    !(config.preSharedKey.equals("*"));
        }
        return retValue;
    }
    public void clrSSID()
    {
        this.staSSIDs.clear();
    }
    /**
     * Appends at the tail, so the first entry added is the first one tried.
     */
    public void setSSID(String Name , String Key)
    {
        SSID tempSSID = new SSID(Name,Key);
        this.staSSIDs.add(tempSSID);
    }
    /**
     * Finishes the activity when another app's screen is on top; that check also schedules the
     * process exit.
     */
    protected void onStop() {
        super.onStop();
        DXTdebug.debug_Enter("onStop!!");
        if (isApplicationBroughtToBackground()) {
            DXTdebug.debug_Enter("Background!!");
            this.finish();
        }
    }
    protected void onPause() {
        super.onPause();
        DXTdebug.debug_Enter("onPause!!");
    }

    /**
     * Removes the receivers. If the app did not already announce its exit and the session is open,
     * it tells the device the app is disconnecting, then blocks for up to one second on
     * exitAppLock before the activity is gone.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReeceive();
        if(!exitApp.get()) {
            DXTdebug.debug_Enter("onDestroy!!,  DxtWiFi.sdCard.isCardConnected(): " + DxtWiFi.sdCard.isCardConnected());

            if (DxtWiFi.sdCard.isCardConnected()) {

                deviceParameterHandler = new DeviceParameterHandler();
                DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
                DxtWiFi.sdCard.setAppConnect(false);
                lock.lock();
                try {
                    DXTdebug.debug_Enter("exit Lock Start");
                    exitAppLock.await(1, TimeUnit.SECONDS);
                    DXTdebug.debug_Enter("exit Lock End");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lock.unlock();
            }
        }

        DXTdebug.debug_Enter("App Exit");
    }

    /**
     * getRunningTasks(1) gives the task on top. If its top activity belongs to another package,
     * the device is told the app is leaving, exitApp is set, and exit runs on a new thread after
     * 500 ms. An empty task list counts as not in the background.
     */
    public static boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) mainMenu.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(mainMenu.getPackageName())) {
                DxtWiFi.sdCard.setAppConnect(false);
                mainMenu.exitApp.set(true);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DXTdebug.debug_Enter("exit");
                        exit();
                    }
                }.start();
                return true;
            } else {
                return false;
            }
        }


        return false;
    }

    /**
     * Called by ShutDownReceiver when the screen turns off. It disconnects from the device, marks
     * the app as exiting, and ends the process 500 ms later on a separate thread.
     */
    @Override
    public void onScreenOffEventListener(int stsCode) {
        DxtWiFi.sdCard.setAppConnect(false);
        mainMenu.exitApp.set(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DXTdebug.debug_Enter("exit");
                exit();
            }
        }.start();
    }

    /**
     * Removes the logo handler so that the logo opens only once, and stores the bitmap in the
     * static logo for LogoDisplayDialog to read.
     */
    public void displayLogoForm(Bitmap logo)
    {
        DxtWiFi.sdCard.removeLogoDisplayHandler();
        mainMenu.logo = logo;
        startActivity(new Intent(MainMenu.this,LogoDisplayDialog.class));
    }

    /**
     * Writes the static flag that onCreate checks before installing the logo handler again.
     */
    public static void setLogoDisplaySts(boolean b)
    {
      mainMenu.logoDisplayDone = b;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
}
