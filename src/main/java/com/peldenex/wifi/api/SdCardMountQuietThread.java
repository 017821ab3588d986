/*
 * Mounts the card through CardMounter and reports the result. A null file system drops
 * manager.cardInfo and sends error 101 to all device listeners. Otherwise the card is marked
 * mounted and each listener gets the root directory, and one failing listener does not stop the
 * rest. Any other exception also yields error 101 with its message.
 */
package com.peldenex.wifi.api;

import unnamed.CardMounter;
import unnamed.DeviceListener;

class SdCardMountQuietThread extends Thread
{
    private final DxtWiFiManager manager;

    SdCardMountQuietThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try {
            manager.cardInfo.fileSystem = CardMounter.mount(manager.cardInfo, true);
            if (manager.cardInfo.fileSystem == null) {
                manager.cardInfo = null;
                for (DeviceListener mListener : manager.deviceListeners)
                    mListener.onDeviceError(101, "unformated SD card");
            } else {
                manager.cardInfo.mounted = true;
                for (DeviceListener mListener : manager.deviceListeners)
                    try {
                        mListener.onRootDirectoryReady(manager.cardInfo.fileSystem.getRoot());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();

            for (DeviceListener mListener : manager.deviceListeners)
                mListener.onDeviceError(101, e.getLocalizedMessage());
        }
    }
}
