/*
 * Mounts the card if needed, then scans from the root with scanDcim while holding the file
 * system's lock. A found directory goes to every file listener's onScanNewFile; a null result
 * sends onScanDone instead. A mount or root IOException is only printed, and when no file system
 * exists nothing is reported.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

import java.io.IOException;

import unnamed.FileListener;

class ScanDirectoryThread extends Thread
{
    private final DxtWiFiManager manager;

    ScanDirectoryThread(DxtWiFiManager manager)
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

        if (manager.cardInfo.fileSystem != null)
        {
            synchronized (manager.cardInfo.fileSystem)
            {
                try
                {
                    FsDirectory directory = DxtWiFiManager.scanDcim(manager, manager.cardInfo.fileSystem.getRoot());
                    if (directory != null)
                        for (FileListener mListener : manager.fileListeners)
                            mListener.onScanNewFile(directory);
                    else
                        for (FileListener mListener : manager.fileListeners)
                            mListener.onScanDone();
                } catch (Exception e)
                {
                    // Exceptions from the scan or from a listener are printed, and no onScanDone
                    // follows.
                    e.printStackTrace();
                }
            }
        }
    }
}
