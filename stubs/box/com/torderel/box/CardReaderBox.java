/*
 * Decodes the phone's request frames from the written samples symbol by symbol, checks each
 * frame's length, XOR and trailer, records the payload and queues a reply as symbols for the
 * microphone to read. What the test setters stored decides the reply. A silent box or a loose
 * contact records requests but answers nothing. Each read sleeps for the time its samples take at
 * the sample rate.
 */
package com.torderel.box;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the card-reader box, a device, under Robolectric. It hears the phone's tones
 * through BoxAudioTrack, decodes each request frame by the protocol's rules (20-sample symbols: a 1
 * is two 10-sample half levels, a 0 one 20-sample level; start 0, 8 data bits low first, parity,
 * stop 1) and answers through ShadowAudioRecord's source at about real time, idling with 1
 * symbols (a silent box with flat silence). Replies are computed from the request and from what
 * its caller set: the card swiped, the PIN typed, the maker mark, a silent box or a loose contact.
 */
public class CardReaderBox implements ShadowAudioRecord.AudioRecordSource {

    /** Status of a card-data reply when no card was swiped. */
    public static final int NO_CARD = 0x0A;
    /** Status of a PIN reply when no PIN was typed. */
    public static final int NO_PIN = 0x0B;

    private static final int SAMPLE_RATE = 44100;
    private static final int CHUNK = 1024;
    private static volatile CardReaderBox plugged;

    private final byte[] id = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60};
    private final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
    private volatile int makerMark = 0x11;
    private volatile String track2;
    private volatile String pin;
    private volatile boolean silent;
    private volatile boolean looseContact;
    private volatile boolean spoilNextCheck;

    // What the box hears: the symbol being filled, the byte being read and the frame so far.
    private final short[] symbol = new short[20];
    private int symbolFill;
    private int bitIndex = -1;
    private int value;
    private int ones;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    // What the box says: samples not yet read by the phone, and the level last written.
    private final ArrayDeque<Short> out = new ArrayDeque<Short>();
    private boolean high;

    /** Plugs a new box into the headset jack: wired headset on, and the microphone hears the box. */
    public static CardReaderBox plugInto(Context context) {
        CardReaderBox box = new CardReaderBox();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        ShadowAudioRecord.setSource(box);
        plugged = box;
        return box;
    }

    public void swipeCard(String track2) {
        this.track2 = track2;
    }

    public void typePin(String pin) {
        this.pin = pin;
    }

    public void setMakerMark(int makerMark) {
        this.makerMark = makerMark;
    }

    /** A silent box hears requests but answers nothing: the microphone hears flat silence. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** A loose contact answers nothing and sends long level runs instead of idle symbols. */
    public void setLooseContact(boolean looseContact) {
        this.looseContact = looseContact;
    }

    /** The next reply goes out with a wrong check byte. */
    public void spoilNextCheck() {
        spoilNextCheck = true;
    }

    /** Each request payload heard, in order. */
    public List<byte[]> requests() {
        return requests;
    }

    static void hearPlugged(short[] samples, int offset, int size) {
        CardReaderBox box = plugged;
        if (box != null) {
            box.hear(samples, offset, size);
        }
    }

    private synchronized void hear(short[] samples, int offset, int size) {
        for (int i = offset; i < offset + size; i++) {
            symbol[symbolFill++] = samples[i];
            if (symbolFill == symbol.length) {
                symbolFill = 0;
                // A 1 changes level in the middle of its symbol, a 0 holds one level.
                onSymbol((symbol[0] > 0) != (symbol[symbol.length - 1] > 0) ? 1 : 0);
            }
        }
    }

    private void onSymbol(int bit) {
        if (bitIndex < 0) {
            if (bit == 0) {
                bitIndex = 0;
                value = 0;
                ones = 0;
            }
            return;
        }
        if (bitIndex < 8) {
            value |= bit << bitIndex;
            ones += bit;
        } else if (bitIndex == 8 && bit != (ones & 1)) {
            bitIndex = -1;
            frame.reset();
            return;
        } else if (bitIndex == 9) {
            bitIndex = -1;
            if (bit == 1) {
                onByte(value);
            } else {
                frame.reset();
            }
            return;
        }
        bitIndex++;
    }

    // 请求帧：0x02、序号、两字节长度（高 * 256 + 低）、数据、异或校验、0x40
    private void onByte(int b) {
        if (frame.size() == 0 && b != 0x02) {
            return;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length < 4 || f.length != ((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) + 6) {
            return;
        }
        frame.reset();
        if (xor(f) == f[f.length - 2] && f[f.length - 1] == 0x40) {
            onRequest(f[1], Arrays.copyOfRange(f, 4, f.length - 2));
        }
    }

    private void onRequest(byte sequence, byte[] request) {
        requests.add(request);
        if (silent || looseContact) {
            return;
        }
        int cmd = request[0] & 0xFF;
        int sub = request[1] & 0xFF;
        byte[] sent = Arrays.copyOfRange(request, Math.min(4, request.length), request.length);
        int status = 0;
        byte[] body;
        if (cmd == 0xE1 && sub == 1) {
            body = new byte[29];
            System.arraycopy(id, 0, body, 0, id.length);
            body[12] = (byte) makerMark;
        } else if (cmd == 0xE1 && sub == 2 && track2 != null) {
            String pan = track2.split("=")[0];
            body = new byte[133];
            System.arraycopy(bcd(pan.substring(0, 6)), 0, body, 0, 3);
            System.arraycopy(bcd(pan.substring(pan.length() - 4)), 0, body, 3, 2);
            byte[] track = track2.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(track, 0, body, 5, track.length);
        } else if (cmd == 0xE1 && sub == 3 && pin != null) {
            // ISO 9564 格式 0 的 PIN 块，不与卡号异或
            body = bcd(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        } else if (cmd == 0xE1 && sub == 4) {
            body = new byte[22];
            System.arraycopy(md5(sent), 0, body, 0, 16);
            System.arraycopy(id, 0, body, 16, id.length);
        } else if (cmd == 0xA1 && sub == 5) {
            body = new byte[id.length + sent.length];
            System.arraycopy(id, 0, body, 0, id.length);
            System.arraycopy(sent, 0, body, id.length, sent.length);
        } else if (cmd == 0xE1 && (sub == 2 || sub == 3)) {
            status = sub == 2 ? NO_CARD : NO_PIN;
            body = new byte[0];
        } else {
            // An unknown command: its own bytes come back, which PackParser cannot read.
            body = request;
        }
        speak(sequence, cmd, sub, status, body);
    }

    // 应答帧：长度为 byte2 * 256 + byte3；数据为命令、子命令、状态、两字节体长（同样 * 256）、数据体
    private void speak(byte sequence, int cmd, int sub, int status, byte[] body) {
        byte[] f = new byte[body.length + 11];
        f[0] = 0x02;
        f[1] = sequence;
        f[2] = (byte) ((body.length + 5) >> 8);
        f[3] = (byte) (body.length + 5);
        f[4] = (byte) cmd;
        f[5] = (byte) sub;
        f[6] = (byte) status;
        f[7] = (byte) (body.length >> 8);
        f[8] = (byte) body.length;
        System.arraycopy(body, 0, f, 9, body.length);
        f[f.length - 2] = (byte) (xor(f) ^ (spoilNextCheck ? 1 : 0));
        spoilNextCheck = false;
        f[f.length - 1] = 0x40;
        synchronized (out) {
            for (byte b : f) {
                int parity = 0;
                writeSymbols(1, 11);
                writeSymbol(0);
                for (int i = 0; i < 8; i++) {
                    writeSymbol((b >> i) & 1);
                    parity ^= (b >> i) & 1;
                }
                writeSymbol(parity);
                writeSymbols(1, 11);
            }
        }
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                boolean isBlocking) {
        int n = Math.min(sizeInShorts, CHUNK);
        synchronized (out) {
            for (int i = 0; i < n; i++) {
                if (out.isEmpty()) {
                    if (silent) {
                        out.add((short) 0);
                    } else if (looseContact) {
                        writeLevel(32);
                    } else {
                        writeSymbol(1);
                    }
                }
                audioData[offsetInShorts + i] = out.poll();
            }
        }
        try {
            Thread.sleep(n * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }

    private void writeSymbols(int bit, int count) {
        for (int i = 0; i < count; i++) {
            writeSymbol(bit);
        }
    }

    private void writeSymbol(int bit) {
        if (bit == 1) {
            writeLevel(10);
            writeLevel(10);
        } else {
            writeLevel(20);
        }
    }

    // Each level change begins with one full-scale sample, then holds a lower level.
    private void writeLevel(int length) {
        high = !high;
        out.add(high ? Short.MAX_VALUE : Short.MIN_VALUE);
        for (int i = 1; i < length; i++) {
            out.add((short) (high ? 16000 : -16000));
        }
    }

    private static byte xor(byte[] frame) {
        int xor = 0;
        for (int i = 2; i < frame.length - 2; i++) {
            xor ^= frame[i];
        }
        return (byte) xor;
    }

    private static byte[] bcd(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
