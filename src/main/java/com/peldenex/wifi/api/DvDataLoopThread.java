/*
 * Consumes dvDataQueue while manager.running is true. Each pass removes entries from the front and
 * hands them to processDvData while holding the queue lock. It then waits on the queue for a
 * notify from a producer such as EnqueueDvDataThread.
 */
package com.peldenex.wifi.api;

class DvDataLoopThread extends Thread
{
    private final DxtWiFiManager manager;

    DvDataLoopThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        DxtWiFiManager.DvDataInfo dvDataInfo;

        // running is checked only after a wake-up, so a stop takes effect on the next notify.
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
    }
}
