/*
 * Static helpers for the shared header: bytes 0-5 hold the magic "DXT157", byte 6 a type and byte
 * 7 a command. Request constructors call initHeader or initLogin before setCommand, and receivers
 * call isValid to check all three. Username and password are process-wide static settings limited
 * to 16 bytes each.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

public class PacketUtil {
	public static int bufferSize = 8192;
	private static String username = "admin";
	private static String password = "admin";

	static boolean isValid(Packet packet) {
		// Rejects null, arrays under 8 bytes, a missing magic, and a command or type byte of 0xFF,
		// because those read back as -1, the same value the getters return for short arrays.
		if ((packet.getData() == null) || (packet.getData().length < 8)) {
			return false;
		}
		if (!hasMagic(packet)) {
			return false;
		}
		if (getCommand(packet) == -1) {
			return false;
		}
		if (getType(packet) == -1) {
			return false;
		}
		return true;
	}

	static boolean hasMagic(Packet packet) {
		if ((packet.getData() == null) || (packet.getData().length < "DXT157".length())) {
			return false;
		}
		return "DXT157".equals(new String(packet.getData(), 0, "DXT157".length()));
	}

	public static int getCommand(Packet packet) {
		if ((packet.getData() == null) || (packet.getData().length < 7)) {
			return -1;
		}
		// Returns the signed byte, so command values above 127 come back negative.
		return packet.getData()[7];
	}

	public static int getPacketCommand(DatagramPacket datagram) {
		if ((datagram.getData() == null) || (datagram.getData().length < 7)) {
			return -1;
		}
		return datagram.getData()[7];
	}

	static void setCommand(Packet packet, int command) {
		if ((packet.getData() == null) || (packet.getData().length < 7)) {
			return;
		}
		packet.getData()[7] = ((byte) command);
	}

	static int getType(Packet packet) {
		if ((packet.getData() == null) || (packet.getData().length < 6)) {
			return -1;
		}
		return packet.getData()[6];
	}

	static void initHeader(Packet packet) {
		writeMagic(packet);
		// Both initHeader and initLogin put type 1 in byte 6.
		packet.getData()[6] = 1;
	}

	/**
	 * Each credential slot is 16 bytes, 16-31 and 32-47, matching the 16-byte limit in the
	 * setters. The lengths are byte counts.
	 */
	static void initLogin(Packet packet, String user, String pass) {
		writeMagic(packet);
		packet.getData()[6] = 1;
		byte[] userBytes = user.getBytes();
		packet.getData()[14] = ((byte) userBytes.length);
		System.arraycopy(userBytes, 0, packet.getData(), 16, userBytes.length);
		byte[] passBytes = pass.getBytes();
		packet.getData()[15] = ((byte) passBytes.length);
		System.arraycopy(passBytes, 0, packet.getData(), 32, passBytes.length);
	}

	private static void writeMagic(Packet packet) {
		if ((packet.getData() == null) || (packet.getData().length < "DXT157".length())) {
			return;
		}
		System.arraycopy("DXT157".getBytes(), 0, packet.getData(), 0, "DXT157".length());
	}

	public static void setUsername(String value) throws IOException {
		// Counts encoded bytes in the default charset rather than characters, so multi-byte text
		// reaches the limit sooner.
		if (value.getBytes().length > 16) {
			throw new IOException("Invalid length of username, length=" + value.getBytes().length);
		}
		username = value;
	}

	public static void setPassword(String value) throws IOException {
		if (value.getBytes().length > 16) {
			throw new IOException("Invalid length of password, length=" + value.getBytes().length);
		}
		password = value;
	}
}
