package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.ElemIdInfo;

import unnamed.QueryElemPacket;

class QueryElemThread extends Thread {
    final DxtWiFiManager this$0;
    final ElemIdInfo val$elemIdInfo;

    QueryElemThread(DxtWiFiManager dxtWiFiManager, ElemIdInfo elemIdInfo) {
        super();
        this.this$0 = dxtWiFiManager;
        this.val$elemIdInfo = elemIdInfo;
    }

    @Override
    public void run() {
        int elemId = this.val$elemIdInfo.getId();
        // IDs 81 to 85 are all queried as 80, while the log still shows the requested ID.
        if (elemId == 81 || elemId == 82 || elemId == 83 || elemId == 84 || elemId == 85) {
            elemId = 80;
        }
        // A query carries 0 for both the high and low values.
        QueryElemPacket packet = new QueryElemPacket(this.val$elemIdInfo.getFunc(), elemId, 0, 0);
        DXTdebug.debug_brian("issue Query ID:" + this.val$elemIdInfo.getId() + ", Func:" + this.val$elemIdInfo.getFunc());
        this.this$0.sendPacket(packet);
    }
}
