/*
 * Listens on a UDP port on its own thread, parses each datagram by its command code and passes the
 * result to the listeners registered for that kind of message. The constructor binds the socket
 * and starts the thread at once, so datagrams can arrive before any listener is added; those
 * simply meet empty lists. Each listener kind has its own list, locked both when registering and
 * when dispatching, and its own bit in listenerFlags that is set while that list is non-empty.
 * close stops the loop by clearing the thread reference and then closing the socket.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class DxtReceiver implements Runnable {
    /**
     * Field initializers run before this body, so every listener list already exists when the new
     * thread first calls dispatchPacket. A bind failure is printed and rethrown, and in that case
     * no thread is started.
     */
    public DxtReceiver(int port) throws SocketException {
        try {
            socket = new DatagramSocket(port);
            thread = new Thread(this);
            thread.start();
        } catch (SocketException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void run() {
        // The loop continues only while the running thread is the one stored in thread; close sets
        // that field to null, and because it is volatile the receiver thread sees the change on
        // its next check.
        while (Thread.currentThread() == thread) {
            // A fresh array per datagram means a parsed packet that keeps a reference to its data
            // is not overwritten by the next receive.
            byte[] buf = new byte[PacketUtil.bufferSize];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // Receive errors are swallowed, including the exception raised when close shuts the
            // socket during a blocking receive; the loop condition then decides whether to go on.
            try {
                socket.receive(packet);
                dispatchPacket(packet);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets or clears one bit of listenerFlags under this object's lock. Every caller already holds
     * the matching list's lock, so the lock order is always the list first, then this object.
     */
    private synchronized void setFlag(boolean value, int bit) {
        if (value)
            listenerFlags |= bit;
        else
            listenerFlags &= ~bit;
    }

    /**
     * Bit layout: 0 packet, 1 card info, 2 data block, 3 DV status, 4 DV query, 5 data response, 6
     * new data, 7 WiFi info, 8 password type, 9 data ack. For example, card info and data block
     * listeners alone give 2 + 4 = 6.
     */
    public synchronized int getListenerFlags() {
        return listenerFlags;
    }

    public void addPacketListener(PacketListener listener) {
        synchronized (packetListeners) {
            packetListeners.add(listener);
            setFlag(true, 1 << 0);
        }
    }

    /**
     * The bit is recomputed from the list itself: with two packet listeners, removing one leaves
     * bit 0 set, and removing the second clears it.
     */
    public void removePacketListener(PacketListener listener) {
        synchronized (packetListeners) {
            packetListeners.remove(listener);
            setFlag(!packetListeners.isEmpty(), 1 << 0);
        }
    }

    public void addCardInfoListener(CardInfoListener listener) {
        synchronized (cardInfoListeners) {
            cardInfoListeners.add(listener);
            setFlag(true, 1 << 1);
        }
    }

    public void removeCardInfoListener(CardInfoListener listener) {
        synchronized (cardInfoListeners) {
            cardInfoListeners.remove(listener);
            setFlag(!cardInfoListeners.isEmpty(), 1 << 1);
        }
    }

    /**
     * This registration and the ones below only set their bits; nothing in this class clears bits
     * 2 to 9.
     */
    public void addDataPacketListener(DataPacketListener listener) {
        synchronized (dataPacketListeners) {
            dataPacketListeners.add(listener);
            setFlag(true, 1 << 2);
        }
    }

    public void addResponseListener(DvStatusHandler listener) {
        synchronized (responseListeners) {
            responseListeners.add(listener);
            setFlag(true, 1 << 3);
        }
    }

    public void addQueryListener(DvQueryHandler listener) {
        synchronized (queryListeners) {
            queryListeners.add(listener);
            setFlag(true, 1 << 4);
        }
    }

    public void addDataListener(DataListener listener) {
        DXTdebug.debug_trace("DXT: addDataPacketListener:" + listener);
        synchronized (dataListeners) {
            dataListeners.add(listener);
            setFlag(true, 1 << 5);
        }
    }

    public void addNewDataListener(NewDataListener listener) {
        synchronized (newDataListeners) {
            newDataListeners.add(listener);
            setFlag(true, 1 << 6);
        }
    }

    public void addWifiInfoListener(PacketCallback listener) {
        synchronized (wifiInfoListeners) {
            wifiInfoListeners.add(listener);
            setFlag(true, 1 << 7);
        }
    }

    public void addPasswordListener(WiFiInfoHandler listener) {
        synchronized (passwordListeners) {
            passwordListeners.add(listener);
            setFlag(true, 1 << 8);
        }
    }

    public void addStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.add(listener);
            setFlag(true, 1 << 9);
        }
    }

    /**
     * deviceId is compared against the address of new-data packets; it is null until set here.
     */
    public void setDeviceId(String value) {
        deviceId = value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /**
     * Clearing thread first makes the loop condition fail once the closed socket makes receive
     * throw. Exceptions from close itself are ignored.
     */
    public void close() {
        thread = null;
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the receiver thread. Every datagram first notifies all PacketListeners, whatever its
     * command; then the command code selects one parser and one listener list, and unknown codes
     * go no further. Handlers run while their list's lock is held, so a slow handler delays the
     * next receive and blocks registration of that kind.
     */
    private void dispatchPacket(DatagramPacket packet) {
        int command = PacketUtil.getPacketCommand(packet);

        synchronized (packetListeners) {
            for (Object obj : packetListeners) {
                PacketListener listener = (PacketListener) obj;
                listener.onPacket();
            }
        }

        switch (command) {
            case 1: // card info
            {
                CardInfoPacket cardInfoPacket = new CardInfoPacket(packet.getData(), packet.getLength());
                // Only packets that pass isValid reach card info listeners; invalid ones are only
                // logged.
                if (cardInfoPacket.isValid()) {
                    cardInfoPacket.dump(true);
                    synchronized (cardInfoListeners) {
                        for (Object obj : cardInfoListeners) {
                            CardInfoListener listener = (CardInfoListener) obj;
                            listener.handle(cardInfoPacket);
                        }
                    }
                } else {
                    DXTdebug.debug_trace("DXT: 錯誤的CardInfo資料");
                }
            }
                break;
            case 66: // data block
            {
                DataBlockPacket dataBloclPacket = new DataBlockPacket(packet.getData(), packet.getLength());
                // packetCount counts every command 66 datagram and validPacketCount only those
                // that pass isValid, so their difference is the number of rejected data blocks.
                packetCount++;
                if (dataBloclPacket.isValid()) {
                    validPacketCount++;

                    synchronized (dataPacketListeners) {
                        for (Object obj : dataPacketListeners) {
                            DataPacketListener listener = (DataPacketListener) obj;
                            listener.handle(dataBloclPacket);
                        }
                    }
                }
            }
                break;
            case 4: { // data response
                DataResponsePacket packetResponse = new DataResponsePacket(packet.getData(), packet.getLength());

                if (packetResponse.isValid()) {
                    packetResponse.dump(false);

                    synchronized (dataListeners) {
                        for (Object obj : dataListeners) {
                            DataListener listener = (DataListener) obj;
                            listener.handle(packetResponse);
                        }
                    }
                } else {
                    DXTdebug.debug_trace("錯誤的Data資料");
                }

            }
                break;
            case 67: { // DV status
                DvStatusPacket packetStatus = new DvStatusPacket(packet.getData(), packet.getLength());
                if (packetStatus.isValid()) {
                    synchronized (responseListeners) {
                        for (Object obj : responseListeners) {
                            DvStatusHandler listener = (DvStatusHandler) obj;
                            listener.handle(packetStatus);
                        }
                    }

                }
            }
                break;
            case 9: // new data in card
                DXTdebug.debug_trace("DXT: received NewDataInCard message");
                NewDataPacket newDataPacket = new NewDataPacket(packet.getData(), packet.getLength());
                DXTdebug.debug_newdataIn("NEW DATA IN, Wr Start Time is " + newDataPacket.getSerialNumber());
                // New-data listeners are told only when the packet's address differs from
                // deviceId, so announcements that carry this receiver's own id are dropped.
                if (!newDataPacket.getAddress().equals(deviceId)) {
                    synchronized (newDataListeners) {
                        for (Object obj : newDataListeners) {
                            NewDataListener listener = (NewDataListener) obj;
                            listener.onNewData();
                        }
                    }
                }
                break;
            case 11: // WiFi info
                DXTdebug.debug_autoConnect("received WiFiInfo message");
                // WiFi info messages, and password-type messages (command 17), are both parsed as
                // WiFiInfoPacket and delivered without a validity check.
                WiFiInfoPacket wifiInfoPacket = new WiFiInfoPacket(packet.getData(), packet.getLength());
                synchronized (wifiInfoListeners) {
                    for (Object obj : wifiInfoListeners) {
                        PacketCallback callback = (PacketCallback) obj;
                        callback.handle(wifiInfoPacket);
                    }
                }
                break;
            case 17: // password type
                DXTdebug.debug_trace("DXT: received password type");
                WiFiInfoPacket passwordPacket = new WiFiInfoPacket(packet.getData(), packet.getLength());
                synchronized (passwordListeners) {
                    for (Object obj : passwordListeners) {
                        WiFiInfoHandler listener = (WiFiInfoHandler) obj;
                        listener.handle(passwordPacket);
                    }
                }
                break;
            case 68: // DV query
                DXTdebug.debug_brian("Receive DV Query Parameter!!");
                DvQueryPacket queryPacket = new DvQueryPacket(packet.getData(), packet.getLength());
                // DV query and data ack packets follow the card info pattern and are delivered
                // only when isValid holds.
                if (queryPacket.isValid()) {
                    synchronized (queryListeners) {
                        for (Object obj : queryListeners) {
                            DvQueryHandler listener = (DvQueryHandler) obj;
                            listener.handle(queryPacket);
                        }
                    }
                }
                break;
            case 32: // data ack
                DataAckPacket ackPacket = new DataAckPacket(packet.getData(), packet.getLength());
                if (ackPacket.isValid()) {
                    synchronized (statusListeners) {
                        for (Object obj : statusListeners) {
                            StatusListener listener = (StatusListener) obj;
                            listener.handle(ackPacket);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private String deviceId;

    /**
     * Raw lists, each meant to hold one listener type; the casts in dispatchPacket rely on each
     * add method putting in only its own type.
     */
    private ArrayList cardInfoListeners = new ArrayList();

    private ArrayList packetListeners = new ArrayList();

    private ArrayList dataListeners = new ArrayList();

    private ArrayList newDataListeners = new ArrayList();

    private ArrayList wifiInfoListeners = new ArrayList();

    private ArrayList passwordListeners = new ArrayList();

    private ArrayList dataPacketListeners = new ArrayList();

    private ArrayList responseListeners = new ArrayList();

    private ArrayList queryListeners = new ArrayList();

    private ArrayList statusListeners = new ArrayList();

    private int listenerFlags = 0;

    /**
     * Public counters, written only by the receiver thread and read without locking.
     */
    public long packetCount = 0;

    public long validPacketCount = 0;

    private DatagramSocket socket;

    private volatile Thread thread;
}
