/*
 * Shows a splash screen, asks for runtime permissions, and then opens MainMenu or closes. onCreate
 * starts the DxtWiFi SD-card library and registers two static handlers with it. Those handlers
 * reach the live activity through the static splash field: one forwards card status back to the
 * library, and the other stores a logo bitmap. The next screen opens in one of two ways. If no
 * permission was missing, a zero-length fade ends and opens MainMenu. If permissions were
 * requested, onRequestPermissionsResult opens MainMenu when all are granted and otherwise
 * finishes.
 */
package com.peldenex.wcvrdual;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.lang.reflect.Field;

public class Splash extends Activity  implements WiFiSDConfiguration{
	/**
	 * Set in onCreate and read by the static handler classes, which hold no reference to the
	 * activity.
	 */
	public static Splash splash;
	/**
	 * Written by setLogoVaild; being static, it outlives this activity after finish().
	 */
	public static Bitmap logo ;
	private ImageView imagelogo ; 
	/**
	 * Becomes true once a logo message has been handled.
	 */
	public boolean getlogo=false;
	private Handler logoDisplayHandler;
	private final int WRITE_SETTING_REQUEST_CODE = 0x220;
	private static final int INITIAL_REQUEST = 1;
	/**
	 * These are the same nine permissions the checks in onCreate test; they are requested
	 * together, so the permission and result arrays follow this order.
	 */
	private static final String[] INITIAL_PERMS = { 
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.INTERNET,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.CHANGE_WIFI_STATE,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		splash = this;

		// Stays true below API 23, so on older devices the animation path always runs.
		boolean hasPermissions = true;

		DisplayMetrics _metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(_metrics);
		// Runtime permissions and the write-settings screen exist only from API 23.
		if (Build.VERSION.SDK_INT >= 23){
			// The settings screen opens on top of this one; the code does not wait for it before
			// the permission checks below.
			if(!android.provider.Settings.System.canWrite(this)){
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, WRITE_SETTING_REQUEST_CODE);
			}
			// If any one of the nine checks fails, the whole list is requested again, not just the
			// missing entries.
			if( !wakeLockPermissionIsOn() ||
				!internetPermissionIsOn() ||			
				!writeExternalStoragePermissionIsOn() ||
				!accessWiFiStatePermissionIsOn() ||
				!changeWiFiStatePermissionIsOn() ||
				!accessNetworkStatePermissionIsOn() ||
				!accessFineLocationPermissionIsOn() ||
				!accessCoarseLocationPermissionIsOn() ||							
				!readPhoneStatePermissionIsOn() 
				){
			
				requestPermissions( INITIAL_PERMS, INITIAL_REQUEST);
				hasPermissions = false;
			}
		}
		
		// The animation runs only when nothing was requested; otherwise onRequestPermissionsResult
		// decides whether MainMenu opens.
		if( hasPermissions ){
			setSplashAnimation();
		}
		setOverflowShowingAlways();
		// The library starts whatever the permission state is.
		DxtWiFi.startSDCard(getApplicationContext(), DxtWiFi.LIB_MODE_WCVR_DUAL);

		// Handler() with no arguments binds to the current thread's looper, so both handlers run
		// on the main thread.
		cardCapacityFullHandler = new CardCapacityFullHandler();
		DxtWiFi.sdCard.addCardStatusHandler(cardCapacityFullHandler);
		
		logoDisplayHandler = new LogoDisplayHandler();
		DxtWiFi.sdCard.setLogoDisplayHandler(logoDisplayHandler);
		DXTdebug.fileLog("App start");

	}

	private void setSplashAnimation(){
		DXTdebug.debug_brian("run!!");
	    imagelogo = (ImageView)findViewById(R.id.imageView31);
		
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		// With a duration of zero, the fade completes at once. setAnimation does not start the
		// animation, so onAnimationEnd fires once the view is drawn.
		animation.setDuration(00);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Finishing the splash keeps Back from returning to it.
				Intent intent=new Intent(Splash.this, MainMenu.class);
				startActivity(intent);
				finish();
			}
		});
		imagelogo.setAnimation(animation);
	}

	/**
	 * Clears a private ViewConfiguration flag by reflection so the overflow menu button shows even
	 * with a hardware menu key. If the field is missing or not accessible, the exception is
	 * swallowed and the default stays.
	 */
	private void setOverflowShowingAlways() {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	    } catch (Exception ex) {
	        // Ignore
	    }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}
	// -------------------------------------------------------------
	public void setCardStatus( boolean isEmpty ) {
		DxtWiFi.sdCard.setCardStatus( isEmpty );
	}

	/**
	 * Called from LogoDisplayHandler; the assignment writes the static logo, then passes the
	 * handler to removeLoginHandler and drops the field.
	 */
	public void setLogoVaild ( Bitmap logo) {
		this.logo=logo;
		getlogo=true;
		DxtWiFi.sdCard.removeLoginHandler(logoDisplayHandler);
		logoDisplayHandler=null;
	}


	private Handler cardCapacityFullHandler;

	/**
	 * what 0 calls setCardStatus(false), what 1 calls setCardStatus(true), and any other code is
	 * ignored.
	 */
	static class CardCapacityFullHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

				case 0:	// card full
					DXTdebug.debug_Shun("Card FULL");
					splash.setCardStatus(false);
					break;
					
				case 1:	// card has free space
					DXTdebug.debug_Shun("Card empty");
					splash.setCardStatus(true);
					break;
			}
		} 
	}

	static class LogoDisplayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only what 1 carries a logo, and it is taken from msg.obj as a Bitmap.
			if(msg.what==1){
				Bitmap logo = (Bitmap) msg.obj;	
				Splash.splash.setLogoVaild(logo);	
			}  
		}
		
	}

	/**
	 * Below API 23, permissions are granted at install time, so they are treated as held.
	 */
	private boolean hasPermission( String permission ){
		if (Build.VERSION.SDK_INT >= 23)
			return checkSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
		else
			return true;
	}

	private boolean wakeLockPermissionIsOn(){
		return hasPermission( permission.WAKE_LOCK );
	}

	private boolean internetPermissionIsOn(){
		return hasPermission( permission.INTERNET );
	}

	private boolean writeExternalStoragePermissionIsOn(){
		return hasPermission( permission.WRITE_EXTERNAL_STORAGE );
	}

	private boolean accessWiFiStatePermissionIsOn(){
		return hasPermission( permission.ACCESS_WIFI_STATE );
	}

	private boolean changeWiFiStatePermissionIsOn(){
		return hasPermission( permission.CHANGE_WIFI_STATE );
	}

	private boolean accessNetworkStatePermissionIsOn(){
		return hasPermission( permission.ACCESS_NETWORK_STATE );
	}

	private boolean accessFineLocationPermissionIsOn(){
		return hasPermission( permission.ACCESS_FINE_LOCATION );
	}

	private boolean accessCoarseLocationPermissionIsOn(){
		return hasPermission( permission.ACCESS_COARSE_LOCATION );
	}

	private boolean readPhoneStatePermissionIsOn(){
		return hasPermission( permission.READ_PHONE_STATE );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == INITIAL_REQUEST)
		{
			DXTdebug.debug_brian("permissions.length:"+ permissions.length+", grantResults.length:" +grantResults.length );
			for( String permission : permissions )
				DXTdebug.debug_brian( "permission:" + permission );
			
			boolean accept = true;
			// Empty result arrays, as when the request is interrupted, also finish the activity. A
			// single denial among the nine sets accept false and finishes without MainMenu; the
			// loop continues only to log every result.
			if(grantResults.length >0){
				for( int result : grantResults){
					if( result != PackageManager.PERMISSION_GRANTED ){
						accept = false;
					}
					DXTdebug.debug_brian( "Result:" + result );
				}
				
				if( accept ){
					Intent i = new Intent(this, MainMenu.class);
					startActivity(i);
					finish();					
				}else{
					finish();				
				}
			}else{
				finish();
			}

		}
	}
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==WRITE_SETTING_REQUEST_CODE){
			if (Build.VERSION.SDK_INT >= 23){
				
			}
		}
	}	
}
