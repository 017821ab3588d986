package com.peldenex.wcvrdual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldenex.wifi.api.DxtWiFi;

/**
 * Edits the download folder: the PREF_LOCAL_PATH preference, a folder name under external
 * storage (DEFAULT_LOCAL_PATH when unset). A new name is also passed to
 * DxtWiFi.sdCard.updateFolder. An empty name is refused with a toast and nothing is saved. The
 * context must be an Activity, because onCreate casts it to get the layout inflater.
 */
public class FoldersDialog extends Dialog implements WiFiSDConfiguration {
	private Context context;
	private String title;

	public FoldersDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_folders, null);
		setContentView(layout);
		setTitle(title);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final EditText folderEdit = (EditText) findViewById(R.id.folder_edit);
		folderEdit.setText(pref.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH));

		Button btnCancel = (Button) findViewById(R.id.folder_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.folder_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = folderEdit.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(context, R.string.folder_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(PREF_LOCAL_PATH, name);
				edit.commit();
				try {
					DxtWiFi.sdCard.updateFolder(name);
				} catch (Exception e) {
					// No manager after closeDevice; the preference is still saved.
					e.printStackTrace();
				}
				dismiss();
			}
		});
	}
}
