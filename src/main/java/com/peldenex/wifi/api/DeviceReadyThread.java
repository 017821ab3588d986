/*
 * Initialises the card and gives each device listener the root directory. When deviceType has the
 * sport-camera bit set, it also sends every listener onDeviceReady(1), then clears the sector
 * cache. A failure outside the per-listener try reports error 101 with the exception's message to
 * all listeners, and the cache is then not cleared.
 */
package com.peldenex.wifi.api;

import unnamed.DeviceListener;

class DeviceReadyThread extends Thread
{
    private final DxtWiFiManager manager;

    DeviceReadyThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try {
            manager.cardInfo.initialize();

            for (DeviceListener deviceListener : manager.deviceListeners) {
                // Each listener has its own try, so a failed root lookup or a failing listener is
                // logged and the remaining listeners still get the call.
                try {
                    deviceListener.onRootDirectoryReady(manager.cardInfo.fileSystem.getRoot());
                } catch (Exception e) {
                    DXTdebug.debug_exception(e.getMessage());
                    e.printStackTrace();
                }
            }

            // This is a masked test, so other mode bits may also be set. Ready calls go out only
            // after every listener has had its root directory.
            if ((DxtWiFiManager.deviceType & DxtWiFi.LIB_MODE_SPORT_CAM) == DxtWiFi.LIB_MODE_SPORT_CAM)
            {
                for (DeviceListener deviceListener : manager.deviceListeners) {
                    DXTdebug.debug_brian("Set device Ready listener");
                    deviceListener.onDeviceReady(1);
                }
            }
            // Clear cache
            DxtWiFiManager.sectorCache.clear();
        } catch (Exception e) {
            DXTdebug.debug_exception(e.getMessage());

            for (DeviceListener mListener : manager.deviceListeners)
                mListener.onDeviceError(101, e.getLocalizedMessage());
        }
    }
}
