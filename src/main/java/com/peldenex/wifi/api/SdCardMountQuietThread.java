package com.peldenex.wifi.api;

import unnamed.CardMounter;
import unnamed.DeviceListener;

/**
 * Same mount as SdCardMountThread, but without the timing and debug logging.
 */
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
            manager.card.fileSystem = CardMounter.mount(manager.card, true);
            if (manager.card.fileSystem == null) {
                // A null mount result drops the card reference and reports error 101.
                manager.card = null;
                for (DeviceListener mListener : manager.deviceListeners)
                    mListener.onDeviceError(101, "unformated SD card");
            } else {
                manager.card.mounted = true;
                // Each listener is guarded, so one that throws does not stop the rest.
                for (DeviceListener mListener : manager.deviceListeners)
                    try {
                        mListener.onRootDirectoryReady(manager.card.fileSystem.getRoot());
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
