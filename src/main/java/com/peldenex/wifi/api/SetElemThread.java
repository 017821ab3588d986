package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.ElemIdInfo;

import unnamed.SetElemPacket;

class SetElemThread extends Thread {
    final DxtWiFiManager this$0;
    final ElemIdInfo val$elemIdInfo;

    SetElemThread(DxtWiFiManager dxtWiFiManager, ElemIdInfo elemIdInfo) {
        super();
        this.this$0 = dxtWiFiManager;
        this.val$elemIdInfo = elemIdInfo;
    }

    @Override
    public void run() {
        // Func, id, high value and low value go into the packet in that order. The log line below
        // omits the high value.
        SetElemPacket packet = new SetElemPacket(this.val$elemIdInfo.getFunc(), this.val$elemIdInfo.getId(), this.val$elemIdInfo.getHiValue(), this.val$elemIdInfo.getLoValue());
        DXTdebug.debug_brian("issue Set ID:" + this.val$elemIdInfo.getId() + ", Func:" + this.val$elemIdInfo.getFunc() + ", lovalue:" + this.val$elemIdInfo.getLoValue());
        this.this$0.sendPacket(packet);
    }
}
