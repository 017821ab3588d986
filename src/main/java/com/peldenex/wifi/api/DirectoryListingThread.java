/*
 * Delivers the directory entry at the head of directoryQueue to every device listener. It then
 * removes that entry and clears the shared dataSending flag.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.DeviceListener;

class DirectoryListingThread extends Thread
{
    private final DxtWiFiManager manager;

    DirectoryListingThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try
        {
            // The head is read here but removed only after the listeners return. Any exception,
            // including one from an empty queue, goes to the catch. The catch still removes the
            // head when one exists and clears dataSending, so a failing entry does not stay at the
            // front.
            FsDirectoryEntry entry = manager.directoryQueue.get(0);
            DXTdebug.debug_GetDir("entry:" + entry);
            DXTdebug.debug_GetDir("directory:" + entry.getDirectory());
            for (DeviceListener mListener : manager.deviceListeners)
                mListener.onDirectoryReady(entry);

            manager.directoryQueue.remove(0);

            DxtWiFiManager.dataSending.set(false);
        } catch (Exception e)
        {
            e.printStackTrace();

            if (manager.directoryQueue.size() > 0)
                manager.directoryQueue.remove(0);

            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_exception("DXT: doGetDirectories,getDataSending.set(false), exception");
        }
    }
}
