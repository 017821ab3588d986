package com.peldenex.wifi.protocol;

/**
 * One camera option: an element id with its hi and lo byte values. Each value keeps only its low
 * 8 bits, so a sign-extended byte -1 reads as 255.
 */
public class ElemIdInfo {
    private int id;
    private int hiValue;
    private int loValue;
    /**
     * The func code sent at byte 8 of SetElemPacket and QueryElemPacket; 1 means an element.
     */
    private int func = 1;
    /**
     * Status bits; 0x10 makes a command timeout a retry. Nothing sets it, so it stays 0.
     */
    private int status = 0;

    public ElemIdInfo(int id, int hiValue, int loValue) {
        this.id = id & 0xFF;
        this.hiValue = hiValue & 0xFF;
        this.loValue = loValue & 0xFF;
    }

    public int getId() {
        return this.id;
    }

    public int getHiValue() {
        return this.hiValue;
    }

    public int getLoValue() {
        return this.loValue;
    }

    public int getFunc() {
        return this.func;
    }

    public int getstatus() {
        return this.status;
    }
}
