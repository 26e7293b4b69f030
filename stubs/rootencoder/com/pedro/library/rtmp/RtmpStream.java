/*
 * Replacement for RootEncoder's RtmpStream (RootEncoder is on no registry reached here), with the
 * members YouTubeSession calls. startStream returns at once; a thread of its own connects to the
 * URL's host and port over TCP (rtmp://) or TLS (rtmps://), connects to the app, creates a stream
 * and publishes the URL's last part. While publishing it sends the queued PCM as FLV audio
 * (linear PCM, little endian) and the bitmap as Screen Video (FLV codec 3), a key frame every
 * iFrameInterval seconds and, since the picture is still, empty inter frames between them.
 */
package com.pedro.library.rtmp;

import android.content.Context;
import android.graphics.Bitmap;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.BufferAudioSource;
import com.pedro.encoder.input.sources.video.BitmapSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public final class RtmpStream {
    /** Connection settings that YouTubeSession sets before streaming. */
    public static final class StreamClient {
        private boolean tlsHostVerification;
        private boolean logs = true;

        public void setTlsHostVerification(boolean enabled) { tlsHostVerification = enabled; }

        public void setLogs(boolean enabled) { logs = enabled; }
    }

    private static final int BLOCK = 64;
    private final ConnectChecker checker;
    private final BitmapSource video;
    private final BufferAudioSource audio;
    private final StreamClient client = new StreamClient();
    private int width;
    private int height;
    private int videoBitrate;
    private int fps;
    private int keyFrameInterval;
    private int sampleRate;
    private int rateIndex;
    private boolean stereo;
    private int audioBitrate;
    private volatile boolean released;
    private volatile RtmpConnection connection;

    /**
     * The context is stored nowhere in this stub, while RootEncoder's RtmpStream uses it to build
     * its encoding pipeline.
     */
    public RtmpStream(Context context, ConnectChecker checker, BitmapSource video, BufferAudioSource audio) {
        this.checker = checker;
        this.video = video;
        this.audio = audio;
    }

    public StreamClient getStreamClient() { return client; }

    /**
     * RootEncoder feeds frames to an H.264 encoder set to this bitrate and rotation. This stub
     * ignores rotation and puts the bitrate only into onMetaData. It also refuses sides above
     * 4095, because the Screen Video header holds each side in 12 bits.
     */
    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        if (width <= 0 || height <= 0 || width > 4095 || height > 4095 || fps <= 0 || iFrameInterval <= 0) return false;
        this.width = width;
        this.height = height;
        this.videoBitrate = bitrate;
        this.fps = fps;
        this.keyFrameInterval = fps * iFrameInterval;
        return true;
    }

    /**
     * RootEncoder encodes AAC and also accepts rates such as 48000. This stub sends uncompressed
     * PCM, so only the four FLV rates pass, and the bitrate only reaches onMetaData.
     */
    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        // FLV audio tags name four rates, by index.
        rateIndex = java.util.Arrays.asList(5512, 11025, 22050, 44100).indexOf(sampleRate);
        if (rateIndex < 0) return false;
        this.sampleRate = sampleRate;
        this.stereo = isStereo;
        this.audioBitrate = bitrate;
        return true;
    }

    public void startStream(String url) {
        URI uri = URI.create(url);
        String path = uri.getPath();
        int split = path.lastIndexOf('/');
        if (uri.getHost() == null || split <= 0) throw new IllegalArgumentException("Expected rtmp(s)://host:port/app/name");
        boolean tls = "rtmps".equals(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 1935;
        String app = path.substring(1, split);
        String name = path.substring(split + 1);
        String tcUrl = uri.getScheme() + "://" + uri.getHost() + ":" + port + "/" + app;
        new Thread(() -> publish(url, uri.getHost(), port, tls, app, tcUrl, name), "rtmp-publish").start();
    }

    public void release() {
        released = true;
        audio.stop();
        RtmpConnection open = connection;
        if (open != null) open.close();
    }

    private void publish(String url, String host, int port, boolean tls, String app, String tcUrl, String name) {
        if (!report(() -> checker.onConnectionStarted(url))) return;
        boolean published = false;
        try {
            connection = new RtmpConnection(host, port, tls, client.tlsHostVerification);
            if (released) connection.close();
            connection.handshake();
            log("connected to " + host + ":" + port);
            Map<String, Object> connect = new LinkedHashMap<>();
            connect.put("app", app);
            connect.put("type", "nonprivate");
            connect.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            connect.put("tcUrl", tcUrl);
            connection.write(3, RtmpConnection.COMMAND, 0, 0, RtmpConnection.amf("connect", 1, connect));
            if (!"_result".equals(answer(1).get(0))) { report(checker::onAuthError); return; }
            connection.write(3, RtmpConnection.COMMAND, 0, 0, RtmpConnection.amf("createStream", 2, null));
            List<Object> created = answer(2);
            if (!"_result".equals(created.get(0))) { report(checker::onAuthError); return; }
            int streamId = ((Number) created.get(3)).intValue();
            connection.write(3, RtmpConnection.COMMAND, streamId, 0, RtmpConnection.amf("publish", 3, null, name, "live"));
            Object code = ((Map<?, ?>) answer(0).get(3)).get("code");
            if (!"NetStream.Publish.Start".equals(code)) { log("refused: " + code); report(checker::onAuthError); return; }
            published = true;
            log("publishing " + name);
            audio.start(sampleRate, stereo ? 2 : 1);
            if (!report(checker::onConnectionSuccess)) return;
            RtmpConnection publishing = connection;
            new Thread(() -> watch(publishing), "rtmp-watch").start();
            send(streamId);
        } catch (IOException | RuntimeException failure) {
            if (released) return;
            log("failed: " + failure);
            if (published) report(checker::onDisconnect);
            else report(() -> checker.onConnectionFailed(failure.getMessage() == null ? failure.toString() : failure.getMessage()));
        } finally {
            if (connection != null) connection.close();
        }
    }

    /** Reads messages until the command answer with this transaction id (0: onStatus) arrives. */
    private List<Object> answer(int transaction) throws IOException {
        while (true) {
            RtmpConnection.Message message = connection.read();
            if (message.type != RtmpConnection.COMMAND) continue;
            List<Object> values = RtmpConnection.parse(message.payload);
            if (transaction == 0 ? "onStatus".equals(values.get(0))
                    : values.size() > 1 && values.get(1) instanceof Number && ((Number) values.get(1)).intValue() == transaction) {
                return values;
            }
        }
    }

    /** Reads what the server sends while publishing; the end of the stream is a disconnect. */
    private void watch(RtmpConnection publishing) {
        try {
            while (true) publishing.read();
        } catch (IOException dropped) {
            publishing.close();
        }
    }

    /** Sends metadata, then video on the frame clock and audio as packets fill, until it fails. */
    private void send(int streamId) throws IOException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("width", width);
        metadata.put("height", height);
        metadata.put("framerate", fps);
        metadata.put("videocodecid", 3);
        metadata.put("videodatarate", videoBitrate / 1000);
        metadata.put("audiocodecid", 3);
        metadata.put("audiosamplerate", sampleRate);
        metadata.put("audiosamplesize", 16);
        metadata.put("stereo", stereo);
        metadata.put("audiodatarate", audioBitrate / 1000);
        connection.write(5, RtmpConnection.DATA, streamId, 0, RtmpConnection.amf("@setDataFrame", "onMetaData", metadata));
        byte[] keyFrame = screenVideo(true);
        byte[] interFrame = screenVideo(false);
        int audioHeader = (3 << 4) | (rateIndex << 2) | (1 << 1) | (stereo ? 1 : 0);
        long start = System.nanoTime();
        long frames = 0;
        long samples = 0;
        while (!released) {
            long elapsed = (System.nanoTime() - start) / 1_000_000;
            for (; frames * 1000 / fps <= elapsed; frames++) {
                connection.write(6, RtmpConnection.VIDEO, streamId, frames * 1000 / fps, frames % keyFrameInterval == 0 ? keyFrame : interFrame);
            }
            for (byte[] pcm = audio.takePacket(); pcm != null; pcm = audio.takePacket()) {
                byte[] tag = new byte[pcm.length + 1];
                tag[0] = (byte) audioHeader;
                System.arraycopy(pcm, 0, tag, 1, pcm.length);
                connection.write(4, RtmpConnection.AUDIO, streamId, samples * 1000 / sampleRate, tag);
                samples += pcm.length / (stereo ? 4 : 2);
            }
            try { Thread.sleep(5); } catch (InterruptedException stopped) { return; }
        }
    }

    /**
     * One Screen Video frame of the bitmap at the prepared size: 64x64 blocks from the bottom left,
     * each of zlib-compressed BGR rows from the bottom up; an inter frame leaves every block as is.
     */
    private byte[] screenVideo(boolean key) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write((key ? 0x10 : 0x20) | 3);
        frame.write(((BLOCK / 16 - 1) << 4) | (width >> 8));
        frame.write(width);
        frame.write(((BLOCK / 16 - 1) << 4) | (height >> 8));
        frame.write(height);
        int[] pixels = new int[width * height];
        if (key) Bitmap.createScaledBitmap(video.getImage(), width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        for (int top = height; top > 0; top -= BLOCK) {
            for (int left = 0; left < width; left += BLOCK) {
                if (!key) { frame.write(0); frame.write(0); continue; }
                int blockWidth = Math.min(BLOCK, width - left);
                int blockHeight = Math.min(BLOCK, top);
                byte[] raw = new byte[blockWidth * blockHeight * 3];
                int at = 0;
                for (int y = top - 1; y >= top - blockHeight; y--) {
                    for (int x = left; x < left + blockWidth; x++) {
                        int color = pixels[y * width + x];
                        raw[at++] = (byte) color;
                        raw[at++] = (byte) (color >> 8);
                        raw[at++] = (byte) (color >> 16);
                    }
                }
                Deflater deflater = new Deflater();
                deflater.setInput(raw);
                deflater.finish();
                byte[] packed = new byte[raw.length + 64];
                int length = deflater.deflate(packed);
                deflater.end();
                frame.write(length >> 8);
                frame.write(length);
                frame.write(packed, 0, length);
            }
        }
        return frame.toByteArray();
    }

    /** Delivers a callback unless release came first; returns whether it was delivered. */
    private boolean report(Runnable callback) {
        if (released) return false;
        callback.run();
        return true;
    }

    private void log(String text) {
        if (client.logs) System.out.println("RtmpStream: " + text);
    }
}
