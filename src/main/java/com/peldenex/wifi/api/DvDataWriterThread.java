/*
 * Drains dvDataQueue while running is true, passing each entry and the stream given at
 * construction to writeDvData. It then waits on the queue for a notify. Writes happen inside the
 * queue lock, so producers block until a drain finishes.
 */
package com.peldenex.wifi.api;

import java.io.OutputStream;

class DvDataWriterThread extends Thread
{
    private final DxtWiFiManager manager;
    /**
     * The stream comes from the caller, and this thread never closes it.
     */
    private final OutputStream out;

    DvDataWriterThread(DxtWiFiManager manager, OutputStream out)
    {
        this.manager = manager;
        this.out = out;
    }

    @Override
    public void run()
    {
        DxtWiFiManager.DvDataInfo dvDataInfo;
        while (manager.running) {

            synchronized (manager.dvDataQueue) {

                while (manager.dvDataQueue.size() > 0) {

                    dvDataInfo = manager.dvDataQueue.get(0);
                    manager.dvDataQueue.remove(0);

                    DxtWiFiManager.writeDvData(manager, dvDataInfo, out);
                }

                try {
                    manager.dvDataQueue.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
