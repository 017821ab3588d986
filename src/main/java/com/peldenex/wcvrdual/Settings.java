/*
 * Activity that lists the recorder's settings from the parameter info held by DxtWiFi.sdCard and
 * sends changes back to it. elemIdInf2ViewInf turns that info into rows in a fixed order. It
 * leaves out the parking and G-sensor rows when the device marks them with 0xFF, so list positions
 * pass through toItem before use. Switch and spinner changes send a command, show progress and set
 * settingInProgress; when the device handler gets message 1, the rows are rebuilt and the flag is
 * cleared. Tapping the time row requests the device time, and message 0 then opens
 * SettingTimeDialog. A static reference to the newest instance lets the static handler reach the
 * activity.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;

public class Settings extends Activity implements WiFiSDConfiguration,
        SettingListViewAdapter.SwitchClickListener, SettingListViewAdapter.SpinnerSelectListener {
    /**
     * Row indexes before any rows are hidden. They match the order of the ID and title arrays in
     * elemIdInf2ViewInf and the values toItem returns.
     */
    private static final int ITEM_RESOLUTION = 0;
    private static final int ITEM_DISPLAY_TIME_IN_VIDEO = 1;
    private static final int ITEM_MOTION_DET = 2;
    private static final int ITEM_CYCLE_REC = 3;
    private static final int ITEM_AUDIO_REC = 4;
    private static final int ITEM_AUTO_TURN_OFF_PWR = 5;
    private static final int ITEM_FREQ = 6;
    private static final int ITEM_EV_VALUE = 7;
    private static final int ITEM_PARKING = 8;
    private static final int ITEM_GSENSOR = 9;
    private static final int ITEM_TIME = 10;
    private static final int ITEM_FORMAT = 11;
    private static final int ITEM_WiFi_SETUP = 12;
    private static final int ITEM_ABOUT = 13;

    private Handler deviceParameterHandler;
    /**
     * settingInProgress is true while a switch or spinner change waits for the device's update;
     * list clicks and the back key are ignored meanwhile. isGetWcvrTime is set only while a time
     * read is pending, so what 0 opens the time dialog once. isHideParking and isHideGSensor are
     * set on each list build, when that row is left out because its low value is 0xFF.
     */
    private boolean settingInProgress = false;
    private boolean isGetWcvrTime = false;
    private boolean isHideParking = false;
    private boolean isHideGSensor = false;
    /**
     * Set in onCreate to the newest instance; the static handler and toastTimeout act through it.
     */
    public static Settings settings;
    /**
     * Rows shown by the list; updateView refills this same list and then notifies the adapter
     * built from it.
     */
    ArrayList<ElemViewInfo> elemViewInfo;
    private View tempView;
    ProgressBar progressBar;
    SettingTimeDialog settingTimeDialog;
    /**
     * Low value of ID_MAX_RESOLUTION, or 2 when the device does not report it. It becomes the high
     * value of both the resolution and cycle rows, and a value of 0 changes how spinner choices
     * map to device values.
     */
    private int maxResolution;
    private SettingListViewAdapter adapter;

    /**
     * Static, so it holds no reference to an outer instance. It reaches the activity only through
     * settings, which must be set before messages arrive.
     */
    static class DeviceParameterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 数据更新时触发
                    if (settings.isGetWcvrTime) {
                        settings.isGetWcvrTime = false;
                        @SuppressWarnings("unchecked")
                        ArrayList<ElemIdInfo> timeIdInf = (ArrayList<ElemIdInfo>) msg.obj;
                        DXTdebug.debug_JpegSize("timeIdInf.size():"
                                + timeIdInf.size());
                        for (ElemIdInfo inf : timeIdInf) {
                            DXTdebug.debug_JpegSize("inf id:" + inf.getId()
                                    + ", Hi:" + inf.getHiValue() + ", Lo:"
                                    + inf.getLoValue());
                        }
                        settings.settingInProgress = false;
                        settings.enterSetupDateTime(timeIdInf);
                    }
                    break;
                case 1:
                    // While the time dialog is open, message 1 answers the dialog's set request,
                    // so the list is not rebuilt; the dialog closes itself on that reply.
                    if (settings.settingTimeDialog != null) {
                        if (settings.settingTimeDialog.isShowing())
                            break;
                    }
                    // Any other message 1 means a change took effect: the rows are rebuilt,
                    // settingInProgress is cleared and progress is hidden.
                    settings.updateView();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DXTdebug.debug_trace("onCreate");
        setContentView(R.layout.activity_setting);
        // Assigned before the handler is registered, so the handler's first message finds this
        // instance.
        settings = this;
        MainMenu.runningActivity = this;

        final ListView listView = (ListView) findViewById(R.id.setting_list);
        // Read before the rows are built, because the resolution and cycle rows use it.
        maxResolution = getMaxResolution();
        elemViewInfo = elemIdInf2ViewInf();

        deviceParameterHandler = new DeviceParameterHandler();
        DxtWiFi.sdCard.addDeviceParameterInfHandler(deviceParameterHandler);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        adapter = new SettingListViewAdapter(this, elemViewInfo);
        adapter.setSwitchClickListener(this);
        adapter.setSpinnerSelectListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // Row taps are ignored while a change awaits the device.
                if (settingInProgress == true)
                    return;
                enterSetup(position);
            }
        }); // setOnItemClickListener

    }

    private ArrayList<ElemViewInfo> elemIdInf2ViewInf() {
        // Entries are indexed by the ITEM_ constants; this array, titleName and those constants
        // must stay in the same order.
        int elemid[] = new int[] {
                ID_RESOLUTION,//0
                ID_SHOW_TIME_IN_FRAME,//1
                ID_MOTION_DET,//2
                ID_CYCLE_REC, //3
                ID_AUDIO_REC,//4
                ID_AUTO_TURN_OFF_PWR,//5
                ID_FREQ,//6
                ID_EV_VALUE,//7
                ID_PARK_MODE,//8
                ID_GRAVITY_SENSOR,//9
                ID_TIME,//10
                ID_FORMAT,//11
                ID_WiFi_SETUP,//12
                ID_ABOUT//13
        };

        String[] titleName = new String[] {
                getString(R.string.wcvr_setting_Resolution),// 0
                getString(R.string.wcvr_setting_DateRec),// 1
                getString(R.string.wcvr_setting_MotionDetect),// 2
                getString(R.string.wcvr_setting_CyclingRec),// 3
                getString(R.string.wcvr_setting_AudioRec),// 4
                getString(R.string.wcvr_setting_TurnOffPwr),// 5
                getString(R.string.wcvr_setting_Freq),// 6
                getString(R.string.wcvr_setting_EvValue),// 7
                getString(R.string.wcvr_setting_Parking),// 8
                getString(R.string.wcvr_setting_Gravity),// 9
                getString(R.string.wcvr_setting_setupTime),// 10
                getString(R.string.wcvr_setting_Format),// 11
                getString(R.string.wcvr_setting_WiFiSetup),// 12
                getString(R.string.wcvr_setting_About),// 13
        };

        ArrayList<ElemViewInfo> inf;
        boolean isFound;
        inf = new ArrayList<ElemViewInfo>();
        ArrayList<ElemIdInfo> allInf = DxtWiFi.sdCard.getWcvrParameterInfo();
        // For each ID in display order, the first matching device element becomes the row; the
        // break skips any later duplicates.
        for (int i = 0; i < elemid.length; i++) {
            isFound = false;
            for (ElemIdInfo idInf : allInf) {
                if (idInf.getId() == elemid[i]) {
                    ElemViewInfo elemInf;
                    // The resolution and cycle rows take maxResolution as their high value in
                    // place of the device's.
                    if ((i == ITEM_RESOLUTION) || (i == ITEM_CYCLE_REC)) {
                        elemInf = new ElemViewInfo(idInf.getId(),
                                maxResolution, idInf.getLoValue());
                    } else {
                        elemInf = new ElemViewInfo(idInf.getId(),
                                idInf.getHiValue(), idInf.getLoValue());
                    }

                    // parking and G-sensor are only listed when the device reports them (0xFF = unsupported)
                    if ((i == ITEM_PARKING) || (i == ITEM_GSENSOR)) {
                        // The hide flags are recomputed on each build, so toItem follows the
                        // latest device report. A hidden row still counts as found, so no empty
                        // row is added for it.
                        if (i == ITEM_PARKING)
                            isHideParking = idInf.getLoValue() == 0xFF;
                        else
                            isHideGSensor = idInf.getLoValue() == 0xFF;
                        if (idInf.getLoValue() != 0xFF) {
                            DXTdebug.debug_brian(idInf.getId()
                                    + " idinf.getLoValue() "
                                    + idInf.getLoValue());
                            elemInf.setName(titleName[i]);
                            inf.add(elemInf);
                        }
                        isFound = true;
                        break;
                    }
                    elemInf.setName(titleName[i]);
                    inf.add(elemInf);
                    isFound = true;
                    break;
                }
            }
            // An ID missing from the device info still gets a row with both values 0, so every row
            // except a hidden parking or G-sensor row appears.
            if (!isFound) {
                ElemViewInfo elemInf = new ElemViewInfo(elemid[i], 0, 0);
                elemInf.setName(titleName[i]);
                inf.add(elemInf);
            }
        }
        DXTdebug.debug_JpegSize("inf.size() : " + inf.size());
        for (ElemViewInfo elem : inf) {
            DXTdebug.debug_JpegSize("Id : " + elem.getid() + ", Name:"
                    + elem.getName() + ", lo:" + elem.getLoValue() + ", Hi:"
                    + elem.getHiValue());
        }

        return inf;
    }

    private int getMaxResolution() {
        ArrayList<ElemIdInfo> allInf = DxtWiFi.sdCard.getWcvrParameterInfo();
        for (ElemIdInfo idInf : allInf) {
            if (idInf.getId() == ID_MAX_RESOLUTION) {
                return idInf.getLoValue();
            }
        }

        // 2 is returned when the device reports no maximum resolution.
        return 2;
    }

    private void enterSetup(int position) {
        // Positions after a hidden row are shifted, so they are mapped back to ITEM_ indexes
        // first.
        position = toItem(position);

        // Only the time, format, WiFi and about rows act on a tap; the switch and spinner rows
        // change through the adapter listeners.
        switch (position) {
            // The time is read from the device first; the reply arrives as message 0 and opens
            // SettingTimeDialog through enterSetupDateTime.
            case ITEM_TIME:
                progressBar.setVisibility(View.VISIBLE);
                isGetWcvrTime = true;
                DxtWiFi.sdCard.getWcvrCurrentTime();
                break;
            case ITEM_FORMAT:
                FormatDialog formatDialog = new FormatDialog(this);
                formatDialog.show();
                break;
            case ITEM_WiFi_SETUP:
                SDInfoSettingDialog sdInfoSettingDialog = new SDInfoSettingDialog(
                        this, settings.getString(R.string.setting_setting));
                sdInfoSettingDialog.show();
                break;
            case ITEM_ABOUT:

                AboutDialog aboutDialog = new AboutDialog(this);
                String version = DxtWiFi.sdCard.getFirmwareVersion()
                        + DxtWiFi.sdCard.getSubVersion();
                aboutDialog.setFirmwareVersion(version);
                aboutDialog.show();
                break;
        }
    }

    /**
     * Turns a list position into its ITEM_ index, skipping the positions of hidden parking and
     * G-sensor rows. Example: with both rows hidden, list position 8 becomes ITEM_TIME (10) and 11
     * becomes ITEM_ABOUT (13); with only parking hidden, 8 becomes ITEM_GSENSOR (9).
     */
    private int toItem(int position) {
        if (isHideParking && position >= ITEM_PARKING)
            position++;
        if (isHideGSensor && position >= ITEM_GSENSOR)
            position++;
        return position;
    }

    /**
     * Shows the mode-change timeout message and re-enables tempView if one is held. It works
     * through the static instance, so it acts on the newest Settings.
     */
    public void toastTimeout() {
        String text = settings
                .getString(R.string.autoConnect_ModeChangingTimeout);
        Toast.makeText(settings, text, Toast.LENGTH_LONG).show();
        if (tempView != null)
            tempView.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DXTdebug.debug_trace("onResume!!");
        MainMenu.runningActivity = this;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It is ignored while a change is pending or when DV_MainMenu's
        // check_mjpegView returns false; otherwise the user is asked before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DXTdebug.debug_trace("KEYCODE_BACK!!");
            if (settingInProgress)
                return true;
            if (!DV_MainMenu.workingActivity.check_mjpegView()) {
                DXTdebug.debug_Enter("DV_MainMenu check_mjpegView");
                return true;
            }
            promptExiting();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm starts DV_MainMenu, after which onStop finishes this activity; Cancel leaves it
     * open.
     */
    private void promptExiting() {
        new AlertDialog.Builder(Settings.this)
                .setTitle(R.string.exit_setting)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent mainMenu = new Intent(Settings.this,
                                        DV_MainMenu.class);
                                Settings.this.startActivity(mainMenu);
                            }
                        })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        })
                .create()
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MainMenu.isApplicationBroughtToBackground())
            DXTdebug.debug_Enter("Background!!");
        // The activity finishes whenever it stops, including when the app goes to the background,
        // so returning to it rebuilds it through onCreate.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler added in onCreate.
        DxtWiFi.sdCard.removeDeviceParameterInfHandler(deviceParameterHandler);
    }

    private void updateView() {
        // Called on message 1. The rows are rebuilt from the latest parameter info, so the values
        // and hidden rows match the device.
        settingInProgress = false;
        ArrayList<ElemViewInfo> newInf = elemIdInf2ViewInf();
        elemViewInfo.clear();
        elemViewInfo.addAll(newInf);
        DXTdebug.debug_JpegSize("elemViewInfo.size :" + elemViewInfo.size());
        ListView listView = (ListView) findViewById(R.id.setting_list);
        SettingListViewAdapter adapter = (SettingListViewAdapter) listView
                .getAdapter();

        adapter.notifyDataSetChanged();

        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);

    }

    @Override
    public void onSwitchClickListener(int position, boolean status) {
        settingInProgress = true;
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        // Positions are compared without mapping: the switch rows 1, 2 and 4 come before parking,
        // so hidden rows never shift them. Each switch sends a toggle rather than the new status;
        // status is only logged.
        if (position == ITEM_DISPLAY_TIME_IN_VIDEO) {
            DxtWiFi.sdCard.swapDisplayDateTime();
        } else if (position == ITEM_MOTION_DET) {
            DxtWiFi.sdCard.swapMotionDetect();
        } else if (position == ITEM_AUDIO_REC) {
            DxtWiFi.sdCard.swapAudioRec();
        }
        DXTdebug.debug_JpegSize("switch On Click!! position is :" + position
                + ", status :" + status);
    }

    /**
     * Replaces any open time dialog with a new one built from the freshly read elements, then
     * hides the progress shown by the time-row tap.
     */
    private void enterSetupDateTime(ArrayList<ElemIdInfo> timeIdInf) {
        DXTdebug.debug_JpegSize("enterSetupDateTime");
        if (settingTimeDialog != null) {
            if (settingTimeDialog.isShowing())
                settingTimeDialog.dismiss();
        }
        settingTimeDialog = null;

        settingTimeDialog = new SettingTimeDialog(this, timeIdInf);
        DXTdebug.debug_JpegSize("Display Setup Time Dialog!!");
        settingTimeDialog.show();
        progressBar.setVisibility(View.INVISIBLE);
        DXTdebug.debug_JpegSize("Exit Setup Time Dialog!!");
    }

    @Override
    public void onSpinnerSelectListener(int position, int newPos) {
        settingInProgress = true;
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        // Spinner rows after parking shift when the parking or G-sensor row is hidden, so the
        // position is mapped first.
        position = toItem(position);

        if (position == ITEM_RESOLUTION) {
            // The chosen index becomes the device value. With maxResolution 0, choices 0 and 1
            // send 2 and 4; otherwise choice 0 sends 1 and choice 1 sends 2.
            if (maxResolution == 0)
                newPos = (newPos + 1) * 2;
            else
                newPos = (newPos + 1);
            DxtWiFi.sdCard.setResolution(newPos);
        } else if (position == ITEM_CYCLE_REC) {
            // With maxResolution 0 the value 1 is skipped: choice 0 sends 0, choice 1 sends 2 and
            // choice 2 sends 3.
            if ((maxResolution == 0) & (newPos >= 1))
                newPos = newPos + 1;
            DxtWiFi.sdCard.setCyclingRec(newPos);
        } else if (position == ITEM_AUTO_TURN_OFF_PWR) {
            // The remaining spinners send the chosen index unchanged.
            DxtWiFi.sdCard.setAutoTrunOffPwr(newPos);
        } else if (position == ITEM_FREQ) {
            DxtWiFi.sdCard.setFreq(newPos);
        } else if (position == ITEM_EV_VALUE) {
            DxtWiFi.sdCard.setEvValue(newPos);
        } else if (position == ITEM_PARKING) {
            DxtWiFi.sdCard.setParkMode(newPos);
        } else if (position == ITEM_GSENSOR) {
            DxtWiFi.sdCard.setGSensor(newPos);
        }

    }

}
