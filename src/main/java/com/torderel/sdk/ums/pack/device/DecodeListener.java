/*
 * One callback that receives a numeric result code per send.
 */
package com.torderel.sdk.ums.pack.device;

/**
 * 发送结果回调：ToneSender 发送一帧后报告 0 成功，-1 音频流为空，-2 数据为空，-3 正在播放
 */
public interface DecodeListener {

	void onSendResult(int code);

}
