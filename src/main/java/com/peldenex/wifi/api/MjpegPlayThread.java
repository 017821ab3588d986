/*
 * Plays an MJPEG AVI as a series of bitmaps, using the index table already parsed in the manager's
 * aviParser. From the start frame it reads each indexed video chunk from the card, decodes it and
 * sends the bitmap and frame number to every connection listener with status 2. It steps four
 * frames at a time or jumps to a requested seek frame. A stop request ends playback quietly;
 * passing the total frame count reports status 3 with no image.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

import unnamed.ConnectionListener;

class MjpegPlayThread extends Thread {
    final DxtWiFiManager manager;
    final MjpgPlayInfo mjpgPlayInfo;

    MjpegPlayThread(DxtWiFiManager manager, MjpgPlayInfo mjpgPlayInfo) {
        super();
        this.manager = manager;
        this.mjpgPlayInfo = mjpgPlayInfo;
    }

    @Override
    public void run() {
        int currPlayFrame = this.mjpgPlayInfo.playStartFrame;
        FsDirectoryEntry entry = this.mjpgPlayInfo.entry;
        this.manager.mjpegPlaying = true;
        // Without a valid index table nothing is played, no status is reported and the playing
        // flag is cleared again.
        if (this.manager.aviParser.aviFile.indexTable.isParsed()) {
            MjpegPlayIndex prevFrame = null;
            // Kept across frames so a frame sharing the previous offset reuses the last decoded image
            Bitmap bmp = null;
            // The loop ends through the stop branch's break, or when mjpegPlaying is cleared by
            // the end branch or by any other code.
            while (this.manager.mjpegPlaying) {
                if (this.manager.mjpegStopRequested) {
                    this.manager.mjpegStopRequested = false;
                    this.manager.mjpegPlaying = false;
                    DXTdebug.debug_brian("exit mjpgStopByUser");
                    break;
                } else if (currPlayFrame < this.manager.aviParser.aviFile.hdrlList.mainHeader.totalFrames) {
                    // cur starts as prevFrame so it has a value in the IOException handler below.
                    MjpegPlayIndex cur = prevFrame;
                    try {
                        cur = (MjpegPlayIndex) this.manager.aviParser.aviFile.indexTable.videoIndex.get(currPlayFrame);
                        // Index entries with length 0 are skipped forward one at a time through
                        // the end check above, so empty entries at the end end the playback.
                        if (cur.len == 0) {
                            currPlayFrame++;
                            continue;
                        }
                        boolean bDercodeFail = false;
                        // The first frame always reads, since prevFrame starts null.
                        if (prevFrame == null || prevFrame.offset != cur.offset) {
                            ByteArrayOutputStream aviFileOut = new ByteArrayOutputStream();
                            // Reads the chunk length rounded up to sectors, e.g. len 1500 reads 3
                            // sectors, 1536 bytes.
                            int leftSectorNum = (int) Math.ceil(((float) cur.len) / 512.0f);
                            int offset = 8;
                            ByteBuffer buff = ByteBuffer.allocate(leftSectorNum * 512);
                            // File position = cur.offset + 8 + moviList.offset + 8. For
                            // example, offset 4 with moviList.offset 2048 reads from 2068.
                            entry.getFile().read(cur.offset + offset + (this.manager.aviParser.aviFile.moviList.offset + offset), buff);
                            ((Buffer) buff).rewind();
                            aviFileOut.write(buff.array());
                            try {
                                bmp = DxtWiFiManager.decodeJpeg(this.manager, aviFileOut);
                                bDercodeFail = false;
                            } catch (IOException e) {
                                // A failed decode sends nothing for this frame, but playback still
                                // advances below.
                                bDercodeFail = true;
                                DXTdebug.debug_exception(e.getMessage());
                                e.printStackTrace();
                                bmp = null;
                            }
                            aviFileOut.close();
                        }
                        if (!bDercodeFail) {
                            MjpegPreviewInfo mjpegInfo = new MjpegPreviewInfo(bmp, currPlayFrame);
                            // While a seek is pending, the decoded frame is not sent and playback
                            // jumps to seekFrame instead.
                            if (!this.manager.seekRequested) {
                                Iterator it = this.manager.connectionListeners.iterator();
                                while (it.hasNext()) {
                                    ((ConnectionListener) it.next()).onMjpegPlayStatus(2, mjpegInfo);
                                }
                            }
                        }
                        if (this.manager.seekRequested) {
                            this.manager.seekRequested = false;
                            currPlayFrame = this.manager.seekFrame;
                        } else {
                            // Normal playback shows every fourth frame, e.g. from frame 10 it goes
                            // to 10, 14, 18.
                            currPlayFrame += 4;
                        }
                        prevFrame = cur;
                    } catch (IOException e2) {
                        DXTdebug.debug_exception(e2.getMessage());
                        e2.printStackTrace();
                        prevFrame = cur;
                    }
                } else {
                    // Clearing the flag ends the loop after this pass, so status 3 is sent once.
                    this.manager.mjpegPlaying = false;
                    Iterator it2 = this.manager.connectionListeners.iterator();
                    while (it2.hasNext()) {
                        ((ConnectionListener) it2.next()).onMjpegPlayStatus(3, null);
                    }
                    DXTdebug.debug_brian("exit frame currPlayFrame:" + currPlayFrame);
                }
            }
            // Clears a stop request that came after playback ended, so a new playback thread does
            // not stop at once.
            this.manager.mjpegStopRequested = false;
            DXTdebug.debug_brian("exit mjpgPlaying");
            return;
        }
        this.manager.mjpegPlaying = false;
        DXTdebug.debug_exception("tableInfo false");
    }
}
