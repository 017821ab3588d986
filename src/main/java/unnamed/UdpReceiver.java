/*
 * Binds a UDP socket to a system-chosen port and creates, without starting, a thread that receives
 * datagrams into fresh buffers.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpReceiver implements Runnable {

	public UdpReceiver() throws SocketException
	{
		socket = new DatagramSocket();
		thread = new Thread(this);
	}
	
	public void run() {
		// Loops only on the thread created in the constructor; a direct call to run returns at
		// once.
		while (Thread.currentThread() == thread) {
			byte[] buf = new byte[PacketUtil.bufferSize];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
			}
		}
	}
	
	private DatagramSocket socket;
	private Thread thread;
}
