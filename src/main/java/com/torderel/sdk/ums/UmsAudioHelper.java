/*
 * Frames outgoing payloads and steps the music stream volume up to its maximum or down to zero
 * around a device session. buildFrame advances a static sequence byte on every call. That counter
 * is separate from the one in VolumeFrame.
 */
package com.torderel.sdk.ums;

import android.content.Context;
import android.media.AudioManager;

public class UmsAudioHelper {
    static byte sequence = 0;

    // 帧格式：帧头 0x02、序号、两字节长度、数据、异或校验、帧尾 0x40
    public static byte[] buildFrame(byte[] data) {
        // The frame adds six bytes: header, sequence, two length bytes, checksum and trailer. A
        // 3-byte payload gives a 9-byte frame, with the checksum at index 7 and the trailer at 8.
        byte[] ret = new byte[data.length + 6];
        ret[0] = 0x02;
        ret[1] = sequence++;
        // The length is big-endian, and a length above 65535 loses its high bits.
        ret[2] = (byte) (data.length >> 8);
        ret[3] = (byte) (data.length & 0xff);
        System.arraycopy(data, 0, ret, 4, data.length);
        int checksum = 0;
        // Indices 2 through length-3 hold the length bytes and the payload, which is the span the
        // XOR covers.
        for (int i = 2; i < ret.length - 2; i++) {
            checksum ^= ret[i];
        }
        ret[data.length + 4] = (byte) checksum;
        ret[data.length + 5] = 0x40;

        return ret;
    }

    public static void raiseVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int mute = maxVolume - currentVolume;
        // Raises one step at a time, maxVolume minus currentVolume times.
        for (int i = 0; i < mute; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_VIBRATE);
        }
    }

    public static void lowerVolume(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Lowers one step per current level, which brings the stream to its lowest level; any
            // failure is only printed.
            for (int i = 0; i < currentVolume; i++) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_VIBRATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
