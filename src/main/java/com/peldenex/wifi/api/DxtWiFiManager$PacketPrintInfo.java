package com.peldenex.wifi.api;

import java.util.ArrayList;

public class DxtWiFiManager$PacketPrintInfo {
	final  DxtWiFiManager this$0;
	public ArrayList packetDatas;

	public DxtWiFiManager$PacketPrintInfo(final DxtWiFiManager manager) {
		this.this$0 = manager;
		this.packetDatas = new ArrayList();
	}

	public void addPacket(DxtWiFiManager$PacketData packetData) {
		this.packetDatas.add(packetData);
	}
}
