/*
 * Walks the whole host flow once and prints what happens, without asserting anything. A HeadSet
 * listener is registered first so the plug broadcast shows, then a box is plugged in with a card
 * and a PIN already set. The driver is then initialised, given a callback, opened and sent five
 * commands. Each send waits up to 15 seconds for any callback before the next one, so a lost reply
 * only slows the run.
 */
package com.torderel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.torderel.box.BoxAudioTrack;
import com.torderel.box.CardReaderBox;
import com.torderel.codec.ByteUtil;
import com.torderel.sdk.ums.TordeRelBoxDriver;
import com.torderel.sdk.ums.pack.a.PackParser;
import com.torderel.sdk.ums.pack.io.HeadSet;
import com.torderel.sdk.ums.pack.io.HeadSetListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part against the box stand-in: plugs the box, opens it, sends each command and
 * prints every callback. Run it with: mvn -q -B test -Dtest=BoxDriverExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoxAudioTrack.class)
public class BoxDriverExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        new HeadSet(context, new HeadSetListener() {
            @Override
            public void onHeadsetPlugged() {
                System.out.println("headset plugged");
            }

            @Override
            public void onHeadsetUnplugged() {
                System.out.println("headset unplugged");
            }

            @Override
            public void onPhoneStateChanged() {
                System.out.println("phone state changed");
            }
        });
        CardReaderBox box = CardReaderBox.plugInto(context);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcast receivers run on the main looper, so it must be idled before the plug event
        // reaches the listener.
        shadowOf(Looper.getMainLooper()).idle();
        box.swipeCard("6225881234567890=2512101");
        box.typePin("123456");

        // A SynchronousQueue holds nothing. offer succeeds only while the test thread is blocked
        // in poll, so a callback that arrives while no one is waiting is dropped and not kept for
        // the next command.
        final SynchronousQueue<String> done = new SynchronousQueue<String>();
        TordeRelBoxDriver driver = new TordeRelBoxDriver();
        driver.initDriver(context);
        driver.register(new BoxDrvCallback() {
            @Override
            public void onReceive(byte[] data) {
                System.out.println("onReceive " + ByteUtil.toHex(data) + PackParser.parse(data));
                done.offer("");
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("onError " + code + " " + message);
                done.offer("");
            }

            @Override
            public void onTimeout() {
                System.out.println("onTimeout");
                done.offer("");
            }
        });
        System.out.println("open " + driver.checkAndOpenDevice());
        // Device status, card data, PIN, a MAC over eight bytes and an A1 05 key update with eight
        // bytes. In each, bytes 2 and 3 give the length of what follows, high byte first.
        byte[][] commands = {
                {(byte) 0xE1, 0x01, 0x00, 0x00},
                {(byte) 0xE1, 0x02, 0x00, 0x00},
                {(byte) 0xE1, 0x03, 0x00, 0x00},
                {(byte) 0xE1, 0x04, 0x00, 0x08, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x10, 0x00},
                {(byte) 0xA1, 0x05, 0x00, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88},
        };
        for (byte[] command : commands) {
            System.out.println("send " + ByteUtil.toHex(command));
            driver.send(command);
            done.poll(15, TimeUnit.SECONDS);
        }
        // Per the driver test, closing sets the handshake flag again and turns the music volume
        // down to 0.
        driver.closeDevice();
    }
}
