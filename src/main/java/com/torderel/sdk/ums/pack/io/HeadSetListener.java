/*
 * Three no-argument callbacks; HeadSetTest shows that unplugging arrives through the
 * becoming-noisy broadcast.
 */
package com.torderel.sdk.ums.pack.io;

/**
 * 耳机事件回调，由 HeadSet 的广播接收器调用
 */
public interface HeadSetListener {

	void onHeadsetPlugged();

	void onHeadsetUnplugged();

	void onPhoneStateChanged();

}
