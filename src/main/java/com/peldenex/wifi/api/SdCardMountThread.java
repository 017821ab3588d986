/*
 * Mounts the card's file system through CardMounter, times the mount and reports the outcome to
 * device listeners. When no file system results or mounting throws, listeners get error 101.
 * Otherwise the card is marked mounted and each listener receives the root directory.
 */
package com.peldenex.wifi.api;

import unnamed.CardMounter;
import unnamed.DeviceListener;

class SdCardMountThread extends Thread
{
    private final DxtWiFiManager manager;

    SdCardMountThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try
        {
            // timeSpent holds the start time until it is reused for the elapsed time; for example,
            // a start of 1000 and an end of 1350 log 350 ms.
            long timeSpent = System.currentTimeMillis();
            manager.cardInfo.fileSystem = CardMounter.mount(manager.cardInfo, true);
            if (manager.cardInfo.fileSystem == null)
            {
                // A null mount result drops the card reference, so any later use of manager.cardInfo
                // sees null.
                manager.cardInfo = null;

                DXTdebug.debug_exception("unsupported SD card");
                for (DeviceListener mListener : manager.deviceListeners)
                    mListener.onDeviceError(101, "unformated SD card");
            } else
            {
                // mounted is set before listeners run, so the threads that check it
                // (DeviceReadyCheckThread, ScanDirectoryThread) skip remounting.
                manager.cardInfo.mounted = true;
                timeSpent = System.currentTimeMillis() - timeSpent;

                DXTdebug.debug_read("DXT: time spent for construc exFat:" + timeSpent);

                for (DeviceListener mListener : manager.deviceListeners)
                    try
                    {
                        // Each listener has its own try, so a failed root lookup or listener is
                        // printed without stopping the others.
                        mListener.onRootDirectoryReady(manager.cardInfo.fileSystem.getRoot());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            for (DeviceListener mListener : manager.deviceListeners)
                mListener.onDeviceError(101, e.getLocalizedMessage());
        }
    }
}
