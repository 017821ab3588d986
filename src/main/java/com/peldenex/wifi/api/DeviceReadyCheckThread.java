/*
 * Makes sure the card's file system is mounted, then tells every device listener the device is
 * ready. Mounting and the root lookup come first. Only when a file system exists does the thread
 * lock it, query free space and send onDeviceReady(1) to each listener.
 */
package com.peldenex.wifi.api;

import java.io.IOException;

import unnamed.DeviceListener;

class DeviceReadyCheckThread extends Thread
{
    private final DxtWiFiManager manager;

    DeviceReadyCheckThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try
        {
            if (!manager.cardInfo.mounted)
            {
                manager.cardInfo.mount();
            }
            manager.cardInfo.fileSystem.getRoot();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // When no file system exists after the mount attempt, no listener gets a ready signal.
        if (manager.cardInfo.fileSystem != null)
        {
            // DeviceReadyCheckThread, ScanDirectoryThread and ScanNewDcimThread each lock this
            // same object, so their work on the file system does not overlap.
            synchronized (manager.cardInfo.fileSystem) {
                try
                {
                    manager.cardInfo.fileSystem.getFreeSpace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                for (DeviceListener mListener : manager.deviceListeners)
                {
                    DXTdebug.debug_brian("Set device Ready listener");
                    mListener.onDeviceReady(1);
                }
            }
        }
    }
}
