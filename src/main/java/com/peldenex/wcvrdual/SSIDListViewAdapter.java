/*
 * Shows scanned networks as rows of name and link status, one row for each
 * AutoConnectWiFiDialog.SSIDInfo entry. The adapter reads the caller's list directly: getCount
 * returns its size and getView reads its entries by position.
 */
package com.peldenex.wcvrdual;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

public class SSIDListViewAdapter extends ArrayAdapter<AutoConnectWiFiDialog.SSIDInfo> implements WiFiSDConfiguration
{
	private final Context context;
	private final ArrayList<AutoConnectWiFiDialog.SSIDInfo> SSIDList;

	/**
	 * The list reference is kept as given, and the base adapter receives only the row layout.
	 */
	public SSIDListViewAdapter(Context context, ArrayList<AutoConnectWiFiDialog.SSIDInfo> SSIDList) 
	{
		super(context, R.layout.ssid_list);
		this.context = context;
		this.SSIDList = SSIDList;

		DXTdebug.debug_autoConnect("SSIDList.size() :" + SSIDList.size());
	}

	@Override
	public int getCount() 
	{
		return SSIDList.size();
	}

	public View getView(int pos, View convertView, ViewGroup parent) 
	{

		String ssid_name = SSIDList.get(pos).getScanResult().SSID;
		// A null SSID builds the row with an empty name.
		if(ssid_name == null)
		{
			ssid_name = "";
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.ssid_list, parent, false);

		TextView ssidName = (TextView) rowView.findViewById(R.id.ssidname);
		TextView linkStatusText = (TextView) rowView.findViewById(R.id.linkStatusText);
		
		ssidName.setText(ssid_name);
		
		// A marquee TextView scrolls only while selected, so setSelected(true) lets a long name
		// scroll on its single line.
		ssidName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		ssidName.setSingleLine(true);
		ssidName.setSelected(true);

		// Only the connecting and connected statuses set a status text; any other status leaves
		// whatever the layout shows.
		if(SSIDList.get(pos).getStatus() == AutoConnectWiFiDialog.STATUS_CONNECTING)
		{
			linkStatusText.setText(context.getString(R.string.wifiConnecting));
		}
		else if(SSIDList.get(pos).getStatus() == AutoConnectWiFiDialog.STATUS_CONNECTED)
		{
			linkStatusText.setText(context.getString(R.string.wifiAlreadyConnect));
		}
		
		return rowView;
	}

}
