package com.peldenex.wcvrdual;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Shows the logo the camera sent (MainMenu.logo, set by MainMenu.displayLogoForm just before this
 * starts). Closing it, by its button or Back, marks the logo as shown through
 * MainMenu.setLogoDisplaySts(true), so later MainMenu instances no longer wait for one.
 */
public class LogoDisplayDialog extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo_display);
		setFinishOnTouchOutside(false);

		ImageView logoView = (ImageView) findViewById(R.id.logo_image);
		if (MainMenu.logo != null)
			logoView.setImageBitmap(MainMenu.logo);

		Button closeButton = (Button) findViewById(R.id.logo_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		MainMenu.setLogoDisplaySts(true);
		finish();
	}
}
