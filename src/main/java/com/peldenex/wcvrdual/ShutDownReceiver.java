/*
 * Broadcast receiver that logs each action it gets and, on a screen-off broadcast, calls the
 * registered listener with event 0. Other actions, and a screen-off with no listener set, are only
 * logged.
 */
package com.peldenex.wcvrdual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldenex.wifi.api.DXTdebug;

public class ShutDownReceiver extends BroadcastReceiver {
	
    ScreenOffEventListener screenOffEventListener = null;
	
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	DXTdebug.debug_Enter("Action:"+action);
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
    	{
			DXTdebug.debug_Enter("SCREEN_OFF");
			if(screenOffEventListener != null)
			{
				screenOffEventListener.onScreenOffEventListener(0);
			}
        }
	}    
   
    public static interface ScreenOffEventListener
	{
        void onScreenOffEventListener(int event);
    }
		
    /**
     * Holds one listener; a later call replaces it, and null stops notifications.
     */
    public void setScreenOffEventListener( ScreenOffEventListener screenOffEventListener ) 
    {
        this.screenOffEventListener = screenOffEventListener;
	}
}
