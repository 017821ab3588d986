/*
 * Dialog that shows the dialog_exit_setting layout with its message text set to the image_loading
 * string.
 */
package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ExitSettingDialog extends Dialog {
    private Context context;
    
	public ExitSettingDialog(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context must be an Activity: it is cast here to get a layout inflater, so any other
		// Context fails with a ClassCastException.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_exit_setting, null);
		((TextView)view.findViewById(R.id.context_message)).setText(R.string.image_loading);
		setContentView(view);
	}
}
