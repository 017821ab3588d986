/*
 * Drains manager.responseQueue in arrival order, handing each response to handleResponse while
 * holding the queue lock. It then waits on the queue until another thread notifies it. The loop
 * has no exit condition.
 */
package com.peldenex.wifi.api;

import unnamed.DataResponsePacket;

class ResponseQueueThread extends Thread
{
    private final DxtWiFiManager manager;

    ResponseQueueThread(DxtWiFiManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        DataResponsePacket response;

        while (true)
        {
            synchronized (manager.responseQueue)
            {
                while (manager.responseQueue.size() > 0)
                {
                    response = manager.responseQueue.get(0);
                    manager.responseQueue.remove(0);

                    DxtWiFiManager.handleResponse(manager, response);
                }

                try
                {
                    // wait releases the lock so producers can add to the queue. An exception here
                    // is printed, and the drain runs again.
                    manager.responseQueue.wait();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
