package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

import java.util.Iterator;

import unnamed.FileListener;

class NewDirectoryThread extends Thread {
    final DxtWiFiManager manager;

    NewDirectoryThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        // Polls every 100 ms while the card has no file system, for at most 120 s as the start's
        // own wait does; a mount that found none drops the card, which ends the wait too.
        int cnt = 1200;
        while (this.manager.cardInfo != null && this.manager.cardInfo.fileSystem == null && --cnt > 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on its own thread so the caller does not wait for the file system to be ready.
        if (this.manager.cardInfo != null && this.manager.cardInfo.fileSystem != null) {
            // Holds the file system's monitor while the root is read and every listener is called.
            // Other code synchronized on the same object waits until this finishes.
            synchronized (this.manager.cardInfo.fileSystem) {
                try {
                    FsDirectory directory = DxtWiFiManager.scanDcim(this.manager, this.manager.cardInfo.fileSystem.getRoot());
                    Iterator it = this.manager.fileListeners.iterator();
                    while (it.hasNext()) {
                        ((FileListener) it.next()).onScanNewFile(directory);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
