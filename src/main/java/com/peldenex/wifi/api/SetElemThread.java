/*
 * Sends one set packet carrying the given element's function, ID and high and low values through
 * the manager's sendPacket, logging the ID, function and low value first.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.ElemIdInfo;

import unnamed.SetElemPacket;

class SetElemThread extends Thread {
    final DxtWiFiManager manager;
    final ElemIdInfo elemIdInfo;

    SetElemThread(DxtWiFiManager manager, ElemIdInfo elemIdInfo) {
        super();
        this.manager = manager;
        this.elemIdInfo = elemIdInfo;
    }

    @Override
    public void run() {
        SetElemPacket packet = new SetElemPacket(this.elemIdInfo.getFunc(), this.elemIdInfo.getId(), this.elemIdInfo.getHiValue(), this.elemIdInfo.getLoValue());
        DXTdebug.debug_brian("issue Set ID:" + this.elemIdInfo.getId() + ", Func:" + this.elemIdInfo.getFunc() + ", lovalue:" + this.elemIdInfo.getLoValue());
        this.manager.sendPacket(packet);
    }
}
