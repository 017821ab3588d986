/*
 * Builds the rows of a settings list from ElemViewInfo entries and reports user changes through
 * two listener interfaces. Each row's getid() picks its control: a spinner whose entries and start
 * index come from the entry's hi and lo values, an on/off switch, or the name alone. Spinner
 * changes go straight to SpinnerSelectListener with the row and the chosen index. Switch changes
 * pass through TouchHandler, which forwards a change only when it follows a finger lift, so
 * setChecked calls made while building rows are not reported.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

public class SettingListViewAdapter extends ArrayAdapter<ElemViewInfo> implements WiFiSDConfiguration {
    /**
     * One flag shared by every row: a finger lift sets it, and a touch down, building a switch row
     * or forwarding a change clears it.
     */
    private boolean onTouchUp = false;
    SwitchClickListener switchClickListener = null;
    public interface SwitchClickListener{
        void onSwitchClickListener(int positon, boolean onOff);
    }
    public void setSwitchClickListener(SwitchClickListener switchClickListener){
        this.switchClickListener = switchClickListener;
    }

    public interface SpinnerSelectListener{
        void onSpinnerSelectListener(int positon, int value);
    }
    SpinnerSelectListener spinnerSelectListener = null;
    public void setSpinnerSelectListener(SpinnerSelectListener spinnerSelectListener){
        this.spinnerSelectListener = spinnerSelectListener;
    }

    private Handler touchHandler;
    /**
     * The list reference is kept as given and the base adapter gets only the layout; TouchHandler
     * binds to the looper of the thread that builds the adapter.
     */
    public SettingListViewAdapter(Context context, ArrayList<ElemViewInfo> elemList) {
        super(context, R.layout.setting_item_list);
        this.context = context;
        this.elemList = elemList;
        onTouchUp = false;
        touchHandler = new SettingListViewAdapter.TouchHandler();
    }

    private final Context context;
    private final ArrayList<ElemViewInfo> elemList;

    @Override
    public int getCount() {
        return elemList.size();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        String name = elemList.get(pos).getName();
        // A null name builds the row with an empty name.
        if(name == null)
            name = "";
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.setting_item_list, parent, false);
        TextView itemName = (TextView) rowView.findViewById(R.id.settingItemName);
        TextView itemStatus = (TextView) rowView.findViewById(R.id.settingItemStatus);
        Switch onOffswitch = (Switch)rowView.findViewById(R.id.settingItemSwitch);
        Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner1);

        itemName.setText(name);
        itemName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        itemName.setSingleLine(false);

        itemStatus.setVisibility(View.INVISIBLE);
        onOffswitch.setEnabled(true);

        // Items shown with a spinner
        if( elemList.get(pos).getid() == ID_RESOLUTION ||
                elemList.get(pos).getid() == ID_CYCLE_REC ||
                elemList.get(pos).getid() == ID_AUTO_TURN_OFF_PWR ||
                elemList.get(pos).getid() == ID_FREQ ||
                elemList.get(pos).getid() == ID_EV_VALUE ||
                elemList.get(pos).getid() == ID_PARK_MODE ||
                elemList.get(pos).getid() == ID_GRAVITY_SENSOR)
        {

            onOffswitch.setVisibility(View.GONE);
            String[] stringlist = null;
            int defaultIdx = 0;
            switch(elemList.get(pos).getid()){
                case ID_RESOLUTION:
                    // A nonzero hi picks the four-entry list with index lo - 1. A zero hi picks
                    // the two-entry list with index lo / 2 - 1, so lo 2 gives index 0 and lo 4
                    // gives index 1.
                    boolean ret = (elemList.get(pos).getHiValue() != 0)? true : false;
                    stringlist = getResolutionStr(ret);
                    defaultIdx = (elemList.get(pos).getHiValue() == 0)?
                            (elemList.get(pos).getLoValue()/2) : (elemList.get(pos).getLoValue());
                    defaultIdx -= 1;
                    break;
                case ID_CYCLE_REC:
                    // A nonzero hi uses the six-entry list with index lo. A zero hi uses the
                    // five-entry list, which lacks setting_2min, so a lo above 1 moves down one:
                    // lo 3 gives index 2, still setting_3min.
                    ret = (elemList.get(pos).getHiValue() != 0)? true : false;
                    stringlist = getCycleRecStr(ret);
                    defaultIdx = elemList.get(pos).getLoValue();
                    if(elemList.get(pos).getHiValue() == 0 && defaultIdx > 1)
                        defaultIdx -= 1;
                    break;
                case ID_AUTO_TURN_OFF_PWR:
                    stringlist = getAutoTurnOffPwrStr();
                    defaultIdx = elemList.get(pos).getLoValue();
                    break;
                case ID_FREQ:
                    stringlist = getFreqStr();
                    defaultIdx = elemList.get(pos).getLoValue();
                    break;
                case ID_PARK_MODE:
                case ID_GRAVITY_SENSOR:
                    defaultIdx = elemList.get(pos).getLoValue();
                    // A lo of 0xff puts only the wcvr_setting_Not_Support entry in the spinner at
                    // index 0; any other lo indexes the four entries of getGSensorStr.
                    if(defaultIdx == 0xff){
                        stringlist = new String[1];
                        stringlist[0] = context.getString(R.string.wcvr_setting_Not_Support);
                        defaultIdx = 0;
                    }
                    else {
                        stringlist = getGSensorStr();
                    }
                    break;
                // Reached for ID_EV_VALUE, the one guarded id without a case of its own; lo
                // indexes the 13 entries of getEvValueStr.
                default:
                    stringlist = getEvValueStr();
                    defaultIdx = elemList.get(pos).getLoValue();
                    break;
            }

            ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, stringlist);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(defaultIdx);
            // Keeps the starting index so that a report of the initial selection is not taken for
            // a user change.
            final int spinneridx = defaultIdx;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DXTdebug.debug_JpegSize("spinner select : " + position);
                    // The listener receives the row and the spinner index, not a hi or lo value.
                    // After a change the spinner stays disabled until the row is built again.
                    if(SettingListViewAdapter.this.spinnerSelectListener != null && position != spinneridx){
                        spinner.setEnabled(false);
                        SettingListViewAdapter.this.spinnerSelectListener.onSpinnerSelectListener(pos, position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    DXTdebug.debug_JpegSize("spinner not select");
                }
            });
        }
        // Items shown with an on/off switch
        else if(elemList.get(pos).getid() == ID_SHOW_TIME_IN_FRAME ||
                elemList.get(pos).getid() == ID_MOTION_DET ||
                elemList.get(pos).getid() == ID_AUDIO_REC){
            spinner.setVisibility(View.GONE);

            final boolean finalStatus = (elemList.get(pos).getLoValue() == 1)? true : false;

            onOffswitch.setOnTouchListener(new View.OnTouchListener(){
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN://手指按下屏幕时不做操作，直到手指拿起
                        {
                            // Clears onTouchUp so that no change is forwarded until this touch
                            // ends with a lift.
                            Message msg = touchHandler.obtainMessage(2, null);
                            touchHandler.sendMessage(msg);
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        {
                            boolean onOff = onOffswitch.isChecked();
                            DXTdebug.debug_JpegSize("ACTION_UP!!");
                            DXTdebug.debug_JpegSize("onOff : " + onOff + ", finalStatus:" + finalStatus);
                            Message msg = touchHandler.obtainMessage(0, null);
                            // onTouch runs before the switch's own touch handling, so this message
                            // is queued ahead of the message 1 that the toggle posts, and
                            // onTouchUp is already set when message 1 arrives.
                            touchHandler.sendMessage(msg);
                        }
                        break;
                    }
                    // Returning false leaves the event to the switch, which still toggles itself.
                    return false;
                }

            });

            onOffswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int onOfftemp = (onOffswitch.isChecked() == true)? 1:0;

                    DXTdebug.debug_JpegSize("onCheckedChanged, onOff: " + (onOfftemp==1));
                    // arg1 carries the row, arg2 the new state as 1 or 0, and obj the switch so
                    // the handler can disable it.
                    Message msg = touchHandler.obtainMessage(1, pos, onOfftemp, onOffswitch);
                    touchHandler.sendMessage(msg);
                }
            });

            // The listener is already attached here, so this also posts message 1. Message 2 sent
            // first clears onTouchUp, left set by a lift that toggled nothing, so it is dropped.
            touchHandler.sendMessage(touchHandler.obtainMessage(2, null));
            // setChecked fires onCheckedChanged only when the state actually changes from the
            // layout default.
            if ( elemList.get(pos).getLoValue() == 0 )
            {
                onOffswitch.setChecked(false);
            }
            else
            {
                onOffswitch.setChecked(true);
            }
        }
        else{
            // Rows with any other id show just the name.
            itemStatus.setVisibility(View.GONE);
            onOffswitch.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }

        return rowView;
    }

    private String[] getGSensorStr(){
        // Index 0 is turn_Off_Setting and indexes 1 to 3 are the fixed strings, matching lo values
        // 0 to 3.
        String[] str={
                context.getString(R.string.turn_Off_Setting),
                "2G", "4G", "8G"};
        return str;
    }

    private String[] getResolutionStr(boolean twoPiece){
        String[] str={
                context.getString(R.string.resolution_1080P),
                context.getString(R.string.resolution_720P),
                context.getString(R.string.resolution_WVGA),
                context.getString(R.string.resolution_VGA)};

        String[] str_2packets={
                context.getString(R.string.resolution_720P),
                context.getString(R.string.resolution_VGA)};

        // true returns the four-entry array and false the two-entry one, matching the index
        // arithmetic in getView.
        if(twoPiece)
            return str;

        return str_2packets;
    }
    private String[] getCycleRecStr(boolean twoPiece){
        String[] str={
                context.getString(R.string.turn_Off_Setting),
                context.getString(R.string.setting_1min),
                context.getString(R.string.setting_2min),
                context.getString(R.string.setting_3min),
                context.getString(R.string.setting_5min),
                context.getString(R.string.setting_10min)};

        String[] str_2packets={
                context.getString(R.string.turn_Off_Setting),
                context.getString(R.string.setting_1min),
                context.getString(R.string.setting_3min),
                context.getString(R.string.setting_5min),
                context.getString(R.string.setting_10min)};

        // true returns all six entries and false the five without setting_2min.
        if(twoPiece)
            return str;

        return str_2packets;
    }

    private String[] getAutoTurnOffPwrStr(){
        // Three entries, indexed directly by lo values 0 to 2.
        String[] str={
                context.getString(R.string.turn_Off_Setting),
                context.getString(R.string.setting_1min),
                context.getString(R.string.setting_3min)};
        return str;
    }

    private String[] getFreqStr(){
        String[] str={
                context.getString(R.string.setting_freq_50Hz),
                context.getString(R.string.setting_freq_60Hz)};
        return str;
    }

    private String[] getEvValueStr(){
        // Thirteen entries from setting_ev_Hi_6 down to setting_ev_Lo_6, with setting_ev_mid at
        // index 6.
        String[] str={
                context.getString(R.string.setting_ev_Hi_6),
                context.getString(R.string.setting_ev_Hi_5),
                context.getString(R.string.setting_ev_Hi_4),
                context.getString(R.string.setting_ev_Hi_3),
                context.getString(R.string.setting_ev_Hi_2),
                context.getString(R.string.setting_ev_Hi_1),
                context.getString(R.string.setting_ev_mid),
                context.getString(R.string.setting_ev_Lo_1),
                context.getString(R.string.setting_ev_Lo_2),
                context.getString(R.string.setting_ev_Lo_3),
                context.getString(R.string.setting_ev_Lo_4),
                context.getString(R.string.setting_ev_Lo_5),
                context.getString(R.string.setting_ev_Lo_6)
        };
        return str;
    }

    @SuppressLint("HandlerLeak")
    class TouchHandler extends Handler{//处理接收到的消息
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    // finger lifted
                    onTouchUp = true;
                    break;
                case 1:
                    // Only a change that follows a lift is forwarded, and clearing the flag lets
                    // each lift forward at most one change.
                    if(onTouchUp)
                    {   //只做一次更新就好了
                        onTouchUp = false;
                        Switch onOffTemp  = (Switch)msg.obj;
                        // The switch stays disabled until its row is built again, so the user
                        // cannot toggle it a second time in this row.
                        onOffTemp.setEnabled(false);
                        if(switchClickListener != null)
                            switchClickListener.onSwitchClickListener(msg.arg1, (msg.arg2 == 1)? true : false);
                    }
                    break;
                case 2:
                    //手指拿起时才做操作
                    onTouchUp = false;
                    break;
                default: break;
            }
        }
    }
}
