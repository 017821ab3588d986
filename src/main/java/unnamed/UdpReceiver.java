package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver {

	public UdpReceiver()
	{
		thread = new Thread((Runnable) this);
	}
	
	public void run() {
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
