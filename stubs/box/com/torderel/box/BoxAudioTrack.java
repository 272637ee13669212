/*
 * Passes every 16-bit write to the plugged box and reports all samples written.
 */
package com.torderel.box;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the headset jack's output side: an AudioTrack shadow that hands the phone's 16-bit
 * samples to the plugged CardReaderBox. Robolectric's own shadow drops short writes.
 */
@Implements(AudioTrack.class)
public class BoxAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        CardReaderBox.hearPlugged(audioData, offsetInShorts, sizeInShorts);
        return sizeInShorts;
    }
}
