/*
 * Builds a thumbnail, with size arguments 80 by 80, for the entry at the head of thumbnailQueue.
 * It reads the file a chunk at a time until makeThumbnail succeeds, and on success every file
 * listener gets onThumbnailImageLoaded. On every path the head is removed, dataSending is cleared
 * and one waiter on dataSending is woken. RAW files are dequeued without being read.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.FileListener;
import unnamed.RawParser;

class ThumbnailThread extends Thread
{
    private final DxtWiFiManager manager;

    ThumbnailThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try
        {
            // The entry stays queued until the end. An empty queue throws into the catch, which
            // still clears dataSending.
            FsDirectoryEntry entry = manager.thumbnailQueue.get(0);

            if (!RawParser.isRawFile(entry.getName()))
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // remaining file length in 512-byte sectors
                int sectorRead = (int) Math.ceil((float) entry.getFile().getLength() / 512.0);

                Bitmap result = null;
                boolean firstRead = true;

                int offset = 0;
                int read;
                ByteBuffer blockBuffer;

                // read at most 512 KiB while trying to decode a thumbnail
                while (sectorRead > 0 && offset < 524288)
                {
                    // The first read is 64 sectors, or 24 when cardInfo is known. Later reads are
                    // 64 sectors or maxBlocks*2. A 10000-byte file is 20 sectors, so it takes a
                    // single read of its 10000 bytes.
                    int blockCount = 64;
                    if (firstRead)
                    {
                        if (manager.cardInfo.alternateSource != null)
                            blockCount = 24;
                        read = Math.min(sectorRead, blockCount);

                        firstRead = false;
                    } else
                    {
                        if (manager.cardInfo.alternateSource != null)
                            blockCount = manager.cardInfo.alternateSource.blockCount * 2;
                        read = Math.min(sectorRead, blockCount);
                    }

                    // Reads are whole 512-byte sectors, the last one cut at the end of the file.
                    // Each decode attempt sees all bytes read so far.
                    int readLength = read * 512;
                    // The buffer is cut to the bytes left in the file. For example, a 100000-byte
                    // file is 196 sectors; with no alternateSource the reads are 64, 64, 64 and 4
                    // sectors, and the last buffer is 100000 - 98304 = 1696 bytes instead of 2048.
                    blockBuffer = ByteBuffer.allocate((int) Math.min(readLength, entry.getFile().getLength() - offset));

                    entry.getFile().read(offset, blockBuffer);
                    ((Buffer) blockBuffer).rewind();
                    // allocate sized the array exactly, so the whole backing array is the data
                    // just read.
                    bos.write(blockBuffer.array());

                    try
                    {
                        // Decode failures are swallowed and treated like a null result, so a
                        // partial file simply leads to another read.
                        result = DxtWiFiManager.makeThumbnail(manager, entry, bos, 80, 80);
                    } catch (Exception ignored)
                    {

                    }

                    if (result != null)
                    {
                        break;
                    } else
                    {
                        sectorRead -= read;
                        offset += readLength;

                        // The abort flag is checked only after a failed attempt and is reset here,
                        // so each request stops a single thumbnail.
                        if (DxtWiFiManager.abortRequested.get())
                        {
                            DxtWiFiManager.abortRequested.set(false);
                            break;
                        }
                    }
                }

                if (result != null)
                {
                    DXTdebug.debug_read("DXT: doGetThumbnails:" + entry);

                    for (FileListener mListener : manager.fileListeners)
                        mListener.onThumbnailImageLoaded(entry, result);
                }
            }

            manager.thumbnailQueue.remove(0);

            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false)");
        } catch (Exception e)
        {
            e.printStackTrace();

            if (manager.thumbnailQueue.size() > 0)
                manager.thumbnailQueue.remove(0);

            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false),Exception");
        }

        // Object.notify must hold the monitor of dataSending. It wakes one waiter after the flag
        // has been set false on both paths.
        synchronized (DxtWiFiManager.dataSending)
        {
            DxtWiFiManager.dataSending.notify();
        }
    }
}
