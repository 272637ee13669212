/*
 * Builds the device-status request frame and sends it from a new thread, so the thread that opened
 * the device stays free to wait for the session's answer.
 */
package com.torderel.sdk.ums.pack.a;

import com.torderel.codec.VolumeFrame;
import com.torderel.sdk.ums.UmsAudioHelper;
import com.torderel.sdk.ums.pack.parser.DeviceInfoParser;

/**
 * Sends the handshake, a device-status request, on its own thread, because the opener blocks until
 * the session reports the answer.
 */
public class HandshakeTask {

    public void start(final PackSession session) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Per CodecTest, buildFrame adds a sequence byte that grows by one per call, and
                // toShortArray widens each byte with its sign.
                byte[] frame = UmsAudioHelper.buildFrame(new DeviceInfoParser().buildHeader());
                session.sendData(VolumeFrame.toShortArray(frame), 3000, 2);
            }
        }).start();
    }
}
