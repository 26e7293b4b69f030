/*
 * Microphone stand-in for Robolectric (a device is not rebuilt): lists two input devices, hears
 * the 16-bit mono 44.1 kHz WAV file that the system property prisavio.microphone names (looped;
 * silence when none is set), and lets MediaPlayer play the WAV takes that RecorderShadow writes.
 * RecorderShadow and AudioRecordShadow join every Robolectric run through robolectric.properties.
 */
package com.prisavio.standin;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Microphone {
    public static final int RATE = 44100;
    private static short[] heard;

    private Microphone() {}

    /** Lists a built-in and a USB microphone, and lets MediaPlayer play WAV files. */
    public static List<AudioDeviceInfo> install() {
        List<AudioDeviceInfo> devices = Arrays.asList(
            device(7, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Phone microphone"),
            device(12, AudioDeviceInfo.TYPE_USB_DEVICE, "USB audio interface"));
        shadowOf(audioManager()).setInputDevices(devices);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            short[] take = read(new File((String) ReflectionHelpers.getField(source, "dataSource")));
            // No media info for a file that is not a take: setDataSource then throws.
            return take == null ? null : new ShadowMediaPlayer.MediaInfo(take.length * 1000 / RATE, 0);
        });
        heard = null;
        return devices;
    }

    public static AudioDeviceInfo device(int id, int type, String productName) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", productName);
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        return device;
    }

    public static AudioManager audioManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /** Whether the device is still among the listed inputs. */
    static boolean listed(AudioDeviceInfo device) {
        if (device == null) return false;
        for (AudioDeviceInfo input : audioManager().getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (input.getId() == device.getId()) return true;
        }
        return false;
    }

    /** The samples heard from sample index from on, count of them. */
    static synchronized short[] samples(long from, int count) {
        if (heard == null) {
            String name = System.getProperty("prisavio.microphone");
            heard = name == null ? new short[0] : read(new File(name));
            if (heard == null) throw new IllegalStateException("Not a 16-bit mono WAV file: " + name);
        }
        short[] part = new short[Math.max(0, count)];
        for (int i = 0; heard.length > 0 && i < part.length; i++) part[i] = heard[(int) ((from + i) % heard.length)];
        return part;
    }

    /** A 16-bit mono 44.1 kHz WAV file holding the samples. */
    public static byte[] wav(short[] samples) {
        ByteBuffer file = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(2 * samples.length);
        for (short sample : samples) file.putShort(sample);
        return file.array();
    }

    /** The samples of a 16-bit mono WAV file, or null when the file is not one. */
    public static short[] read(File wav) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (file.getInt(0) != 0x46464952 || file.getInt(8) != 0x45564157) return null;
            for (int at = 12; at + 8 <= file.limit(); at += 8 + file.getInt(at + 4)) {
                if (file.getInt(at) == 0x20746d66 && (file.getShort(at + 10) != 1 || file.getShort(at + 22) != 16)) return null;
                if (file.getInt(at) != 0x61746164) continue;
                short[] samples = new short[Math.min(file.getInt(at + 4), file.limit() - at - 8) / 2];
                file.position(at + 8);
                file.asShortBuffer().get(samples);
                return samples;
            }
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
        return null;
    }
}
