/*
 * Drives TordeRelBoxDriver end to end against a simulated box that hears the phone's audio output
 * and answers on the microphone. Before each test the static handshake flag is set again,
 * PackSession.state is set to 99 and the build model is reset, because static state would
 * otherwise carry over from the last test. Each test gets a new box and driver, and every callback
 * is recorded as a line of text. next waits 15 seconds and then gives null, so a missing callback
 * fails an assertion instead of hanging.
 */
package com.torderel.sdk.ums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.torderel.box.BoxAudioTrack;
import com.torderel.box.CardReaderBox;
import com.torderel.codec.ByteUtil;
import com.torderel.sdk.ums.pack.a.PackSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The driver as the host calls it, against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoxAudioTrack.class)
public class TordeRelBoxDriverTest {

    /**
     * The device-status header, which is also the only request an open sends (e1010000).
     */
    private static final byte[] DEVICE_STATUS = {(byte) 0xE1, 0x01, 0x00, 0x00};

    /** An open blocks until its handshake ends, so a broken handshake fails here instead of hanging. */
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    /**
     * A LinkedBlockingQueue keeps callbacks that arrive before next is called, unlike the
     * example's SynchronousQueue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private Context context;
    private AudioManager audio;
    private TordeRelBoxDriver driver;
    private CardReaderBox box;

    @Before
    public void setUp() {
        UmsConfig.handShakeReady = true;
        PackSession.state = 99;
        ShadowBuild.setModel("Pixel");
        context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        box = CardReaderBox.plugInto(context);
        driver = new TordeRelBoxDriver();
        driver.initDriver(context);
        driver.register(new BoxDrvCallback() {
            @Override
            public void onReceive(byte[] data) {
                events.add("receive " + ByteUtil.toHex(data));
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        });
    }

    @After
    public void tearDown() {
        driver.closeDevice();
    }

    private String next() throws InterruptedException {
        return events.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void initRaisesTheMusicStreamToItsMaximum() {
        // The volume is lowered first, so that reaching the maximum can only come from initDriver.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        driver.initDriver(context);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void openHandshakesOnceWithTheMakersMark() {
        // With no wired headset the open fails and the box hears nothing. Once plugged, the open
        // handshakes once, and a second open sends nothing more because the answered handshake
        // left the flag cleared.
        audio.setWiredHeadsetOn(false);
        assertFalse(driver.checkAndOpenDevice());
        audio.setWiredHeadsetOn(true);
        assertTrue(driver.checkAndOpenDevice());
        assertEquals(1, box.requests().size());
        assertEquals("e1010000", ByteUtil.toHex(box.requests().get(0)));
        assertTrue(driver.checkAndOpenDevice());
        assertEquals(1, box.requests().size());
    }

    @Test
    public void openFailsForAnotherMakersMarkOrASilentBox() {
        // Two failed opens leave four requests heard, two per open, whether the box answers with
        // another mark or not at all.
        box.setMakerMark(0x22);
        assertFalse(driver.checkAndOpenDevice());
        box.setSilent(true);
        assertFalse(driver.checkAndOpenDevice());
        assertEquals(4, box.requests().size());
    }

    @Test
    public void aSwipedCardAndAMacReachTheHost() throws Exception {
        // The card is set before the open so that the card-data request finds it. The reply
        // payload is the command, subcommand, status 00 and body length 0085 (133), then the first
        // six and last four digits of the card number, 622588 and 7890.
        box.swipeCard("6225881234567890=2512101");
        assertTrue(driver.checkAndOpenDevice());
        assertTrue(driver.send(new byte[] {(byte) 0xE1, 0x02, 0x00, 0x00}));
        String card = next();
        assertTrue(card, card.startsWith("receive e1020000856225887890"));

        // The MAC covers the bytes after the four-byte header, 31 32 33. The reply has status 00
        // and body length 0016, which is 22 = 16 digest bytes + 6 id bytes.
        assertTrue(driver.send(new byte[] {(byte) 0xE1, 0x04, 0x00, 0x03, 0x31, 0x32, 0x33}));
        // MD5 of "123", then the box's serial
        assertEquals("receive e104000016202cb962ac59075b964b07152d234b70102030405060", next());

        // A reply of 256 bytes or more: the box's 6-byte id, then the 250-byte key that was sent
        byte[] keyUpdate = new byte[4 + 250];
        keyUpdate[0] = (byte) 0xA1;
        keyUpdate[1] = 0x05;
        keyUpdate[3] = (byte) 250;
        // 250 fits in the low length byte, so byte 2 stays 0. The reply body is 6 + 250 = 256
        // bytes, so its length field reads 01 00, the case where the high byte matters.
        assertTrue(driver.send(keyUpdate));
        assertEquals("receive a105000100102030405060" + ByteUtil.toHex(new byte[250]), next());
    }

    @Test
    public void errorRepliesReachOnError() throws Exception {
        assertTrue(driver.checkAndOpenDevice());
        // No card was swiped, so the box answers with status NO_CARD and an empty body, and the
        // driver reports that status through onError. The unknown command B2 07 gets its own bytes
        // back, and the test expects code 254. The loose contact answers nothing, yet the test
        // expects 255 rather than a timeout.
        driver.send(new byte[] {(byte) 0xE1, 0x02, 0x00, 0x00});
        assertEquals("error " + CardReaderBox.NO_CARD, next());
        driver.send(new byte[] {(byte) 0xB2, 0x07, 0x00, 0x00});
        assertEquals("error 254", next());
        box.setLooseContact(true);
        driver.send(DEVICE_STATUS);
        assertEquals("error 255", next());
        // and no resend follows once the reply timeout has passed
        Thread.sleep(3000);
        // Four requests: the handshake, the card request, the unknown command and one status
        // request, so no resend followed the loose-contact error.
        assertEquals(4, box.requests().size());
    }

    @Test
    public void aSpoiltReplyIsResentAndASilentBoxGetsTwoResendsThenATimeout() throws Exception {
        assertTrue(driver.checkAndOpenDevice());
        // A reply with a wrong check byte is dropped, and the resend's reply is read
        box.spoilNextCheck();
        assertTrue(driver.send(DEVICE_STATUS));
        String reply = next();
        assertTrue(reply, reply.startsWith("receive e1010000"));
        // Three requests: the handshake, the request whose reply was spoilt, and its one resend.
        assertEquals(3, box.requests().size());

        box.setSilent(true);
        assertTrue(driver.send(DEVICE_STATUS));
        assertEquals("timeout", next());
        // Six requests: the earlier three, then the silent box hears the request and its two
        // resends before the timeout.
        assertEquals(6, box.requests().size());
    }

    @Test
    public void sendBeforeOpenFails() {
        assertFalse(driver.send(DEVICE_STATUS));
        assertEquals(0, box.requests().size());
    }

    @Test
    public void closeRearmsTheHandshakeAndLowersTheVolume() {
        // Closing sets the handshake flag again, so the next open handshakes anew: two requests
        // heard, one per open.
        assertTrue(driver.checkAndOpenDevice());
        driver.closeDevice();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(driver.checkAndOpenDevice());
        assertEquals(2, box.requests().size());
    }

    @Test
    public void galaxyS3DecodesTheSameReplies() throws Exception {
        // The test checks that replies still decode with this build model set. The box stays
        // silent for half a second first, so the decoder must get past a run of zero samples. The
        // PIN body is ("0" + "6" + "123456" + "FFFFFFFFFFFFFF") cut to 16 digits, which gives
        // 06123456FFFFFFFF.
        ShadowBuild.setModel("GT-I9300");
        assertTrue(driver.checkAndOpenDevice());
        // A stretch of flat silence before the reply
        box.setSilent(true);
        Thread.sleep(500);
        box.setSilent(false);
        box.typePin("123456");
        driver.send(new byte[] {(byte) 0xE1, 0x03, 0x00, 0x00});
        assertEquals("receive e103000008" + "06123456ffffffff", next());
    }
}
