/*
 * Runs one live RTMP publish. A background thread reads 16-bit mono 44.1 kHz audio from a chosen
 * input and pushes it into a buffer audio source, which an RtmpStream pairs with a still bitmap as
 * video. The connection is opened only after the capture thread sees the recording routed to the
 * chosen device. Callers call start once and later stop. Connection events and failures are posted
 * to the main thread and reported through Listener, and the running flag stops reports after stop.
 */
package com.prisavio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.BufferAudioSource;
import com.pedro.encoder.input.sources.video.BitmapSource;
import com.pedro.library.rtmp.RtmpStream;

final class YouTubeSession {
    interface Listener {
        void status(String text);
        void ended(String text);
    }

    /**
     * Shared by the recorder and the audio encoder so both use the same rate.
     */
    private static final int SAMPLE_RATE = 44100;
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BufferAudioSource audio = new BufferAudioSource(1000, 100);
    private RtmpStream stream;
    private AudioRecord input;
    private Thread capture;
    /**
     * Volatile because the main thread clears it while the capture thread loops on it.
     */
    private volatile boolean running;
    /**
     * Set and read only on the main thread; the connect watchdog uses it.
     */
    private boolean connected;
    private boolean relay;

    YouTubeSession(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Throws IllegalStateException when the format is unsupported, the recorder fails to
     * initialise, the device request is refused or encoder preparation fails. The caller must then
     * call stop, which releases whatever was created.
     */
    void start(AudioDeviceInfo device, Bitmap image, String endpoint, boolean sendingToRelay) {
        relay = sendingToRelay;
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("Unsupported audio format");
        input = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(4096, minimum));
        if (input.getState() != AudioRecord.STATE_INITIALIZED || !input.setPreferredDevice(device)) {
            throw new IllegalStateException("Selected microphone unavailable");
        }
        stream = new RtmpStream(context, new ConnectChecker() {
            @Override public void onConnectionStarted(String address) {}
            @Override public void onConnectionSuccess() {
                main.post(() -> {
                    if (!running) return;
                    connected = true;
                    listener.status(relay
                        ? "Sending to your relay. Check each platform on a second device."
                        : "Sending to YouTube. Check picture and sound in Live Control Room.");
                });
            }
            @Override public void onConnectionFailed(String reason) {
                fail("Check the connection and key, then reconnect to the same destination.");
            }
            @Override public void onDisconnect() {
                fail("Connection lost. Reconnect using the same key.");
            }
            @Override public void onAuthError() {
                fail("Connection rejected. Check the stream key.");
            }
            @Override public void onAuthSuccess() {}
            @Override public void onNewBitrate(long bitrate) {}
        }, new BitmapSource(image), audio);
        // TLS host verification is turned on for the RTMPS connection.
        stream.getStreamClient().setTlsHostVerification(true);
        stream.getStreamClient().setLogs(false);
        // Video is 1280x720 at 30 fps, at 1.2 Mbit/s for the relay or 3 Mbit/s for direct sends;
        // audio is 128 kbit/s, not stereo.
        if (!stream.prepareVideo(1280, 720, relay ? 1_200_000 : 3_000_000, 30, 2, 0)
            || !stream.prepareAudio(SAMPLE_RATE, false, 128_000)) {
            throw new IllegalStateException("The phone could not prepare the stream");
        }
        input.startRecording();
        running = true;
        capture = new Thread(() -> {
            // Each read holds up to 2048 bytes, which is 1024 samples or about 23 ms at 44.1 kHz.
            byte[] buffer = new byte[2048];
            boolean routedToDevice = false;
            long timeout = SystemClock.elapsedRealtime() + 2000;
            try {
                while (running) {
                    int length = input.read(buffer, 0, buffer.length);
                    if (length <= 0) {
                        fail("The selected microphone stopped supplying audio.");
                        return;
                    }
                    AudioDeviceInfo routed = input.getRoutedDevice();
                    if (routed == null || routed.getId() != device.getId()) {
                        // Before the first match, mismatched chunks are dropped for up to 2 s;
                        // after a match, or once the 2 s pass, any mismatch ends the session.
                        if (!routedToDevice && SystemClock.elapsedRealtime() < timeout) continue;
                        fail("The phone could not keep the selected microphone. Choose an input and retry.");
                        return;
                    }
                    if (!routedToDevice) {
                        routedToDevice = true;
                        // Posted once, on the first confirmed chunk, so the stream connects only
                        // from the intended input.
                        main.post(() -> connect(endpoint));
                    }
                    if (audio.isRunning()) audio.setBuffer(buffer, 0, length);
                }
            } catch (RuntimeException stoppedByOwner) {
                if (running) fail("The selected microphone stopped supplying audio.");
            }
        }, "prisavio-microphone");
        capture.start();
    }

    private void connect(String endpoint) {
        if (!running) return;
        try {
            listener.status(relay ? "Connecting to PRISAVIO Relay…" : "Connecting to YouTube…");
            stream.startStream(endpoint);
            // Watchdog: if onConnectionSuccess has not set connected within 20 s, the session
            // fails.
            main.postDelayed(() -> {
                if (running && !connected) fail("Server did not respond. Check your connection and retry.");
            }, 20_000);
        } catch (RuntimeException rejected) {
            fail("The phone could not start the stream.");
        }
    }

    /**
     * Always posted to the main thread, and delivered only while running. MainActivity's
     * endYouTube calls stop, which clears running, so only the first failure reaches the listener.
     */
    private void fail(String message) {
        main.post(() -> {
            if (running) listener.ended(message);
        });
    }

    void stop() {
        // Cleared first so the loop exits and any queued callbacks stay silent; stopping the
        // recorder unblocks a pending read, and the join waits up to 500 ms before the recorder
        // and stream are released.
        running = false;
        if (input != null) try { input.stop(); } catch (IllegalStateException ignored) {}
        if (capture != null) {
            try { capture.join(500); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (input != null) input.release();
        if (stream != null) stream.release();
    }
}
