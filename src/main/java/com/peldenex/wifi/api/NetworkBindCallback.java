/*
 * When the network becomes available and enable is set, replaces the manager's command receiver
 * with a new one whose socket is bound to that network. It then restores the earlier listener
 * state and unregisters this callback. With enable false, onAvailable only logs.
 */
package com.peldenex.wifi.api;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.io.IOException;

import unnamed.DxtReceiver;

class NetworkBindCallback extends ConnectivityManager.NetworkCallback
{
    private final DxtWiFiManager manager;
    private final boolean enable;
    private final ConnectivityManager connectivityManager;

    NetworkBindCallback(DxtWiFiManager manager, boolean enable, ConnectivityManager connectivityManager)
    {
        this.manager = manager;
        this.enable = enable;
        this.connectivityManager = connectivityManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);

        DXTdebug.debug_brian("onAvailable!!");

        try
        {
            if (enable)
            {
                // The flags and device id are read from the old receiver before it is closed,
                // because restoreListeners needs them once the new receiver exists.
                int listenerSts = manager.receiver.getListenerFlags();
                DXTdebug.debug_brian("listenerSts:" + listenerSts);
                String ip = manager.receiver.getDeviceId();
                manager.receiver.close();

                manager.receiver = new DxtReceiver(DxtWiFiManager.commandPort);
                manager.socket = manager.receiver.getSocket();
                network.bindSocket(manager.socket);

                DxtWiFiManager.restoreListeners(manager, listenerSts, ip);

                // This line is reached only if every step above succeeded; an IOException skips
                // it, leaving the callback registered.
                connectivityManager.unregisterNetworkCallback(this);
            }
        }
        catch (IOException e)
        {
            DXTdebug.debug_brian("onAvailable IO Exception: " + e);
            e.printStackTrace();
        }
    }
}
