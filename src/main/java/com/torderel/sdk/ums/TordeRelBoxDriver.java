/*
 * Drives an audio-jack device through the box driver interface. initDriver stores the context and
 * raises the volume. checkAndOpenDevice builds both listeners, starts the shared session and,
 * while a handshake is pending, blocks until the handshake ends. send frames the bytes and passes
 * them to the session; closeDevice tears the session down and lowers the volume. Replies go to the
 * handshake listener while UmsConfig.handShakeReady is set and to the registered BoxDrvCallback
 * after that. initDriver must run first, because opening and closing use the stored context.
 */
package com.torderel.sdk.ums;

import android.content.Context;
import android.media.AudioManager;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.chinaums.umsbox.api.BoxDrvInterface;
import com.torderel.codec.ByteUtil;
import com.torderel.sdk.ums.pack.a.DeviceCallback;
import com.torderel.sdk.ums.pack.a.PackSession;
import com.torderel.sdk.ums.pack.device.Logger;

public class TordeRelBoxDriver implements BoxDrvInterface {

    private BoxDrvCallback mCb;
    /**
     * This is set on open and cleared by closeDevice, by a handshake reply that fails the byte
     * check, or by a handshake error; send refuses while it is false.
     */
    private boolean mConnected = false;
    private PackSession mPackSession;
    private ShakeHandsListener mShakeHandsListener;
    private DeviceCallback mDeviceCallback;
    private Context context;

    @Override
    public void initDriver(Context context) {
        this.context = context;
        // 最大化音量
        UmsAudioHelper.raiseVolume(this.context);
        Logger.info(">>>>>initDriver: " + mConnected);
    }

    @Override
    public boolean checkAndOpenDevice() {
        // Nothing plugged into the jack means the open fails at once.
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isWiredHeadsetOn()) {
            return false;
        }
        // Releasing clears the shared instance, so getInstance below builds a fresh session.
        if (mConnected) {
            Logger.info("---------->设备打开了");
            mPackSession.release();
        }

        mConnected = true;
        mPackSession = PackSession.getInstance();
        // The session calls this listener from its receive or timer thread. Each callback sets
        // mDone and notifies the thread waiting below.
        mShakeHandsListener = new ShakeHandsListener() {

            public boolean mDone = false;
            public boolean mGotAnswer = false;

            @Override
            public synchronized void onSuccess() {
                mDone = true;

                notify();
            }

            @Override
            public synchronized void onReceive(byte[] data) {
                // A reply counts as an answer only if it has at least 22 bytes and byte 21 is 0x01
                // or 0x11; anything else marks the driver disconnected.
                if (null != data && data.length >= 22 && (data[21] == 0x01 || data[21] == 0x11)) {
                    UmsLogger.info("----------------------->onRecieve:  " + data[19] + " " + data[20] + " " + data[21]);
                    System.out.println("");
                    mGotAnswer = true;
                } else {
                    mConnected = false;
                }

                UmsLogger.info("===============  onReceive ==============");
                mDone = true;

                notify();
            }

            @Override
            public synchronized void onError(int code, String message) {
                // notify takes effect only when this method releases the monitor, so the waiting
                // open already sees mConnected cleared.
                mDone = true;

                notify();
                UmsLogger.error("===============  onError ==============");
                mConnected = false;
            }

            @Override
            public boolean isDone() {
                return mDone;
            }

            @Override
            public boolean gotAnswer() {
                return mGotAnswer;
            }

        };

        // Forwards session events to the registered BoxDrvCallback; with none registered they are
        // only logged.
        mDeviceCallback = new DeviceCallback() {

            @Override
            public void onTimeOut() {
                Logger.info(">>>>>>>>>>DeviceCallBack.onTimeOut");
                if (null != mCb)
                    mCb.onTimeout();

            }

            @Override
            public void onReceive(byte[] buffer) {
                Logger.info(">>>>>>>>>>onReceive");
                if (mCb != null) {
                    mCb.onReceive(buffer);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.info(">>>>>>>>>>DeviceCallBack.onError");
                if (null != mCb) {
                    mCb.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onDeviceOpen() {
                System.out.println();
                Logger.info(">>>>>>>>>>DeviceCallBack.onDeviceOpen");
            }
        };

        // Both listeners must be in place before receiving starts, since the reply handler calls
        // whichever one the handshake flag selects.
        mPackSession.setDeviceCallback(mDeviceCallback);
        mPackSession.setShakeHandsListener(mShakeHandsListener);
        mPackSession.startReceiving();
        // The handshake runs only while the flag is set; an answered handshake clears it and
        // closeDevice sets it again, so other opens return true at once.
        if (UmsConfig.handShakeReady) {
            Logger.info("sHandShake: " + true);
            mPackSession.handshake();
            // Blocks the caller until onSuccess, onReceive or onError marks the listener done. An
            // interrupt is logged and the wait resumes.
            synchronized (mShakeHandsListener) {
                while (!mShakeHandsListener.isDone()) {
                    try {
                        mShakeHandsListener.wait();
                        Logger.info("===============  mCb.wait() ==============");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mShakeHandsListener.gotAnswer()) {
                Logger.info(">>>>>>>mShakeHandsListener.gotAnswer() == true");
                // Clearing the flag sends later replies to the DeviceCallback instead of this
                // listener.
                UmsConfig.handShakeReady = false;
            } else {
                Logger.info(">>>>>>>mShakeHandsListener.gotAnswer() == false");
            }
            // True only if a reply passed the byte-21 check; a retry timeout ends the wait through
            // onSuccess with the answer still false.
            return mShakeHandsListener.gotAnswer(); // 握手识别标志
        }
        Logger.info("sHandShake: " + false);
        return true;
    }

    @Override
    public void closeDevice() {
        Logger.info(">>>>>closeDevice");
        mConnected = false;
        if (null != mPackSession) {
            mPackSession.release();
        }
        mPackSession = null;
        // Setting the flag makes the next open handshake again.
        UmsConfig.handShakeReady = true;
        UmsAudioHelper.lowerVolume(context);
        mShakeHandsListener = null;
    }

    @Override
    public void register(BoxDrvCallback callback) {
        Logger.info(">>>>>>>>>>register");
        mCb = callback;

    }

    @Override
    public void unregister() {
        Logger.info(">>>>>unregister");

    }

    @Override
    public boolean send(byte[] data) {
        // Every call takes a sequence number, even when the driver is not connected.
        byte[] frameData = UmsAudioHelper.buildFrame(data);
        Logger.info(">>>data: " + ByteUtil.toHex(data));

        Logger.info(">>>data: " + ByteUtil.toHex(data));

        if (mConnected) {
            UmsConfig.lastSendTime = System.currentTimeMillis();
            // Bytes widen with their sign into shorts, because the session sends short arrays.
            short[] sendData = new short[frameData.length];
            for (int i = 0; i < frameData.length; i++) {
                sendData[i] = frameData[i];
            }
            // Allows 3000 ms per attempt and up to two resends after the first send.
            mPackSession.sendData(sendData, 3000, 2);
            return true;
        }
        Logger.info(">>>>>mShakeHandsListener.isRightDriver()  " + false);

        return false;
    }

}
