package com.peldenex.wifi.api;

import unnamed.DataBlockPacket;

class DxtWiFiManager$DvDataInfo {
	final  DxtWiFiManager this$0;
	private int totalLen;
	private int transId;
	private int receiveLen;
	private int packetSize;
	private int receivePackets;
	private long firstTime;
	private DataBlockPacket[] packets;

	public DxtWiFiManager$DvDataInfo(final DxtWiFiManager manager,
			int transId, int totalLen, int processFinish) {
		this.this$0 = manager;
		this.totalLen = totalLen;
		this.transId = transId;
		int packetCount = totalLen / 7168;
		if (totalLen % 7168 > 0)
			packetCount++;
		this.packets = new DataBlockPacket[packetCount];
		this.receiveLen = 0;
		this.packetSize = packetCount;
		this.receivePackets = 0;
		firstTime = System.currentTimeMillis();
	}

	public void setDvDataPacket(int idx, DataBlockPacket packet) {
		if (packets[idx] == null) {
			packets[idx] = packet;
			receiveLen += packet.getDataLength();
			receivePackets += 1;
		}
	}

	public int getTotalLen() {
		return this.totalLen;
	}

	public int getTransId() {
		return this.transId;
	}

	public int getReceiveLen() {
		return this.receiveLen;
	}

	public int getPacketSize() {
		return this.packetSize;
	}

	public int getReceivePackets() {
		return this.receivePackets;
	}

	public long getFirstReceiveTime() {
		return this.firstTime;
	}

	public DataBlockPacket getDvData(int idx) {
		return this.packets[idx];
	}
}
