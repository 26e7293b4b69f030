/*
 * MediaRecorder part of the microphone stand-in (see Microphone): routes to the preferred device
 * while it is listed, reports the peak heard since the last call, reaches the info listener at the
 * max duration and, on stop, writes what was heard between start and stop (by the Robolectric
 * clock) to the output file as WAV, or throws when nothing was heard.
 */
package com.prisavio.standin;

import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    @RealObject private MediaRecorder recorder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable maxDurationReached = () -> getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    private AudioDeviceInfo preferred;
    private long started = -1;
    private long peakFrom;

    @Implementation
    protected boolean setPreferredDevice(AudioDeviceInfo device) {
        if (!Microphone.listed(device)) return false;
        preferred = device;
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() { return Microphone.listed(preferred) ? preferred : null; }

    @Implementation
    protected int getMaxAmplitude() {
        long now = sample(SystemClock.uptimeMillis());
        int peak = 0;
        if (started >= 0) for (short value : Microphone.samples(peakFrom, (int) (now - peakFrom))) peak = Math.max(peak, Math.abs(value));
        peakFrom = now;
        return Math.min(peak, 32767);
    }

    @Override @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
        peakFrom = sample(started);
        if (getMaxDuration() > 0 && getInfoListener() != null) main.postDelayed(maxDurationReached, getMaxDuration());
    }

    @Override @Implementation
    protected void stop() {
        main.removeCallbacks(maxDurationReached);
        long end = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) end = Math.min(end, started + getMaxDuration());
        long from = started;
        started = -1;
        super.stop();
        short[] take = Microphone.samples(sample(from), (int) (sample(end) - sample(from)));
        if (from < 0 || take.length == 0) throw new IllegalStateException("stop failed: no audio was heard");
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(Microphone.wav(take));
        } catch (IOException failed) {
            throw new IllegalStateException(failed);
        }
    }

    @Override @Implementation
    protected void release() {
        main.removeCallbacks(maxDurationReached);
        started = -1;
        super.release();
    }

    private static long sample(long millis) { return millis * Microphone.RATE / 1000; }
}
