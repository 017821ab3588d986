/*
 * Fetches the root directory of the card's file system. The shared rootLoaded flag is set only if
 * that and the iterator call succeed; on failure the exception is only printed and the flag is
 * left unchanged.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

class RootLoadThread extends Thread {
    final DxtWiFiManager manager;

    RootLoadThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            DXTdebug.debug_trace("DXT: getRoot");
            FsDirectory fsDir = this.manager.cardInfo.fileSystem.getRoot();
            DXTdebug.debug_trace("DXT: getRoot end");
            DXTdebug.debug_trace("entryIterator: " + fsDir.iterator());
            DxtWiFiManager.rootLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
