package com.peldenex.wifi.api;

class DxtWiFiManager$ProcessIdList {
	final  DxtWiFiManager this$0;
	private int transId;
	private int finish;

	public DxtWiFiManager$ProcessIdList(final DxtWiFiManager manager,
			int transId, int finish) {
		this.this$0= manager;
		this.transId = transId;
		this.finish = finish;
	}

	public int getProcessId() {
		return this.transId;
	}

	public int getProcessFinish() {
		return this.finish;
	}
}
