/*
 * Callbacks through which a session reports device opening, replies, errors and timeouts.
 */
package com.torderel.sdk.ums.pack.a;

public interface DeviceCallback {
    void onDeviceOpen();

    void onReceive(byte[] data);

    void onError(int code, String message);

    void onTimeOut();
}
