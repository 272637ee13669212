/*
 * Registers a HeadSet with a listener that records each event, sends the system broadcasts it
 * listens for, and idles the main looper after each send so the receivers run. A plug broadcast
 * with state 0 calls nothing and leaves the music volume at 2. State 1 calls onHeadsetPlugged and
 * raises the volume to its maximum. The becoming-noisy broadcast leads to onHeadsetUnplugged and
 * the phone-state broadcast to onPhoneStateChanged.
 */
package com.torderel.sdk.ums.pack.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's headset and phone broadcasts reach a HeadSet's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadSetTest {

    @Test
    public void broadcastsReachTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A low starting volume, so that the raise on plug can be seen and the state-0 broadcast
        // can be shown not to touch it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        final StringBuilder events = new StringBuilder();
        new HeadSet(context, new HeadSetListener() {
            @Override
            public void onHeadsetPlugged() {
                events.append("plugged ");
            }

            @Override
            public void onHeadsetUnplugged() {
                events.append("unplugged ");
            }

            @Override
            public void onPhoneStateChanged() {
                events.append("phone ");
            }
        });

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", events.toString());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plugged ", events.toString());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Events are appended in the order they are delivered. The two broadcasts sent before one
        // idle arrive in the order they were sent.
        assertEquals("plugged unplugged phone ", events.toString());
    }
}
