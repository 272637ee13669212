package com.torderel.sdk.ums;

/**
 * Driver-wide settings shared by TordeRelBoxDriver and PackSession.
 */
public class UmsConfig {
    /**
     * Set while the next open must handshake. True at start, cleared by an answered handshake and
     * set again by closeDevice.
     */
    public static boolean handShakeReady = true;

    /**
     * When the driver last passed a frame to the session, in milliseconds.
     */
    public static long lastSendTime;
}
