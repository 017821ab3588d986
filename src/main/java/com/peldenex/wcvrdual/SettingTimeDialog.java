/*
 * Dialog that shows the recorder's current date and time in six number pickers and sends a new
 * value back to the device. The caller passes the time elements it read from the device, and
 * onCreate unpacks them into the pickers. Confirm sends the picked values and Auto sends the
 * phone's clock; both go through setupNewDateTime, which registers a handler with DxtWiFi.sdCard
 * before sending. When that handler gets message 1 it unregisters itself and closes the dialog.
 * Changing the year or month recomputes the day picker's upper bound.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DateTimeInfo;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("HandlerLeak")
public class SettingTimeDialog extends Dialog {
	private static SettingTimeDialog timeSetting;
	private Context context;
	
	private View dialogLayout;
	private ProgressBar progressBar;
	
	/**
	 * Time elements from the device, read once in onCreate; each element's id decides which
	 * pickers its high and low values fill.
	 */
	private ArrayList<ElemIdInfo> timeIdInf ;
	/**
	 * Registered with DxtWiFi.sdCard only while a set request is pending, so a non-null value
	 * means a reply is awaited.
	 */
	private Handler deviceParameterHandler;
	
	/**
	 * Listens for the device's parameter replies. Only what 1, the answer to a set request, is
	 * handled; other codes are ignored and the dialog stays open.
	 */
	private class DeviceParameterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// parameter set result: stop listening and close the dialog
					DxtWiFi.sdCard.removeDeviceParameterInfHandler( deviceParameterHandler );
					deviceParameterHandler = null;
					dismiss();
					break;
			}
		}
	}

	public SettingTimeDialog(Context context, ArrayList<ElemIdInfo> timeIdInf ) {
		super(context);
		this.context = context;
		this.timeIdInf = timeIdInf;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must be an Activity, because its layout inflater is used; any other Context
		// fails the cast.
		dialogLayout = ( (Activity) context).getLayoutInflater().inflate(R.layout.dialog_time_setup, null);
        setContentView(dialogLayout);
        // Only Cancel or a device reply closes the dialog; taps outside it are ignored.
        setCanceledOnTouchOutside(false);
        final Button btnCancel = (Button) findViewById(R.id.time_setup_cancel);
        setTitle( context.getString( R.string.wcvr_setting_setupTime ) );
        progressBar = (ProgressBar) findViewById(R.id.time_setup_progressBar);
        // Hidden until a set request is sent.
        progressBar.setVisibility(View.INVISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dismiss();
				}
			});

        final Button btnConfirm = (Button) findViewById(R.id.time_setup_confirm);
		final Button btnAuto = (Button) findViewById(R.id.time_setup_auto);
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three buttons stay disabled after a send, so only one request is made and
				// Cancel cannot close the dialog before the device replies.
				btnConfirm.setEnabled(false);
				btnCancel.setEnabled(false);
				btnAuto.setEnabled(false);
				setupNewDateTime(false);
			}
		});
		
		btnAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnConfirm.setEnabled(false);
				btnCancel.setEnabled(false);
				btnAuto.setEnabled(false);
				setupNewDateTime(true);
			}
		});

       
        // A field stays 0 when its element is missing from the list.
        int year = 0, month = 0, day = 0, hour = 0, min = 0, sec = 0;
		for (ElemIdInfo inf : timeIdInf) {
			if (inf.getId() == WiFiSDConfiguration.ID_TIME_YEAR_MONTH) {
				// The high value holds years since 2000, so a high value of 24 with a low value of
				// 5 gives May 2024.
				year = inf.getHiValue() + 2000;
				month = inf.getLoValue();
			}
			if (inf.getId() == WiFiSDConfiguration.ID_TIME_DATE_MODE) {
				// Only the high value of this element is read, as the day.
				day = inf.getHiValue();
			}

			if (inf.getId() == WiFiSDConfiguration.ID_TIME_HOUR_MIN) {
				hour = inf.getHiValue();
				min = inf.getLoValue();
			}
			if (inf.getId() == WiFiSDConfiguration.ID_TIME_SEC) {
				// Seconds come from the high value; the low value is not read.
				sec = inf.getHiValue();
			}
		}
		
		NumberPicker yearPicker = (NumberPicker) findViewById(R.id.yearPicker);
		yearPicker.setMaxValue(2099);
		yearPicker.setMinValue(2014);
		yearPicker.setValue(year);
		// A year change matters only for February's length, so it recomputes the day range.
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
				setNewDate( newVal );
			}
		});
        
		NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
		monthPicker.setMaxValue(12);
		monthPicker.setMinValue(1);
		monthPicker.setValue(month);
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
				setNewDate( newVal );
			}
		});
		
		NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
		// The day range follows the device's month. February has 29 days when the year divides by
		// 4 (2024 gives 29, 2023 gives 28), the listed months have 31 and the rest have 30.
		if( month ==2){ 
			if( (year%4)==0)
				dayPicker.setMaxValue(29);
			else
				dayPicker.setMaxValue(28);
		}else if( month == 1||month == 3||month == 5||month == 7||month == 8||month == 10||month == 12){
			dayPicker.setMaxValue(31);		
		}else{
			dayPicker.setMaxValue(30);	
		}
		dayPicker.setMinValue(1);
		dayPicker.setValue(day);
		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
			}
		});

		NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setValue(hour);
		// The hour, minute and second pickers only log changes; their values are read when a
		// button is pressed.
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
			}
		});

		NumberPicker minutePicker = (NumberPicker) findViewById(R.id.minPicker);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(min);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
			}
		});
	 			
		NumberPicker secondPicker = (NumberPicker) findViewById(R.id.secPicker);
		secondPicker.setMaxValue(59);
		secondPicker.setMinValue(0);
		secondPicker.setValue(sec);
		secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal)
			{
				DXTdebug.debug_JpegSize("newVal: "+newVal);
			}
		});

	}
	
	
	/**
	 * Called from the year and month listeners. It reads both values back from the pickers, so a
	 * change to either one is enough to refresh the day bound.
	 */
	public void setNewDate( int newMonth)
	{
		NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
		NumberPicker yearPicker = (NumberPicker) findViewById(R.id.yearPicker);
		NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
		
		int year = yearPicker.getValue();
		int month = monthPicker.getValue();
		
		
		// Applies the month-length rule from onCreate to the pickers' current values; for example,
		// moving from 2024 to 2023 with February selected lowers the bound from 29 to 28.
		if( month ==2){ 
			if( (year%4)==0)
				dayPicker.setMaxValue(29);
			else
				dayPicker.setMaxValue(28);
		}else if( month == 1||month == 3||month == 5||month == 7||month == 8||month == 10||month == 12){
			dayPicker.setMaxValue(31);		
		}else{
			dayPicker.setMaxValue(30);	
		}
	}
	
	/**
	 * Sends a new date and time to the device and waits for the reply. With bAuto false the picker
	 * values are sent; with bAuto true they are read but then replaced by the phone's current
	 * local time.
	 */
	public void setupNewDateTime( boolean bAuto)
	{
		DXTdebug.debug_brian("enter");
		
		NumberPicker yearPicker = (NumberPicker) findViewById(R.id.yearPicker);
		int year = yearPicker.getValue();
		NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
		int month = monthPicker.getValue();
		NumberPicker dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
		int day = dayPicker.getValue();
		NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		int hour = hourPicker.getValue();
		NumberPicker minutePicker = (NumberPicker) findViewById(R.id.minPicker);
		int minute = minutePicker.getValue();
		NumberPicker secondPicker = (NumberPicker) findViewById(R.id.secPicker);
		int second = secondPicker.getValue();
		
		
		
		if( bAuto )
		{
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			// Calendar months count from 0, so March (2) becomes 3, the form the pickers use.
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			
			DXTdebug.debug_brian("auto", year, month, day, hour, minute, second);
		}
		
		DateTimeInfo newDateTimeInfo = new DateTimeInfo( year, month, day, hour, minute, second);
		// The handler is registered before the send, so a reply that arrives right after the send
		// is delivered here.
		deviceParameterHandler = new DeviceParameterHandler();
		DxtWiFi.sdCard.addDeviceParameterInfHandler( deviceParameterHandler );
		// Progress stays visible until the reply dismisses the dialog.
		progressBar.setVisibility(View.VISIBLE);
		DxtWiFi.sdCard.setNewWcvrDateTime( newDateTimeInfo );
	}
	
}
