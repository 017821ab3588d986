/*
 * Sends one query packet through the manager for the given element's function and ID, with both
 * values zero.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.ElemIdInfo;

import unnamed.QueryElemPacket;

class QueryElemThread extends Thread {
    final DxtWiFiManager manager;
    final ElemIdInfo elemIdInfo;

    QueryElemThread(DxtWiFiManager manager, ElemIdInfo elemIdInfo) {
        super();
        this.manager = manager;
        this.elemIdInfo = elemIdInfo;
    }

    @Override
    public void run() {
        int elemId = this.elemIdInfo.getId();
        // IDs 81 to 85 are all queried as ID 80; the log line below still shows the original ID.
        if (elemId == 81 || elemId == 82 || elemId == 83 || elemId == 84 || elemId == 85) {
            elemId = 80;
        }
        QueryElemPacket packet = new QueryElemPacket(this.elemIdInfo.getFunc(), elemId, 0, 0);
        DXTdebug.debug_brian("issue Query ID:" + this.elemIdInfo.getId() + ", Func:" + this.elemIdInfo.getFunc());
        this.manager.sendPacket(packet);
    }
}
