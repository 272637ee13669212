package com.chinaums.umsbox.api;

/**
 * Stand-in for the host app's callback API: the host hands it to the driver, which reports each
 * reply, error and timeout through it.
 */
public interface BoxDrvCallback {
    void onReceive(byte[] data);

    void onError(int code, String message);

    void onTimeout();
}
