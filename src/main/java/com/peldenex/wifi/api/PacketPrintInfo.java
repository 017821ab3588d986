/*
 * Collects PacketData records in the order addPacket receives them, in a raw list with no size
 * limit.
 */
package com.peldenex.wifi.api;

import java.util.ArrayList;

public class PacketPrintInfo {
	final  DxtWiFiManager manager;
	public ArrayList packetDatas;

	public PacketPrintInfo(final DxtWiFiManager manager) {
		this.manager = manager;
		this.packetDatas = new ArrayList();
	}

	public void addPacket(PacketData packetData) {
		this.packetDatas.add(packetData);
	}
}
