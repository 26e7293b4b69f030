/*
 * Replacement for RootEncoder's buffer audio source: a queue of 16-bit PCM that the caller fills
 * with setBuffer and the replacement RtmpStream drains into FLV audio packets while it publishes.
 * The two numbers: the most PCM the queue holds, in milliseconds (older audio is dropped when it
 * is full), and the length of PCM that each sent packet carries, in milliseconds.
 */
package com.pedro.encoder.input.sources.audio;

public final class BufferAudioSource {
    private final int capacityMs;
    private final int packetMs;
    private byte[] queue;
    private int size;
    private int packetBytes;

    public BufferAudioSource(int capacityMs, int packetMs) {
        this.capacityMs = capacityMs;
        this.packetMs = packetMs;
    }

    public synchronized boolean isRunning() { return queue != null; }

    /** Queues PCM while running; does nothing otherwise. */
    public synchronized void setBuffer(byte[] data, int offset, int length) {
        if (queue == null) return;
        int keep = Math.min(length, queue.length);
        offset += length - keep;
        length = keep;
        int drop = Math.max(0, size + length - queue.length);
        System.arraycopy(queue, drop, queue, 0, size - drop);
        size -= drop;
        System.arraycopy(data, offset, queue, size, length);
        size += length;
    }

    /** Starts queueing PCM of the given format; called when the stream starts publishing. */
    public synchronized void start(int sampleRate, int channels) {
        int bytesPerMs = sampleRate * channels * 2 / 1000;
        queue = new byte[capacityMs * bytesPerMs];
        packetBytes = packetMs * bytesPerMs;
        size = 0;
    }

    public synchronized void stop() { queue = null; }

    /** Takes one packet's worth of PCM, or returns null while less than that is queued. */
    public synchronized byte[] takePacket() {
        if (queue == null || size < packetBytes) return null;
        byte[] packet = java.util.Arrays.copyOf(queue, packetBytes);
        System.arraycopy(queue, packetBytes, queue, 0, size - packetBytes);
        size -= packetBytes;
        return packet;
    }
}
