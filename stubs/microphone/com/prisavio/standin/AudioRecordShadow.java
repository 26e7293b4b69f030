/*
 * AudioRecord part of the microphone stand-in (see Microphone): routes to the preferred device
 * while it is listed, and reads what the microphone hears paced like a real one, until stopped.
 */
package com.prisavio.standin;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRecord.class)
public class AudioRecordShadow {
    private AudioDeviceInfo preferred;
    private volatile boolean recording;
    private long startedNanos;
    private long position;

    /**
     * Returns 3584 whatever the rate, channels and format are, whereas the real AudioRecord asks
     * the platform for a size that depends on them.
     */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int format) { return 3584; }

    @Implementation
    protected boolean setPreferredDevice(AudioDeviceInfo device) {
        if (!Microphone.listed(device)) return false;
        preferred = device;
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() { return Microphone.listed(preferred) ? preferred : null; }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedNanos = System.nanoTime();
        position = 0;
        recording = true;
        return 0;
    }

    @Implementation
    protected void native_stop() { recording = false; }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) throws InterruptedException {
        int count = size / 2;
        long due = startedNanos + (position + count) * 1_000_000_000L / Microphone.RATE;
        while (recording && System.nanoTime() < due) Thread.sleep(1);
        if (!recording) return 0;
        for (short sample : Microphone.samples(position, count)) {
            data[offset++] = (byte) sample;
            data[offset++] = (byte) (sample >> 8);
        }
        position += count;
        return count * 2;
    }
}
