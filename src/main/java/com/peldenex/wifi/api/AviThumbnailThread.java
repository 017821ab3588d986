/*
 * Builds a thumbnail for the head entry of the manager's thumbnail queue when its name has an AVI
 * extension. It reads the file in sector-sized chunks into a growing buffer and re-parses after
 * each read until the parser stops asking for data. It then reads the frame chunk at the play
 * index, decodes it and hands the bitmap to every file listener. Whatever the outcome, the queue
 * head is removed, the shared dataSending flag is cleared and a waiter on that flag is woken.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

import unnamed.FileListener;
import unnamed.AviParser;

class AviThumbnailThread extends Thread {
    final DxtWiFiManager manager;

    AviThumbnailThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            FsDirectoryEntry entry = this.manager.thumbnailQueue.get(0);
            AviParser aviParser = new AviParser();
            DXTdebug.debug_brian("fileName" + entry.getName());
            DXTdebug.fileLog("fileName: " + entry.getName());
            if (AviParser.hasAviExtension(entry.getName())) {
                ByteArrayOutputStream aviFileOut = new ByteArrayOutputStream();
                // Rounds the file length up to whole 512-byte sectors, e.g. 1300 bytes gives 3
                // sectors.
                int leftSectorNum = (int) Math.ceil((float) entry.getFile().getLength() / 512.0f);
                // The first read is capped at 10 sectors when the card has an alternate source and
                // at 64 otherwise, and never at more sectors than the file holds.
                int maxSectorNum = Math.min(leftSectorNum, this.manager.cardInfo.alternateSource != null ? 10 : 64);
                int offset = 0;
                while (leftSectorNum > 0) {
                    DXTdebug.debug_brian("alloc size:" + (maxSectorNum * 512));
                    // The whole backing array is appended below, so each pass grows the output by
                    // maxSectorNum * 512 bytes.
                    ByteBuffer buff = ByteBuffer.allocate(maxSectorNum * 512);
                    entry.getFile().read(offset, buff);
                    DXTdebug.debug_brian("1. read Done!!");
                    ((Buffer) buff).rewind();
                    DXTdebug.debug_brian("out size:" + aviFileOut.size());
                    aviFileOut.write(buff.array());
                    // On each pass the parser gets everything read so far, not just the new chunk.
                    aviParser.parseAvi(aviFileOut.toByteArray(), false);
                    if (aviParser.needsMoreData) {
                        aviParser.needsMoreData = false;
                        // When the parser asks for more, the next read starts right after the
                        // bytes read so far. It is sized to requiredDataLength rounded up to
                        // sectors, e.g. 1000 bytes gives 2 sectors, so 1024 bytes are read at the
                        // new offset.
                        leftSectorNum -= maxSectorNum;
                        offset += 512 * maxSectorNum;
                        DXTdebug.debug_brian("mjpegCodec.needDataLen:" + aviParser.requiredDataLength);
                        maxSectorNum = (int) Math.ceil(((float) aviParser.requiredDataLength) / 512.0f);
                        // An abort request stops the loading and is reset here after ending this
                        // loop.
                        if (DxtWiFiManager.abortRequested.get()) {
                            DxtWiFiManager.abortRequested.set(false);
                            break;
                        }
                    } else {
                        if (aviParser.isMjpeg()) {
                            DXTdebug.debug_brian("isMjpgAvi");
                        } else {
                            DXTdebug.debug_brian("unknown avi format");
                        }
                        // Once the parser needs no more data the loop ends, whatever format was
                        // found.
                        break;
                    }
                }
                DXTdebug.debug_Shun("load Done~!");
                DXTdebug.fileLog("start to BMP");
                // A thumbnail is made only when the file parsed as MJPEG and the play index points
                // at a video chunk; the duration is stored in videoTimes before decoding.
                if (aviParser.isMjpeg() && aviParser.aviFile.moviList.playIndex.isVideo) {
                    DxtWiFi.videoTimes.put(entry, aviParser.aviFile.hdrlList.getDurationSeconds());
                    leftSectorNum = (int) Math.ceil(((float) aviParser.aviFile.moviList.playIndex.len) / 512.0f);
                    aviFileOut.reset();
                    ByteBuffer buffer = ByteBuffer.allocate(512 * leftSectorNum);
                    // Starts 8 bytes past the indexed offset and reads the chunk length rounded up
                    // to whole sectors.
                    entry.getFile().read(aviParser.aviFile.moviList.playIndex.offset + 8, buffer);
                    ((Buffer) buffer).rewind();
                    aviFileOut.write(buffer.array());
                    Bitmap bmp;
                    // A chunk that does not decode gives no thumbnail; the head is still removed.
                    try {
                        bmp = DxtWiFiManager.decodeJpeg(this.manager, aviFileOut);
                    } catch (Exception e) {
                        bmp = null;
                    }
                    if (bmp != null) {
                        Iterator it2 = this.manager.fileListeners.iterator();
                        while (it2.hasNext()) {
                            ((FileListener) it2.next()).onThumbnailImageLoaded(entry, bmp);
                        }
                    }
                }
                aviFileOut.close();
            }
            // The head is removed only if the queue still holds one.
            if (this.manager.thumbnailQueue.size() > 0) {
                this.manager.thumbnailQueue.remove(0);
            }
            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false)");
        } catch (Exception e2) {
            e2.printStackTrace();
            if (this.manager.thumbnailQueue.size() > 0) {
                this.manager.thumbnailQueue.remove(0);
            }
            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_brian("DXT: doGetThumbnails,getDataSending.set(false),Exception:" + e2);
        }
        // notify needs the monitor of dataSending, so it is taken here; this runs after both the
        // normal and the failed path.
        synchronized (DxtWiFiManager.dataSending) {
            DxtWiFiManager.dataSending.notify();
        }
    }
}
