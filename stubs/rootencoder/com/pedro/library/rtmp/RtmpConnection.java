/*
 * Part of the RootEncoder replacement (RootEncoder is on no registry reached here): one RTMP
 * connection over TCP or TLS. It does the plain handshake, writes messages as chunks, reads the
 * server's chunks back into whole messages, and encodes and decodes the AMF0 values of commands.
 */
package com.pedro.library.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * No public RootEncoder class matches this one; here a single class does the handshake, the
 * chunking and the AMF0 work for RtmpStream. The decoder reads only markers 0, 1, 2, 3, 5, 6 and
 * 8, and any other AMF0 marker throws an IOException.
 */
final class RtmpConnection {
    static final int COMMAND = 20;
    static final int DATA = 18;
    static final int AUDIO = 8;
    static final int VIDEO = 9;
    private static final int CHUNK_SIZE = 4096;

    /** A whole message read from the server: its type and payload. */
    static final class Message {
        final int type;
        final byte[] payload;

        Message(int type, byte[] payload) { this.type = type; this.payload = payload; }
    }

    /** Per chunk stream: the last header seen and the message being put together. */
    private static final class Incoming {
        int type;
        int length;
        long timestampDelta;
        boolean extended;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Map<Integer, Incoming> incoming = new HashMap<>();
    private int inChunkSize = 128;

    RtmpConnection(String host, int port, boolean tls, boolean verifyHost) throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), 10_000);
        if (tls) {
            SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
            if (verifyHost) {
                SSLParameters parameters = secure.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                secure.setSSLParameters(parameters);
            }
            secure.startHandshake();
            socket = secure;
        } else {
            socket = plain;
        }
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Plain RTMP handshake: C0 and C1 out, S0, S1 and S2 in, then C2 echoes S1. */
    void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) c1[i] = 0;
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) throw new IOException("Server does not speak RTMP version 3");
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        in.readFully(new byte[1536]);
        out.write(s1);
        write(2, 1, 0, 0, new byte[]{0, 0, CHUNK_SIZE >> 8, 0});
    }

    /** Writes one message as chunks: a full header first, then continuation headers. */
    synchronized void write(int chunkStream, int type, int streamId, long timestamp, byte[] payload) throws IOException {
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(payload.length + 64);
        boolean extended = timestamp >= 0xffffff;
        chunks.write(chunkStream);
        writeInt(chunks, extended ? 0xffffff : timestamp, 3);
        writeInt(chunks, payload.length, 3);
        chunks.write(type);
        for (int i = 0; i < 4; i++) chunks.write(streamId >> (8 * i));
        if (extended) writeInt(chunks, timestamp, 4);
        for (int offset = 0; offset < payload.length; offset += CHUNK_SIZE) {
            if (offset > 0) {
                chunks.write(0xc0 | chunkStream);
                if (extended) writeInt(chunks, timestamp, 4);
            }
            chunks.write(payload, offset, Math.min(CHUNK_SIZE, payload.length - offset));
        }
        chunks.writeTo(out);
        out.flush();
    }

    /** Reads chunks until one message is whole; protocol control messages are applied here. */
    Message read() throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int format = first >> 6;
            int chunkStream = first & 0x3f;
            if (chunkStream == 0) chunkStream = 64 + in.readUnsignedByte();
            else if (chunkStream == 1) chunkStream = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            Incoming message = incoming.computeIfAbsent(chunkStream, id -> new Incoming());
            if (format < 3) {
                long timestamp = readInt(3);
                if (format < 2) {
                    message.length = (int) readInt(3);
                    message.type = in.readUnsignedByte();
                    if (format == 0) in.readInt();
                }
                message.extended = timestamp == 0xffffff;
                message.timestampDelta = timestamp;
            }
            if (message.extended) in.readInt();
            int part = Math.min(inChunkSize, message.length - message.body.size());
            byte[] data = new byte[part];
            in.readFully(data);
            message.body.write(data);
            if (message.body.size() < message.length) continue;
            byte[] payload = message.body.toByteArray();
            message.body.reset();
            if (message.type == 1) inChunkSize = (int) (((payload[0] & 0x7fL) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff));
            return new Message(message.type, payload);
        }
    }

    void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }

    private long readInt(int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) value = (value << 8) | in.readUnsignedByte();
        return value;
    }

    private static void writeInt(ByteArrayOutputStream target, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) target.write((int) (value >> (8 * i)));
    }

    /** Encodes values as AMF0: numbers, booleans, strings, null and string-keyed maps as objects. */
    static byte[] amf(Object... values) {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        for (Object value : values) amf(target, value);
        return target.toByteArray();
    }

    private static void amf(ByteArrayOutputStream target, Object value) {
        if (value instanceof Number) {
            target.write(0);
            writeInt(target, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof Boolean) {
            target.write(1);
            target.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            target.write(2);
            amfName(target, (String) value);
        } else if (value instanceof Map) {
            target.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                amfName(target, (String) entry.getKey());
                amf(target, entry.getValue());
            }
            writeInt(target, 9, 3);
        } else {
            target.write(5);
        }
    }

    private static void amfName(ByteArrayOutputStream target, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        writeInt(target, text.length, 2);
        target.write(text, 0, text.length);
    }

    /** Decodes the AMF0 values of a command: numbers, booleans, strings, null, objects and arrays. */
    static List<Object> parse(byte[] payload) throws IOException {
        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        List<Object> values = new ArrayList<>();
        while (data.available() > 0) values.add(parseValue(data, data.readUnsignedByte()));
        return values;
    }

    private static Object parseValue(DataInputStream data, int marker) throws IOException {
        switch (marker) {
            case 0: return data.readDouble();
            case 1: return data.readBoolean();
            case 2: return data.readUTF();
            case 8: data.readInt(); // an ECMA array is read as an object after its count
            case 3:
                Map<String, Object> object = new LinkedHashMap<>();
                for (String key = data.readUTF(); ; key = data.readUTF()) {
                    int next = data.readUnsignedByte();
                    if (next == 9) return object;
                    object.put(key, parseValue(data, next));
                }
            case 5: case 6: return null;
            default: throw new IOException("Unsupported AMF0 marker " + marker);
        }
    }
}
