package com.chinaums.umsbox.api;

import android.content.Context;

/**
 * Stand-in for the host app's driver API: the members that TordeRelBoxDriver overrides. The host
 * loads the driver through this interface.
 */
public interface BoxDrvInterface {
    void initDriver(Context context);

    boolean checkAndOpenDevice();

    void closeDevice();

    void register(BoxDrvCallback callback);

    void unregister();

    boolean send(byte[] data);
}
