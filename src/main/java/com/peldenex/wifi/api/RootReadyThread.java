/*
 * Initialises the card, hands each device listener the root directory and, for the two WCVR device
 * types, also sends onDeviceReady(1); the sector cache is then cleared. A failure outside the
 * per-listener try reports error 101 to every listener.
 */
package com.peldenex.wifi.api;

import unnamed.DeviceListener;

class RootReadyThread extends Thread
{
    private final DxtWiFiManager manager;

    RootReadyThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try {
            manager.cardInfo.initialize();

            // notify user with root directory
            for (DeviceListener deviceListener : manager.deviceListeners) {
                try {
                    deviceListener.onRootDirectoryReady(manager.cardInfo.fileSystem.getRoot());

                    // This is exact equality rather than a bit test, so a deviceType with extra
                    // bits set gets no ready call. The ready call sits in the same try as the root
                    // callback, so a listener whose root callback throws gets no ready call.
                    if (DxtWiFiManager.deviceType == DxtWiFi.LIB_MODE_WCVR_DUAL ||
                            DxtWiFiManager.deviceType == DxtWiFi.LIB_MODE_WCVR_HD)
                        deviceListener.onDeviceReady(1);
                } catch (Exception e) {
                    DXTdebug.debug_exception(e.getMessage());
                    e.printStackTrace();
                }
            }

            DxtWiFiManager.sectorCache.clear();
        } catch (Exception e) {
            DXTdebug.debug_exception(e.getMessage());
            e.printStackTrace();

            for (DeviceListener mListener : manager.deviceListeners)
                mListener.onDeviceError(101, e.getLocalizedMessage());
        }
    }
}
