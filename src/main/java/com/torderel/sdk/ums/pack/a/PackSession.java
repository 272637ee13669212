/*
 * Runs one request-reply exchange at a time over audio. sendData plays samples through ToneSender,
 * and a successful send result starts a reply timer. AudioReceiver passes each received frame to
 * the PackWriter built in the constructor, which parses it and routes the outcome. While
 * UmsConfig.handShakeReady is set, outcomes go to the ShakeHandsListener, otherwise to the
 * DeviceCallback. The static state gates new sends, and a missing reply triggers resends up to
 * maxRetry before a timeout is reported.
 */
package com.torderel.sdk.ums.pack.a;

import android.os.AsyncTask;

import com.torderel.codec.ByteUtil;
import com.torderel.sdk.ums.ShakeHandsListener;
import com.torderel.sdk.ums.UmsConfig;
import com.torderel.sdk.ums.pack.device.DecodeListener;
import com.torderel.sdk.ums.pack.device.DeviceConfig;
import com.torderel.sdk.ums.pack.device.Logger;
import com.torderel.sdk.ums.pack.io.AudioReceiver;
import com.torderel.sdk.ums.pack.io.PackWriter;
import com.torderel.sdk.ums.pack.io.ToneSender;
import com.torderel.sdk.ums.pack.message.PackResponse;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PackSession {

    /**
     * Set to 0 after a reply or a timeout, 1 while a reply is awaited, 2, 3 or 4 by failed send
     * results, and 99 by cancelTimers. sendData refuses while it is 1, 2 or 4.
     */
    public static int state = 99;
    private static PackSession instance;
    /**
     * These are static, so they outlive any instance; release clears both.
     */
    private static AtomicBoolean receiving = new AtomicBoolean(false);
    private static AtomicBoolean running = new AtomicBoolean(false);
    private static AudioReceiver audioReceiver;
    private static ToneSender toneSender;
    private DeviceCallback deviceCallback;
    private PackWriter packReceiver;
    /**
     * Hex text of the last reply. The timer reads null as no reply yet, and sendData clears it
     * before each send.
     */
    private String retData;
    private Timer timer;
    private TimerTask timerTask;
    private ShakeHandsListener shakeHandsListener;
    private short[] sendData;
    /**
     * Counts the timeouts for the current send; sendData resets it, and so does running out of
     * retries.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    private DecodeListener sendListener = new DecodeListener() {

        @Override
        public void onSendResult(int code) {
            // Only code 0 starts the reply timer; the other codes just set the state, so no resend
            // or timeout follows them.
            if (code == 0) {
                startTimeoutTimer(sendTimeout);
                state = 1;
            } else if (code == -2) {
                state = 3;
            } else if (code == -3) {
                state = 2;
            } else if (code == -1) {
                state = 4;
            }
        }
    };
    private SendTask sendTask = null;
    private int sendTimeout;
    private int maxRetry;

    private PackSession() {
        packReceiver = new PackWriter() {
            @Override
            public void write(byte[] data) {
                Logger.info("包含帧头帧尾: " + ByteUtil.toHex(data));
                // The hex copy covers indices 4 to length-2 inclusive, one byte more than newData
                // below, which stops at length-3.
                String retData = ByteUtil.toHex(data, 4, data.length - 2);
                Logger.info("去除帧头帧尾: " + retData);
                PackSession.this.retData = retData;
                // Drops four leading and two trailing bytes, so a 12-byte frame gives six bytes,
                // indices 4 to 9.
                byte newData[] = new byte[data.length - 6];
                try {
                    System.arraycopy(data, 4, newData, 0, newData.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PackResponse packResponse = null;
                try {
                    packResponse = PackParser.parse(newData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (packResponse == null) {
                    // Every outcome cancels the reply timer before it notifies a listener, so no
                    // resend fires after a reply has arrived.
                    PackSession.this.cancelTimers();
                    if (UmsConfig.handShakeReady) {
                        PackSession.this.shakeHandsListener.onError(
                                254, "设备低电，或者插入的不是非盒子");
                    } else {
                        PackSession.this.deviceCallback.onError(
                                254, "设备低电，或者插入的不是非盒子");
                    }
                    return;
                }
                // 判断请求状态，是否正确
                if (packResponse.status == 0) {
                    Logger.info(">>>>status 0: ");
                    PackSession.this.cancelTimers();
                    if (UmsConfig.handShakeReady) {
                        // The handshake listener gets the whole frame, whose byte 21 it checks;
                        // the device callback gets only the reply without its frame.
                        PackSession.this.shakeHandsListener.onReceive(data);
                    } else {
                        PackSession.this.deviceCallback.onReceive(newData);
                    }
                } else {
                    System.out.println(">>>>status != 0: ");
                    PackSession.this.cancelTimers();
                    int errorStatus = packResponse.status;
                    if (UmsConfig.handShakeReady) {
                        PackSession.this.shakeHandsListener.onError(errorStatus,
                                packResponse.getErrorMessage(errorStatus));
                    } else {
                        PackSession.this.deviceCallback.onError(errorStatus,
                                packResponse.getErrorMessage(errorStatus));
                    }
                }

                // Sets state back to 0 after cancelTimers left it at 99; both values let the next
                // send start.
                PackSession.state = 0;
            }

            // 重发
            @Override
            public void flush() {
                System.out.println("AndroidDevice DataCallback onTimeout");
                // Replays the same samples. Its send result restarts the reply timer for the next
                // attempt.
                PackSession.toneSender.sendData(PackSession.this.sendData, PackSession.this.sendListener);
            }

            @Override    // 设备关闭，接触不稳
            public void close() {
                // Stops receiving and the reply timer, but does not release the session.
                PackSession.instance.stopReceiving();
                PackSession.this.cancelTimers();
                if (UmsConfig.handShakeReady) {
                    PackSession.this.shakeHandsListener.onError(255, "设备接触不稳定,请尝试新插入设备");
                } else {
                    PackSession.this.deviceCallback.onError(255, "设备接触不稳定,请尝试新插入设备");
                }
            }
        };
        // The receiver and sender are static, so each new session replaces those of the previous
        // one.
        audioReceiver = new AudioReceiver(packReceiver);
        toneSender = new ToneSender();
    }

    public static PackSession getInstance() {
        // The first call creates the session along with its audio receiver and sender.
        if (instance == null) {
            instance = new PackSession();
        }
        return instance;
    }

    public void setDeviceCallback(DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    public void startReceiving() {
        // Does nothing once release has cleared the instance.
        if (instance == null) {
            return;
        }

        running.set(true);
        // compareAndSet starts the receiver only when the flag goes from false to true, so
        // repeated calls do not start it twice.
        if (receiving.compareAndSet(false, true)) {
            audioReceiver.start();
        }
    }

    public void stopReceiving() {
        receiving.set(false);
        audioReceiver.stop();
    }

    /**
     * Clearing instance makes the next getInstance build a new session.
     */
    public void release() {
        running.set(false);
        receiving.set(false);
        audioReceiver.release();
        toneSender.releaseTrack();
        cancelTimers();
        instance = null;
    }

    public int sendData(short[] sendData, int sendTimeout, int maxRetry) {

        // Returns 3 for null data, or the blocking state itself, without sending. Otherwise it
        // starts playback and returns maxRetry.
        if (sendData == null) {
            System.out.println(">>>STATE_EMPTY_DATA");
            return 3;
        } else if (state == 2) {
            System.out.println(">>>STATE_SENDING_DATA");
            return 2;
        } else if (state == 4) {
            System.out.println(">>>STATE_TRACK_ERRO");
            return 4;
        } else if (state == 1) {
            System.out.println(">>>STATE_WAIT_RESPONSE");
            return 1;
        }

        retData = null;
        retryCount.set(0);
        this.sendData = sendData;
        this.sendTimeout = sendTimeout;
        this.maxRetry = maxRetry;
        // If release has already run, the fields are stored but nothing is played.
        if (instance != null) {
            audioReceiver.reset();
            toneSender.sendData(sendData, sendListener);
        }
        return maxRetry;
    }

    private void startTimeoutTimer(int timeout) {
        // Each attempt gets a new Timer whose task runs once, timeout ms later.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A reply sets retData, so an answered request does nothing here. running is false
                // after release, which also skips the retry.
                if (PackSession.this.retData == null && PackSession.running.get()) {
                    System.out.println("retDate == null 超时，需要重发");
                    System.out.println("第几次超时：　" + PackSession.this.retryCount.incrementAndGet());
                    // Each attempt creates its own Timer, and cancelling it ends that timer's
                    // thread. It is cancelled before a resend, which starts the next one.
                    if (PackSession.this.timer != null) {
                        PackSession.this.timer.cancel();

                    }
                    // 判断重发次数是否超过maxRetry
                    if (PackSession.this.retryCount.get() <= PackSession.this.maxRetry) {
                        // With maxRetry 2, timeouts one and two each trigger a resend and the
                        // third reports the timeout, so the samples play three times in all.
                        System.out.println(">>>mTime: " + PackSession.this.maxRetry);
                        PackSession.this.packReceiver.flush();
                    } else {
                        System.out.println("都重发" + PackSession.this.retryCount.get() + "次了，不发了！！！");
                        PackSession.this.retryCount.set(0);
                        if (UmsConfig.handShakeReady) {
                            // During a handshake the timeout ends the driver's wait through
                            // onSuccess, with gotAnswer still false.
                            PackSession.this.shakeHandsListener.onSuccess();
                        } else {
                            PackSession.this.deviceCallback.onTimeOut();
                        }
                        PackSession.state = 0;
                    }
                }
            }
        };
        timer.schedule(timerTask, timeout);
    }

    private void cancelTimers() {
        if (timer != null) {
            // Cancelling the timer and the task stops any pending retry, and state 99 lets
            // sendData start a new request.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        state = 99;
    }

    // 设置握手监听
    public void setShakeHandsListener(ShakeHandsListener listener) {
        shakeHandsListener = listener;
    }

    // 握手
    public void handshake() {
        new HandshakeTask().start(PackSession.instance);
    }

    /**
     * Opens the device in the background: applies the model settings, waits the configured delays,
     * starts receiving on session, waits two seconds and reports onDeviceOpen. session must be
     * assigned before execute, because doInBackground uses it.
     */
    private class SendTask extends AsyncTask<Void, Integer, Integer> {

        PackSession session;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DeviceConfig.applyModelSettings();
            try {
                Thread.sleep(DeviceConfig.thresholdA);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            PackSession.getInstance();
            try {
                Thread.sleep(DeviceConfig.thresholdB);
            } catch (Exception localException) {
            }
            session.startReceiving();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This runs on the AsyncTask worker thread, not the main thread.
            session.deviceCallback.onDeviceOpen();
            return 1;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
}
