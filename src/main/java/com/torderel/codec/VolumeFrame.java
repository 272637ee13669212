/*
 * Raises the music stream to its maximum, turns bytes into hex text or short arrays, and wraps a
 * payload in a packet with a header, a running sequence byte, a length, an XOR check and a
 * trailer. The static fields keep the last volume readings. The sequence counter is shared by
 * every buildFrame call in this class.
 */
package com.torderel.codec;

import android.content.Context;
import android.media.AudioManager;

public class VolumeFrame {

    private static AudioManager mAudioManager;
    private static int mMaxVolume;
    private static int mCurrentVolume;
    private static int mMute;

    /**
     * 最大化音量
     */
    public static void maximizeVolume(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // This is the number of one-step raises needed; at maximum it is zero and the loop does
        // nothing.
        mMute = mMaxVolume - mCurrentVolume;
        for (int i = 0; i < mMute; i++) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

    }

    public static String toHexByte(Integer integer) {
        // Masking to the low byte and setting every higher bit always yields eight digits, such as
        // ffffff05 for 5, so substring(6) keeps exactly two, uppercased to "05".
        return Integer.toHexString(integer.intValue() & 255 | -256).substring(6).toUpperCase();
    }

    public static short[] toShortArray(byte[] src) {
        int count = src.length;
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            // Each byte widens with its sign, so 0xFF becomes -1, not 255.
            data[i] = src[i];
        }
        return data;
    }

    static byte sequence = 0;

    // 帧格式：帧头 0x02、序号、两字节长度、数据、异或校验、帧尾 0x40
    public static byte[] buildFrame(byte[] data) {
        byte[] ret = new byte[data.length + 6];
        ret[0] = 0x02;
        // The post-increment wraps from 127 to -128 in byte arithmetic.
        ret[1] = sequence++;
        ret[2] = (byte) (data.length >> 8);
        ret[3] = (byte) (data.length & 0xff);
        System.arraycopy(data, 0, ret, 4, data.length);
        int checksum = 0;
        // The XOR covers the two length bytes and the payload, and skips the header, the sequence
        // byte and the last two slots.
        for (int i = 2; i < ret.length - 2; i++) {
            checksum ^= ret[i];
        }
        ret[data.length + 4] = (byte) checksum;
        ret[data.length + 5] = 0x40;
        return ret;
    }
}
