/*
 * Copies one data response packet into its own record of lba, count, transfer id and payload.
 */
package com.peldenex.wifi.api;

import unnamed.DataResponsePacket;

public class PacketData {
	final DxtWiFiManager manager;
	public int lba;
	public int cnt;
	public int id;
	public byte[] data;

	public PacketData(final DxtWiFiManager manager,
			DataResponsePacket dataResponsePacket) {
		this.manager = manager;
		this.lba = dataResponsePacket.getLba();
		this.cnt = dataResponsePacket.getCount();
		this.id = dataResponsePacket.getTransferId();
		// Only the payload slice starting at getDataOffset is copied, so data holds exactly
		// getDataLength bytes.
		int len = dataResponsePacket.getDataLength();
		this.data = new byte[len];
		System.arraycopy(dataResponsePacket.getData(),
				dataResponsePacket.getDataOffset(), this.data, 0, len);
	}
}
