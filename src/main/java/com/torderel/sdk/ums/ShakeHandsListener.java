/*
 * Callbacks for a handshake outcome, plus flags a waiting caller can poll.
 */
package com.torderel.sdk.ums;

public interface ShakeHandsListener {
    void onSuccess();

    void onReceive(byte[] data);

    void onError(int code, String message);

    boolean isDone();

    boolean gotAnswer();
}
