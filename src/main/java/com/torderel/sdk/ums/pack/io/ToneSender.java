/*
 * Sends bytes as 44100 Hz audio, 20 samples per bit. A 1 is a full cycle (half high, half low),
 * and a 0 holds one level that alternates between high and low on successive 0s. transmit plays a
 * lead-in of 1 bits, then for each byte sends 11 ones, a start 0, eight data bits with the low bit
 * first, a parity bit and 11 stop ones, then a trailer, and stops the track. sendData calls
 * transmit only when the track is not already playing and reports the result to a listener.
 */
package com.torderel.sdk.ums.pack.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.torderel.sdk.ums.pack.device.DecodeListener;
import com.torderel.sdk.ums.pack.device.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频发送者
 */
public class ToneSender {

	/**
	 * 数据采样缓存
	 */
	private short[] samples = new short[200];
	/**
	 * 音频流
	 */
	public AudioTrack track;
	/**
	 * Minimum buffer size from AudioTrack.getMinBufferSize, used as the track's buffer size.
	 */
	private int bufferSize;

	/**
	 * 结束脉冲个数
	 */
	private static int pulseLength = 22;
	/**
	 * 最大采样值
	 */
	private static short maxSample = 32767;
	/**
	 * 最小采样值
	 */
	private static short minSample = -32768;
	/**
	 * 设备型号
	 */
	private static final String deviceModel = Build.MODEL;

	/**
	 * 当前波形相位
	 */
	private int phase = 1;

	/**
	 * 高电平波形缓冲区
	 */
	private short[] highSamples = new short[20];

	/**
	 * 低电平波形缓冲区
	 */
	private short[] lowSamples = new short[20];

	/**
	 * 调频 缓冲区 正A
	 */
	private short[] waveA = new short[20];

	/**
	 * 调频 缓冲区 负B
	 */
	private short[] waveB = new short[20];

	/**
	 * For two listed model strings the amplitude is reduced by 12000 on each side. maxSample and
	 * minSample are static, so the change applies to the shared values.
	 */
	public ToneSender() {

		bufferSize = AudioTrack.getMinBufferSize(44100, // 采样率 波形/秒
				AudioFormat.CHANNEL_CONFIGURATION_MONO, //
				AudioFormat.ENCODING_PCM_16BIT); // 设置音频编码方式

		track = new AudioTrack(AudioManager.STREAM_MUSIC, // 选择音频流类型
				44100, // 采样率 波形/秒
				AudioFormat.CHANNEL_CONFIGURATION_MONO, //
				AudioFormat.ENCODING_PCM_16BIT, // 设置音频编码方式
				bufferSize, // 读取数据的缓存
				AudioTrack.MODE_STREAM); // 流模式

		if (deviceModel.equals("U9200") || deviceModel.equals("Galaxy Nexus")) {
			maxSample -= 12000;
			minSample += 12000;
		}

		// Must run after the amplitude change, because the arrays copy maxSample and minSample
		// when they are filled.
		initWaveforms();

		Logger.log("ModelNumber: " + deviceModel); // 调试信息

	}

	/**
	 * 初始化样式波形
	 */
	private void initWaveforms() {
		fillHighSamples();
		fillLowSamples();
		fillWaveA();
		fillWaveB();
	}

	/**
	 * 填充先低后高波形
	 */
	private void fillWaveB() {
		for (int i = 0; i < 20; i++) {
			if (i < 10) {
				waveB[i] = minSample;
			} else {
				waveB[i] = maxSample;
			}
		}
	}

	/**
	 * 填充先高后低波形
	 */
	private void fillWaveA() {
		for (int i = 0; i < 20; i++) {
			if (i < 10) {
				waveA[i] = maxSample;
			} else {
				waveA[i] = minSample;
			}
		}
	}

	/**
	 * 填充低电平波形
	 */
	private void fillLowSamples() {
		for (int i = 0; i < 20; i++) {
			lowSamples[i] = minSample;
		}
	}

	/**
	 * 填充高电平波形
	 */
	private void fillHighSamples() {
		for (int i = 0; i < 20; i++) {
			highSamples[i] = maxSample;
		}
	}

	/**
	 * Only an initialized track is stopped; in MODE_STREAM, stop lets data already written finish
	 * playing.
	 */
	public void stopTrack() {
		if (track.getState() == AudioTrack.STATE_INITIALIZED) {
			track.stop();
		}

	}

	public void playTrack() {
		if (track.getState() == AudioTrack.STATE_INITIALIZED) {
			track.play();
		} else {
			Log.e("", "audioTrack is uninitalized");
		}

	}

	public void releaseTrack() {
		track.release();
	}

	/**
	 * 帧引导，不同机型引导长度不同
	 * 
	 * @param leadInNotes
	 *            额外的引导个数
	 */
	private void sendLeadIn(int leadInNotes) {

		// The total is the caller's count plus a per-model amount, 800 for models not listed.
		// sendData passes 110, which gives 910 one bits, or 18200 samples (about 0.41 s).
		if (deviceModel.equals("HTC T328d")) {
			leadInNotes += 176;
		} else if (deviceModel.equals("HTC T329t")) {
			leadInNotes += 1200;
		} else if (deviceModel.equals("HW-W718")) {
			leadInNotes += 800;
		} else if (deviceModel.equals("HUAWEI U9508")) {
			leadInNotes += 220;
		} else if (deviceModel.equals("HUAWEI U8825D")) {
			leadInNotes += 440;
		} else if (deviceModel.equals("HUAWEI T9510E")) {
			leadInNotes += 440;
		} else if (deviceModel.equals("HTC X720d")) {
			leadInNotes += 1000;
		} else {
			leadInNotes += 800;
		}

		for (int i = 0; i < leadInNotes; i++) {
			writeSample((short) 1);
		}
	}

	/**
	 * Sends pulseLength (22) one bits after the last byte.
	 */
	private void sendTrailer() {
		for (int i = 0; i < pulseLength; i++) {
			writeSample((short) 1);
		}

	}

	AtomicInteger counter = new AtomicInteger(0);

	/**
	 * 数据发送
	 * 
	 * @param data
	 *            数据
	 * @param resultListener
	 *            发送结果回调
	 */
	public void sendData(short[] data, DecodeListener resultListener) {
		// resultListener must not be null, because every path calls it. -3 means the track was
		// already playing and nothing was sent.
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			int res = transmit(data, 110);
			if (res == 0) {
				resultListener.onSendResult(0);
			} else if (res == -2) {
				resultListener.onSendResult(-2);
			} else if (res == -1) {
				resultListener.onSendResult(-1);
			}

		} else {
			Log.d("", "audioTrack is playing");
			resultListener.onSendResult(-3);

		}
	}

	/**
	 * 传送
	 * 
	 * @param data
	 *            数据
	 * @param leadInNotes
	 *            引导周期
	 * @return 0 成功，-1 音频流为空，-2 数据为空
	 */
	public int transmit(short[] data, int leadInNotes) {

		// Both checks run before playTrack, so a null track or null data sends nothing.
		if (track == null) {
			return -1;
		}
		if (data == null) {
			return -2;
		}

		int psum = 0;
		playTrack(); // 播放音频
		sendLeadIn(leadInNotes); // 帧引导

		// Only the low 8 bits of each short are sent.
		for (int i = 0; i < data.length; i++) { // 每一个字节单独的处理
			// With the 11 stop bits, each byte takes 32 bits (11 + 1 + 8 + 1 + 11), or 640
			// samples.
			for (int j = 0; j < 11; j++) {
				writeSample((short) 1);
			}
			writeSample((short) 0); // 起始位

			psum = 0;

			// 写入数据区 低位在前
			for (int j = 0; j < 8; j++) {
				short bit = (short) ((data[i] >> j) & 1);
				writeSample(bit);
				psum += bit;
			}

			// Parity is 1 when the data has an odd number of ones, so the total number of ones is
			// even, as handleBit checks.
			if ((psum & 1) == 1) {
				writeSample((short) 1); // 校验位
			} else {
				writeSample((short) 0);
			}
			for (int j = 0; j < 11; j++) { // 停止位
				writeSample((short) 1);
			}
		}
		sendTrailer();
		stopTrack(); // 停止音频
		return 0;
	}

	/**
	 * 按当前相位写入一个数据位对应的波形
	 * 
	 * @param sample
	 *            数据位 1 或 0
	 */
	public void writeSample(short sample) {
		// A 1 writes a full cycle that starts at the level phase selects, and a 0 writes a
		// constant level and flips phase. Any value other than 1 counts as 0. Example: a 0 written
		// high sets phase to 2, so a following 1 uses waveB and starts low.
		if (sample == 1) {
			if (phase == 1) {
				track.write(waveA, 0, 20);
			} else {
				track.write(waveB, 0, 20);
			}
		} else { // 如果这个数据是0
			if (phase == 2) {
				track.write(lowSamples, 0, 20);
				phase = 1;
			} else {
				track.write(highSamples, 0, 20);
				phase = 2;
			}
		}
	}

}
