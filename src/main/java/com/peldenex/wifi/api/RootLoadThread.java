package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

class RootLoadThread extends Thread {
    final DxtWiFiManager this$0;

    RootLoadThread(DxtWiFiManager dxtWiFiManager) {
        super();
        this.this$0 = dxtWiFiManager;
    }

    @Override
    public void run() {
        try {
            DXTdebug.debug_trace("DXT: getRoot");
            FsDirectory fsDir = this.this$0.cardInfo.fileSystem.getRoot();
            DXTdebug.debug_trace("DXT: getRoot end");
            // Calls iterator() on the root as well as reading it.
            DXTdebug.debug_trace("entryIterator: " + fsDir.iterator());
            // Set only if getRoot and iterator() both finish without throwing. On failure it keeps
            // its previous value.
            DxtWiFiManager.rootLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
