/*
 * Feeds PackParser hand-built reply payloads in the form the session passes on: command,
 * subcommand, status, a two-byte body length and the body, with no start, sequence, check or
 * trailer byte. The tests check which response class each command pair yields and the body offsets
 * each class reads. They also check that hex comes out in uppercase, that an empty body leaves
 * only the status, and that an unknown pair or a short body gives null.
 */
package com.torderel.sdk.ums.pack.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torderel.sdk.ums.pack.message.CardData;
import com.torderel.sdk.ums.pack.message.DeviceInfo;
import com.torderel.sdk.ums.pack.message.DeviceKey;
import com.torderel.sdk.ums.pack.message.MacResponse;
import com.torderel.sdk.ums.pack.message.PackResponse;
import com.torderel.sdk.ums.pack.message.TextResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each reply kind that the box sends, as the session hands it to PackParser.
 */
@RunWith(RobolectricTestRunner.class)
public class PackParserTest {

    /** command, subcommand, status, body length as high * 256 + low, body */
    private static byte[] payload(int cmd, int sub, int status, byte[] body) {
        // The length is written high byte first, so a body of 256 bytes or more gets a nonzero
        // high byte: 300 gives 01 2C.
        byte[] data = new byte[5 + body.length];
        data[0] = (byte) cmd;
        data[1] = (byte) sub;
        data[2] = (byte) status;
        data[3] = (byte) (body.length >> 8);
        data[4] = (byte) body.length;
        System.arraycopy(body, 0, data, 5, body.length);
        return data;
    }

    /**
     * The bytes run 1, 2, 3 and so on, so a field's printed hex shows which offsets it was read
     * from. Values wrap to 0 after 255.
     */
    private static byte[] counting(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            body[i] = (byte) (i + 1);
        }
        return body;
    }

    @Test
    public void deviceStatusAndCardDataAreReadAtTheirOffsets() {
        // With body 01 to 1D, the hardware id is indexes 0 to 5, the UDID is indexes 8 to 17 (09
        // to 12), and the public key id starts at index 19 (14).
        PackResponse info = PackParser.parse(payload(0xE1, 0x01, 0, counting(29)));
        assertTrue(info instanceof DeviceInfo);
        assertEquals(1, info.type);
        assertEquals(0, info.status);
        assertTrue(info.toString().contains("devhwID: 010203040506\n"));
        assertTrue(info.toString().contains("devUDID: 090A0B0C0D0E0F101112\n"));
        assertTrue(info.toString().contains("pubKeyId: 1415161718"));

        // The first five bytes become card digits. The first six digits come from indexes 0 to 2
        // and the last four from 3 to 4, and the track field starts at index 5 (values 6, 7, 8).
        byte[] card = counting(133);
        card[0] = 0x62;
        card[1] = 0x25;
        card[2] = (byte) 0x88;
        card[3] = 0x12;
        card[4] = 0x34;
        PackResponse data = PackParser.parse(payload(0xE1, 0x02, 0, card));
        assertTrue(data instanceof CardData);
        assertEquals(2, data.type);
        assertTrue(data.toString().contains("cardFirst6: 622588\ncardLast4: 1234\n"));
        assertTrue(data.toString().contains("trackEncryption: 060708"));
    }

    @Test
    public void pinMacAndKeyRepliesBecomeUppercaseHex() {
        byte[] pin = {0x06, 0x12, 0x34, 0x56, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        PackResponse text = PackParser.parse(payload(0xE1, 0x03, 0, pin));
        assertTrue(text instanceof TextResponse);
        assertEquals(3, text.type);
        assertEquals("\ntext: 06123456FFFFFFFF", text.toString());
        // A body of 256 bytes or more is read whole: 300 bytes, 600 hex digits.
        PackResponse longText = PackParser.parse(payload(0xE1, 0x03, 0, counting(300)));
        assertEquals("\ntext: ".length() + 600, longText.toString().length());

        // 22 counting bytes: the first 16 become macResult, and the next six (0x11 to 0x16) become
        // devSeri.
        PackResponse mac = PackParser.parse(payload(0xE1, 0x04, 0, counting(22)));
        assertTrue(mac instanceof MacResponse);
        assertEquals(4, mac.type);
        assertEquals("\nmacResult: 0102030405060708090A0B0C0D0E0F10\ndevSeri: 111213141516",
                mac.toString());

        // The first six bytes become devID, and the rest, three here, become pubKey.
        PackResponse key = PackParser.parse(payload(0xA1, 0x05, 0, counting(9)));
        assertTrue(key instanceof DeviceKey);
        assertEquals("\ndevID: 010203040506\npubKey: 070809", key.toString());
    }

    @Test
    public void anEmptyBodyCarriesOnlyTheStatus() {
        // Status 0x0A with an empty body gives a plain PackResponse rather than CardData. The key
        // command pair does the same with status 0x0C.
        PackResponse bare = PackParser.parse(payload(0xE1, 0x02, 0x0A, new byte[0]));
        assertSame(PackResponse.class, bare.getClass());
        assertEquals(0x0A, bare.status);
        assertEquals(0x0C, PackParser.parse(payload(0xA1, 0x05, 0x0C, new byte[0])).status);
    }

    @Test
    public void aBodyItCannotReadGivesNull() {
        // Pairs that have no reader, E1 09 and B2 01, give null even when a body is present.
        assertNull(PackParser.parse(payload(0xE1, 0x09, 0, counting(3))));
        assertNull(PackParser.parse(payload(0xB2, 0x01, 0, counting(3))));
        // A PIN reply that declares 8 body bytes and holds 2
        assertNull(PackParser.parse(new byte[] {(byte) 0xE1, 0x03, 0, 0, 8, 1, 2}));
    }
}
