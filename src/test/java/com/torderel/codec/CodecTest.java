/*
 * Unit checks, run under Robolectric, for the frame builder, the hex and sample conversions, the
 * device-status header and the per-model threshold settings. Frames are checked byte by byte: a
 * start byte, a sequence byte that advances by one per call, a two-byte length with the high byte
 * first, the data, an XOR check over the length and data, and a trailing byte.
 */
package com.torderel.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torderel.sdk.ums.UmsAudioHelper;
import com.torderel.sdk.ums.pack.device.DeviceConfig;
import com.torderel.sdk.ums.pack.parser.DeviceInfoParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The codec calls, as their comments describe them.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void buildFrameWrapsTheDataWithLengthXorAndTrailer() {
        byte[] data = {(byte) 0xE1, 0x04, 0x00, 0x03, 0x11, 0x22, 0x33};
        byte[] frame = UmsAudioHelper.buildFrame(data);
        byte[] next = UmsAudioHelper.buildFrame(data);
        assertEquals(data.length + 6, frame.length);
        assertEquals(0x02, frame[0]);
        // Two calls in a row: the second frame's sequence byte is one more than the first,
        // compared as bytes so that 0x7F + 1 wraps.
        assertEquals((byte) (frame[1] + 1), next[1]);
        assertEquals(0x00, frame[2]);
        assertEquals(0x07, frame[3]);
        byte[] copy = new byte[data.length];
        System.arraycopy(frame, 4, copy, 0, data.length);
        assertArrayEquals(data, copy);
        // The check covers both length bytes and every data byte, but not the start, sequence or
        // trailer bytes.
        int xor = 0x00 ^ 0x07;
        for (byte b : data) {
            xor ^= b;
        }
        assertEquals((byte) xor, frame[data.length + 4]);
        assertEquals(0x40, frame[data.length + 5]);

        // 300 zero bytes: the length 0x012C is split into 01 then 2C. The data XORs to zero, so
        // the check is just 0x01 ^ 0x2C, and the frame is 300 + 6 = 306 bytes.
        byte[] long300 = new byte[300];
        byte[] big = VolumeFrame.buildFrame(long300);
        assertEquals(0x01, big[2]);
        assertEquals(0x2C, big[3]);
        assertEquals((byte) (0x01 ^ 0x2C), big[304]);
        assertEquals(0x40, big[305]);
    }

    @Test
    public void hexAndSampleConversionsKeepTheirStatedForms() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80};
        assertEquals("0aff007f80", ByteUtil.toHex(bytes));
        assertEquals("ff007f", ByteUtil.toHex(bytes, 1, 3));
        // toHexByte gives two uppercase digits, so -1 prints as FF, while ByteUtil.toHex gives
        // lowercase. toShortArray sign-extends each byte, so 0xFF becomes -1 and 0x80 becomes
        // -128.
        assertEquals("0A", VolumeFrame.toHexByte(10));
        assertEquals("FF", VolumeFrame.toHexByte(-1));
        assertArrayEquals(new short[] {10, -1, 0, 127, -128}, VolumeFrame.toShortArray(bytes));
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x01, 0x00, 0x00}, new DeviceInfoParser().buildHeader());
    }

    @Test
    public void modelSettingsChangeOnlyForTheirModels() {
        // The thresholds are static and shared between tests, so A and B are reset first. An
        // unlisted model leaves them unchanged, the second model changes only thresholdB, and the
        // third sets thresholdA to 100 and thresholdC to 0.
        DeviceConfig.thresholdA = 1000;
        DeviceConfig.thresholdB = 1000;
        DeviceConfig.model = "Pixel";
        DeviceConfig.applyModelSettings();
        assertEquals(1000, DeviceConfig.thresholdA);
        DeviceConfig.model = "HUAWEI Y210S";
        DeviceConfig.applyModelSettings();
        assertEquals(1000, DeviceConfig.thresholdA);
        assertEquals(2000, DeviceConfig.thresholdB);
        DeviceConfig.model = "M040";
        DeviceConfig.applyModelSettings();
        assertEquals(100, DeviceConfig.thresholdA);
        assertEquals(0, DeviceConfig.thresholdC);
    }
}
