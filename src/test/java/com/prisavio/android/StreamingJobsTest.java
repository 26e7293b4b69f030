package com.prisavio.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.Inflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6 to 8 against the ingest stand-ins that stubs/ingest/start.sh runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamingJobsTest extends ScreenTest {
    private static final String KEY = "relayKey_0123456789abcdefghijklmnopqrstuv";

    @Test public void relayFeedSendsPictureAndSoundUntilStopped() throws Exception {
        grantMicrophone();
        chooseMicrophone(1);
        press("Connect to PRISAVIO Relay");
        submit(true, "rtmps://localhost:1936/live/", KEY);
        await(() -> streamStatus().startsWith("Sending to your relay"));
        assertEquals("Sending to your relay. Check each platform on a second device.", streamStatus());
        assertFalse(view("Record sound check").isEnabled());
        assertFalse(view("Test an unlisted YouTube stream").isEnabled());
        assertBackgroundFrameArrives("http://localhost:8000/live/" + KEY + ".flv");
        press("Stop phone feed");
        assertEquals("Phone feed stopped. Stop the relay separately when the service ends.", streamStatus());
        assertTrue(view("Record sound check").isEnabled());
        press("Connect to PRISAVIO Relay");
        assertEquals("rtmps://localhost:1936/live", all(dialog().getWindow().getDecorView(), android.widget.EditText.class, null, new java.util.ArrayList<>()).get(0).getText().toString());
    }

    /** Reads the stand-in's HTTP-FLV until sound and a key frame come; its first block is the text frame's background. */
    private static void assertBackgroundFrameArrives(String flv) throws IOException {
        try (InputStream stream = new URL(flv).openStream()) {
            DataInputStream in = new DataInputStream(stream);
            in.readFully(new byte[13]);
            boolean sound = false, picture = false;
            while (!sound || !picture) {
                int type = in.readUnsignedByte();
                int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
                in.readFully(new byte[7]);
                byte[] tag = new byte[size];
                in.readFully(tag);
                in.readInt();
                if (type == 8) sound = true;
                if (type == 9 && tag[0] == 0x13) {
                    Inflater block = new Inflater();
                    block.setInput(tag, 7, ((tag[5] & 0xff) << 8) | (tag[6] & 0xff));
                    byte[] pixel = new byte[3];
                    block.inflate(pixel);
                    assertArrayEquals(new byte[]{0x31, 0x2e, 0x12}, pixel);
                    picture = true;
                }
            }
        } catch (java.util.zip.DataFormatException broken) {
            throw new IOException(broken);
        }
    }
}
