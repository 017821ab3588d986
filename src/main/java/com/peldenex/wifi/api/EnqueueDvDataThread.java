/*
 * Appends one data entry to dvDataQueue and wakes one thread waiting on that queue. Both steps run
 * inside the queue's lock, which Object.notify requires. Only one waiter is woken.
 */
package com.peldenex.wifi.api;

class EnqueueDvDataThread extends Thread
{
    private final DxtWiFiManager manager;
    private final DxtWiFiManager.DvDataInfo dvDataInfo;

    EnqueueDvDataThread(DxtWiFiManager manager, DxtWiFiManager.DvDataInfo dvDataInfo)
    {
        this.manager = manager;
        this.dvDataInfo = dvDataInfo;
    }

    @Override
    public void run()
    {
        synchronized (manager.dvDataQueue) {

            manager.dvDataQueue.add(dvDataInfo);

            try {
                manager.dvDataQueue.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
