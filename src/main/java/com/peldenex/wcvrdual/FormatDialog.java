package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

/**
 * Asks before formatting the camera's card, sends the format command, then polls
 * DxtWiFi.sdCard.getFormatDone() (which re-queries the device on each false answer) until it
 * reports done or the time limit passes. The result is shown as a toast and the dialog closes.
 * The context must be an Activity, because onCreate casts it to get the layout inflater.
 */
public class FormatDialog extends Dialog {
	/**
	 * 240 polls of 500 ms give the card two minutes to finish.
	 */
	private static final int POLL_INTERVAL = 500;
	private static final int POLL_LIMIT = 240;

	private Context context;
	private TextView messageText;
	private ProgressBar progressBar;
	private Button btnConfirm;
	private Button btnCancel;
	private final Handler pollHandler = new Handler();
	private int pollCount = 0;
	private boolean formatting = false;

	private final Runnable pollFormatDone = new Runnable() {
		public void run() {
			if (!formatting)
				return;
			boolean done = false;
			try {
				done = DxtWiFi.sdCard.getFormatDone();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pollCount++;
			if (done) {
				finishFormat(true);
			} else if (pollCount >= POLL_LIMIT) {
				DXTdebug.debug_trace("DXT: format timeout");
				finishFormat(false);
			} else {
				pollHandler.postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	public FormatDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_format, null);
		setContentView(layout);
		setTitle(R.string.wcvr_setting_Format);
		setCanceledOnTouchOutside(false);

		messageText = (TextView) findViewById(R.id.format_message);
		progressBar = (ProgressBar) findViewById(R.id.format_progressBar);
		btnConfirm = (Button) findViewById(R.id.format_confirm);
		btnCancel = (Button) findViewById(R.id.format_cancel);

		messageText.setText(R.string.format_prompt);
		progressBar.setVisibility(View.INVISIBLE);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startFormat();
			}
		});
	}

	/**
	 * Both buttons are disabled and Back is ignored until the result is known.
	 */
	private void startFormat() {
		btnConfirm.setEnabled(false);
		btnCancel.setEnabled(false);
		setCancelable(false);
		progressBar.setVisibility(View.VISIBLE);
		messageText.setText(R.string.format_running);
		formatting = true;
		pollCount = 0;
		try {
			DxtWiFi.sdCard.setFormat();
		} catch (Exception e) {
			e.printStackTrace();
			finishFormat(false);
			return;
		}
		pollHandler.postDelayed(pollFormatDone, POLL_INTERVAL);
	}

	private void finishFormat(boolean success) {
		formatting = false;
		pollHandler.removeCallbacks(pollFormatDone);
		Toast.makeText(context, success ? R.string.format_done : R.string.format_failed,
				Toast.LENGTH_LONG).show();
		dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		formatting = false;
		pollHandler.removeCallbacks(pollFormatDone);
	}
}
