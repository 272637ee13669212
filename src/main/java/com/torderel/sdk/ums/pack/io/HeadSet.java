/*
 * Registers a broadcast receiver at construction for headset plug, audio-becoming-noisy and
 * phone-state broadcasts, and turns them into listener callbacks while keeping a connected flag. A
 * plug broadcast with a nonzero state calls VolumeFrame.maximizeVolume, sets the flag and calls
 * onHeadsetPlugged. Becoming noisy clears the flag, calls maximizeVolume and calls
 * onHeadsetUnplugged. A phone-state change only calls onPhoneStateChanged.
 */
package com.torderel.sdk.ums.pack.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.torderel.codec.VolumeFrame;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 耳机接口
 */
public class HeadSet {

	/**
	 * Starts false; only the plug and becoming-noisy branches change it.
	 */
	private AtomicBoolean connected; // 设备连接标志
	private HeadSetListener listener; // 回调接口

	public HeadSet(Context context, HeadSetListener listener) {
		this.listener = listener;
		this.connected = new AtomicBoolean(false);
		BoxReceiver receiver = new BoxReceiver();
		// headSet is set before registration, so onReceive never sees it as null.
		receiver.headSet = this;
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		context.registerReceiver(receiver, filter);
	}

	public class BoxReceiver extends BroadcastReceiver { // 广播实现类
		HeadSet headSet;

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) { // 耳机插拔广播
				if (intent.hasExtra("state")) {
					// A plug broadcast with state 0 does nothing here; unplugging is handled
					// through the becoming-noisy branch.
					if (intent.getIntExtra("state", 0) == 0) { // 状态值为 0 时不处理

					} else {
						VolumeFrame.maximizeVolume(context); // 将声音音量调节到最大

						headSet.connected.set(true); // 修改设备连接标志
						headSet.listener.onHeadsetPlugged(); // 插入事件

					}
				}
			} else if (intent.getAction().equalsIgnoreCase(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY)) { // 触发拔出事件
				headSet.connected.set(false);
				VolumeFrame.maximizeVolume(context);
				headSet.listener.onHeadsetUnplugged();
			} else if (intent.getAction()
					.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) { // 电话状态变化
				headSet.listener.onPhoneStateChanged();
			}
		}
	}

}
