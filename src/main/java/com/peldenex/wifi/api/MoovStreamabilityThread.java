/*
 * Decides whether a video file can be streamed by searching for the four bytes "moov" near its
 * start. The result goes to every video file listener through onStreamingModeCallback. A match
 * reports true and returns at once; no match, or any exception while reading, reports false.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class MoovStreamabilityThread extends Thread {
    final DxtWiFiManager manager;
    final FsDirectoryEntry entry;

    MoovStreamabilityThread(DxtWiFiManager manager, FsDirectoryEntry entry) {
        super();
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public void run() {
        // Clears any earlier abort request; the search itself never checks it.
        DxtWiFiManager.abortRequested.set(false);
        char[] moov = new char[]{'m', 'o', 'o', 'v'};
        try {
            // Only the first two blocks (or the whole of a shorter file) are searched. A "moov"
            // that appears later reports false.
            ByteBuffer dst = ByteBuffer.allocateDirect((int) Math.min(this.manager.cardInfo.getBlockSize() * 2, this.entry.getFile().getLength()));
            this.entry.getFile().read(0, dst);
            ((Buffer) dst).rewind();
            int moovNum = 0;
            while (dst.hasRemaining()) {
                if (dst.get() == moov[moovNum]) {
                    moovNum++;
                    if (moovNum == moov.length) {
                        DXTdebug.debug_http("DXT: It's a streamable video");
                        for (DxtWiFiManager.VideoFileListener cb : this.manager.videoFileListeners) {
                            cb.onStreamingModeCallback(this.entry, true);
                        }
                        return;
                    }
                } else {
                    moovNum = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DXTdebug.debug_http("DXT: It's not a streamable video");
        for (DxtWiFiManager.VideoFileListener cb : this.manager.videoFileListeners) {
            cb.onStreamingModeCallback(this.entry, false);
        }
    }
}
