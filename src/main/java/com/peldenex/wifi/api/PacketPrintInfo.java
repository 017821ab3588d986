package com.peldenex.wifi.api;

import java.util.ArrayList;

public class PacketPrintInfo {
	final  DxtWiFiManager this$0;
	public ArrayList packetDatas;

	public PacketPrintInfo(final DxtWiFiManager manager) {
		this.this$0 = manager;
		this.packetDatas = new ArrayList();
	}

	public void addPacket(PacketData packetData) {
		this.packetDatas.add(packetData);
	}
}
