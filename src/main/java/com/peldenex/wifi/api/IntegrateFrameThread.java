/*
 * Rebuilds one image frame from the packets of a single transfer, decodes it to a Bitmap and
 * queues it. Packet 0 must be present and carry the tag "00dc" followed by a four-byte length just
 * before its data offset. Every packet must have arrived, and the payloads must fit the buffer.
 * Each failure increments manager.lostCount and drops the frame. A decoded frame goes into
 * mjpegQueue, under that queue's lock, together with a resolution code and the transfer id.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import unnamed.DataBlockPacket;

class IntegrateFrameThread extends Thread
{
    private final DxtWiFiManager manager;
    private final DxtWiFiManager.DvDataInfo dvDataInfo;

    IntegrateFrameThread(DxtWiFiManager manager, DxtWiFiManager.DvDataInfo dvDataInfo)
    {
        this.manager = manager;
        this.dvDataInfo = dvDataInfo;
    }

    @Override
    public void run()
    {
        // This counts every attempt, including frames later counted as lost.
        manager.frameCount++;
        int lastParameterType = 0;
        int dataOffset;
        byte[] dataFCC;
        byte[] jpegTotal;
        boolean incomplete = false;

        DataBlockPacket packet = dvDataInfo.getDvData(0);
        if (packet == null) {
            // Without packet 0 the header cannot be read, so the frame is lost; each missing
            // packet index is logged along with the bytes still outstanding.
            manager.lostCount++;

            DXTdebug.debug_DvData("Lost First Frame, ID:" + dvDataInfo.getTransId() + ", total Cnt:"
                    + dvDataInfo.getPacketSize() + ", receive Cnt:" + dvDataInfo.getReceivePackets());

            for (int ii = 0; ii < dvDataInfo.getPacketSize(); ii++) {
                if (dvDataInfo.getDvData(ii) == null) {
                    DXTdebug.debug_DvDataLost("LOST ID:" + dvDataInfo.getTransId() + ", Cnt:" + ii
                            + ", lost size:" + (dvDataInfo.getTotalLen() - dvDataInfo.getReceiveLen()));
                }
            }
        } else {

            synchronized (manager.processIdList) {
                // The transfer id is recorded before the header is checked, so it is recorded even
                // for frames that are dropped later.
                manager.processIdList.add(manager.new ProcessIdList(dvDataInfo.getTransId(), 0));
            }

            packet = dvDataInfo.getDvData(0);
            // The 8 bytes before the data offset hold the tag (offset-8 to offset-5) and the
            // length (offset-4 to offset-1). The tag is decoded with the platform default charset.
            String fcc = new String(packet.getData(), packet.getDataOffset() - 8, "00dc".length());
            if (fcc.equals("00dc")) {
                dataFCC = new byte[Integer.SIZE / 8];
                System.arraycopy(packet.getData(), packet.getDataOffset() - Integer.SIZE / 8,
                        dataFCC, 0, Integer.SIZE / 8);

                // The bytes are assembled little-endian, and XOR acts as OR because the shifted
                // bytes never overlap. For example, bytes 10 27 00 00 (hex) give 10000, and adding
                // 8 gives 10008. A top byte of 0x80 or more yields a negative value, which fails
                // the < 8 test.
                int jpegTotalLen =
                        (dataFCC[3] & 0xff) << 24 ^
                        (dataFCC[2] & 0xff) << 16 ^
                        (dataFCC[1] & 0xff) << 8 ^
                        ((dataFCC[0] & 0xff) << 0);
                jpegTotalLen += 8;  // 00dc + len

                DXTdebug.debug_DvData("Integrate ID:" + dvDataInfo.getTransId() + ", jpegTotalLen:" + jpegTotalLen +
                        ", total Cnt:" + dvDataInfo.getPacketSize() + ", receive Cnt:" + dvDataInfo.getReceivePackets());

                if (jpegTotalLen < 8) {
                    manager.lostCount++;

                    DXTdebug.debug_DvData("Invalid frame length");
                } else if (dvDataInfo.getPacketSize() != dvDataInfo.getReceivePackets()) {
                    manager.lostCount++;

                    DXTdebug.debug_DvData("Data lost");
                } else {
                    // available starts at 8 to match the 8 added to the length. Packet 0
                    // contributes its length minus its data offset, and later packets contribute
                    // their data length.
                    long available = 8;
                    for (int ii = 0; ii < dvDataInfo.getPacketSize(); ii++) {
                        DataBlockPacket part = dvDataInfo.getDvData(ii);
                        if (ii == 0)
                            available += part.getLength() - part.getDataOffset();
                        else
                            available += part.getDataLength();
                    }

                    // Trace: packet 0 of length 1000 with offset 8 gives 992, plus two packets of
                    // 4500, so available is 10000. With a header length of 10008 the buffer is
                    // 10000 bytes and 9992 are copied. With a header length of 5008, the second
                    // copy would reach 5492, so the frame is marked incomplete.
                    jpegTotal = new byte[(int) Math.min(jpegTotalLen, available)];

                    int offset = 0;

                    for (int ii = 0; ii < dvDataInfo.getPacketSize(); ii++) {
                        packet = dvDataInfo.getDvData(ii);

                        dataOffset = packet.getDataOffset();

                        int len;

                        if (ii == 0)
                            len = packet.getLength() - packet.getDataOffset();
                        else
                            len = packet.getDataLength();

                        if (offset + len > jpegTotal.length) {
                            incomplete = true;
                            manager.lostCount++;
                            break;
                        }

                        System.arraycopy(packet.getData(), dataOffset, jpegTotal,
                                offset, len);
                        offset += len;
                    }

                    if (!incomplete) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, which choose the code and the
                        // sample size for the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(jpegTotal, 0, jpegTotal.length, options);

                        // 1920x1080 maps to code 4 and 1440x1080 to code 3, both decoded at half
                        // size. 1280x720 maps to 2 and 848x480 to 1. 640x480, 384x288 and any
                        // other size map to 0.
                        if (options.outWidth == 1920 && options.outHeight == 1080) {
                            lastParameterType = 4;
                            options.inSampleSize = 2;
                        } else {
                            if (options.outWidth == 1440 && options.outHeight == 1080) {
                                lastParameterType = 3;
                                options.inSampleSize = 2;
                            } else {
                                if (options.outWidth == 1280 && options.outHeight == 720) {
                                    lastParameterType = 2;
                                } else {
                                    if (options.outWidth == 848 && options.outHeight == 480) {
                                        lastParameterType = 1;
                                    } else {
                                        if (options.outWidth == 640 && options.outHeight == 480) {
                                            lastParameterType = 0;
                                        } else {
                                            if (options.outWidth == 384 && options.outHeight == 288) {
                                                lastParameterType = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegTotal, 0, jpegTotal.length, options);
                        // A whole frame that does not decode is lost too, and nothing is queued.
                        if (bitmap == null) {
                            manager.lostCount++;
                            return;
                        }
                        MjpegInfo mjpegInfo = new MjpegInfo(bitmap, lastParameterType, dvDataInfo.getTransId());

                        synchronized (manager.mjpegQueue) {
                            manager.mjpegQueue.add(mjpegInfo);
                        }
                    }
                }
            } else {
                DXTdebug.debug_DvData("Not 00dc, ID:" + dvDataInfo.getTransId() + ", total Cnt:" + dvDataInfo.getPacketSize() +
                        ", receive Cnt:" + dvDataInfo.getReceivePackets() + ", offset:" + packet.getDataOffset());

                // Packet 0 is present but its tag differs, so the frame is counted as lost.
                manager.lostCount++;
            }
        }
    }
}
