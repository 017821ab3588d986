package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.FileListener;

/**
 * Waits for a file system, then reports the first new image found with onFileLoading(entry, 0, 0).
 */
class NewImageThread extends Thread
{
    private final DxtWiFiManager manager;

    NewImageThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        // Polls every 100 ms while the card has no file system, for at most 120 s as the start's
        // own wait does; a mount that found none drops the card, which ends the wait too.
        int cnt = 1200;
        while (manager.cardInfo != null && manager.cardInfo.fileSystem == null && --cnt > 0)
        {
            try
            {
                Thread.sleep(100L);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (manager.cardInfo == null || manager.cardInfo.fileSystem == null)
            return;

        // Holding the file system monitor serializes this search with the scan threads that lock
        // the same object.
        synchronized (manager.cardInfo.fileSystem)
        {
            try
            {
                FsDirectoryEntry entry = DxtWiFiManager.findNewImage(manager, manager.cardInfo.fileSystem.getRoot());
                if (entry != null)
                {
                    DXTdebug.debug_read("DXT: newImage found,onFileLoading");
                    for (FileListener mListener : manager.fileListeners)
                        mListener.onFileLoading(entry, 0, 0);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
