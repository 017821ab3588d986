package unnamed;

import com.peldenex.wifi.api.DxtWiFiManager;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FileSystemFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Mounts a card whose sector 0 is a FAT boot sector.
 */
public class CardMounter {

	/**
	 * Returns null for a card without a boot signature (unformatted) and for an exFAT card, which
	 * the FAT library can't read; exFat tells the two apart.
	 */
	public static FileSystem mount(CardInfo card, boolean readOnly) throws IOException {
		// Sectors cached before (an earlier card, or this one before a format or a new recording)
		// may be stale: a mount reads the card afresh.
		DxtWiFiManager.sectorCache.clear();
		ByteBuffer boot = ByteBuffer.allocate(512);
		card.read(0, boot);
		byte[] sector = boot.array();
		card.exFat = new String(sector, 3, 8).equals("EXFAT   ");
		if (card.exFat || sector[510] != 0x55 || sector[511] != (byte) 0xAA)
			return null;
		return FileSystemFactory.create(card, readOnly);
	}
}
