/*
 * Waits for the card's file system, then, under its lock, asks findNewDcim for a directory
 * compared against the old DCIM folder given at construction. Any result goes to every file
 * listener's onScanNewFile. Nothing is sent when no directory is found.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

import unnamed.FileListener;

class ScanNewDcimThread extends Thread
{
    private final DxtWiFiManager manager;
    private final FsDirectory oldDcimFolder;

    ScanNewDcimThread(DxtWiFiManager manager, FsDirectory oldDcimFolder)
    {
        this.manager = manager;
        this.oldDcimFolder = oldDcimFolder;
    }

    @Override
    public void run()
    {
        // Polls every 100 ms with no time limit, so the thread keeps running until a file system
        // appears.
        while (manager.cardInfo.fileSystem == null)
        {
            try
            {
                Thread.sleep(100L);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (manager.cardInfo.fileSystem != null)
        {
            synchronized (manager.cardInfo.fileSystem)
            {
                try
                {
                    // The old folder is passed unchanged each time this runs; findNewDcim decides
                    // what counts as new.
                    FsDirectory directory = DxtWiFiManager.findNewDcim(manager, manager.cardInfo.fileSystem.getRoot(), oldDcimFolder);
                    if (directory != null)
                        for (FileListener mListener : manager.fileListeners)
                            mListener.onScanNewFile(directory);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
