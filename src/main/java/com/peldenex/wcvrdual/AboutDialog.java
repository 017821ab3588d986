/*
 * Shows an About dialog whose text is the app label and installed version name, followed on a new
 * line by any string given to setFirmwareVersion before the dialog is created. onCreate builds the
 * text and wires the dismiss button, so changeText and setButtonInv work only after the dialog has
 * been shown.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends Dialog {
	private TextView txtView;
	private Context context;
	private Button btn;
	private String str = null;
	private String AppVersion;
	public AboutDialog(Context context){
		super(context);
		this.context = context;
	}
	
	public void setFirmwareVersion(String str)
	{
		this.str = str;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the constructor's context to be an Activity, since the layout is inflated
		// through the Activity's inflater.
		View layout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_about, null);
		txtView = (TextView) layout.findViewById(R.id.about_message);
		// If the label or package lookup throws, the trace is printed and the message view keeps
		// the layout's own text.
		try {
			int stringId = context.getApplicationInfo().labelRes;
			AppVersion = context.getString(stringId) + " "
					+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if(str != null)
			{
				txtView.setText(AppVersion  + "\n" + str);
			}
			else
			{
				txtView.setText(AppVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.setContentView(layout);
		super.setTitle(R.string.action_about);
		//closeButton
		btn = (Button)this.findViewById(R.id.buttonDismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AboutDialog.this.dismiss();	
			}
		});
	}
	public void changeText(String str)
	{
		txtView.setText(str);
	}
	
	public void changeTitle(String str)
	{
		AboutDialog.this.setTitle(str);
	}
	
	public void setButtonInv(){
		btn.setVisibility(View.GONE);
	}
}
