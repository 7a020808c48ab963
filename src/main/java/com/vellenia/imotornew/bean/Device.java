/*
 * A scanned device's name and MAC; the list adapter merges entries by MAC.
 */
package com.vellenia.imotornew.bean;

/**
 * 搜索到的设备
 */
public class Device {
    public String deviceName;
    public String deviceMac;

    public Device(String deviceName, String deviceMac) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
    }
}
