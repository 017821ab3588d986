/*
 * Runs the same drain-and-wait loop over dvDataQueue, processing each entry with processDvData
 * while holding the queue lock. When running turns false and the thread wakes, it sets dataState
 * to 0 and clears manager.dvDataThread.
 */
package com.peldenex.wifi.api;

class DvDataWorkerThread extends Thread
{
    private final DxtWiFiManager manager;

    DvDataWorkerThread(DxtWiFiManager manager)
    {
        this.manager = manager;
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

                    DxtWiFiManager.processDvData(manager, dvDataInfo);
                }

                try {
                    manager.dvDataQueue.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // These resets happen only after the loop ends, so while this thread runs the manager
        // still holds a reference to it.
        manager.dataState = 0;
        manager.dvDataThread = null;
    }
}
