/*
 * Runs both streaming paths against local ingest servers: a test picks a microphone, fills a setup
 * dialog through submit, then waits in real time with await until the status changes.
 * assertBackgroundFrameArrives reads the server's HTTP-FLV copy of the feed to show that sound and
 * picture arrived. The other tests check what ends a feed and which inputs the dialogs refuse.
 */
package com.prisavio.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.Inflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 8 against the ingest stand-ins that stubs/ingest/start.sh runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamingJobsTest extends ScreenTest {
    /**
     * Long enough to pass the relay key check, which refuses "short".
     */
    private static final String KEY = "relayKey_0123456789abcdefghijklmnopqrstuv";

    @Test public void relayFeedSendsPictureAndSoundUntilStopped() throws Exception {
        grantMicrophone();
        chooseMicrophone(1);
        press("Connect to PRISAVIO Relay");
        // The URL's trailing slash gets trimmed: reopening the dialog at the end shows it without
        // one.
        submit(true, "rtmps://localhost:1936/live/", KEY);
        await(() -> streamStatus().startsWith("Sending to your relay"));
        assertEquals("Sending to your relay. Check each platform on a second device.", streamStatus());
        // While a feed runs, the sound check and the other destination are disabled; stopping the
        // feed enables them again.
        assertFalse(view("Record sound check").isEnabled());
        assertFalse(view("Test an unlisted YouTube stream").isEnabled());
        // Port 8000 serves the relay feed as HTTP-FLV under the stream key.
        assertBackgroundFrameArrives("http://localhost:8000/live/" + KEY + ".flv");
        press("Stop phone feed");
        assertEquals("Phone feed stopped. Stop the relay separately when the service ends.", streamStatus());
        assertTrue(view("Record sound check").isEnabled());
        press("Connect to PRISAVIO Relay");
        assertEquals("rtmps://localhost:1936/live", all(dialog().getWindow().getDecorView(), EditText.class, null, new ArrayList<>()).get(0).getText().toString());
    }

    @Test public void youTubeTestSendsToTheIngestUntilStopped() throws Exception {
        press("Test an unlisted YouTube stream");
        // Without a chosen microphone the YouTube test refuses to start; the USB entry is used
        // after that.
        assertEquals("Choose a microphone in step 2 before streaming.", streamStatus());
        grantMicrophone();
        chooseMicrophone(2);
        press("Test an unlisted YouTube stream");
        // The dialog's link must open YouTube Studio through a view intent.
        find(dialog().getWindow().getDecorView(), TextView.class, "Open YouTube Studio").performClick();
        Intent studio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, studio.getAction());
        assertEquals("https://studio.youtube.com/", studio.getDataString());
        String key = "youtubeKey-42";
        submit(true, key);
        await(() -> streamStatus().startsWith("Sending to YouTube"));
        assertEquals("Sending to YouTube. Check picture and sound in Live Control Room.", streamStatus());
        assertFalse(view("Connect to PRISAVIO Relay").isEnabled());
        assertBackgroundFrameArrives("http://localhost:8443/live2/" + key + ".flv");
        press("Stop YouTube stream");
        assertEquals("Stream stopped. End the test in YouTube Studio if it is still live.", streamStatus());
    }

    @Test public void leavingTheScreenEndsTheFeed() throws Exception {
        grantMicrophone();
        chooseMicrophone(1);
        press("Connect to PRISAVIO Relay");
        submit(true, "rtmps://localhost:1936/live", KEY);
        await(() -> streamStatus().startsWith("Sending to your relay"));
        // Pausing and stopping the activity ends the feed before control returns, so no await is
        // needed before the status is read.
        controller.pause().stop();
        assertEquals("Stream stopped when PRISAVIO left the screen.", streamStatus());
        assertTrue(view("Connect to PRISAVIO Relay").isEnabled());
    }

    @Test public void setupDialogsKeepBadInputOpen() {
        press("Connect to PRISAVIO Relay");
        assertEquals("Choose a microphone first.", streamStatus());
        chooseMicrophone(1);
        press("Connect to PRISAVIO Relay");
        // Each submit refills the same open dialog, since dialog() returns the latest one; a bad
        // field gets an error and the dialog stays open.
        assertEquals("Copy the RTMPS source URL from your relay.", error(submit(true, "https://localhost:1936/live", KEY), 0));
        assertEquals("Use the relay source key, not a platform key.", error(submit(true, "rtmps://localhost:1936/live", "short"), 1));
        AlertDialog relay = submit(false, "rtmps://localhost:1936/live", KEY);
        assertEquals("Confirm destinations before sending.", find(relay.getWindow().getDecorView(), CheckBox.class, null).getError().toString());
        // No permission is granted in this test, so a valid form ends in a RECORD_AUDIO request
        // with code 3 and the dialog stays open.
        submit(true, "rtmps://localhost:1936/live", KEY);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(relay.isShowing());
        relay.dismiss();
        press("Test an unlisted YouTube stream");
        // The YouTube dialog has one field; an unticked Unlisted box or the key "key!" keeps it
        // open.
        AlertDialog youtube = submit(false, "youtubeKey");
        assertEquals("Confirm the stream is Unlisted first.", find(youtube.getWindow().getDecorView(), CheckBox.class, null).getError().toString());
        assertEquals("Paste the stream key from YouTube Studio.", error(submit(true, "key!"), 0));
        assertTrue(youtube.isShowing());
    }

    @Test public void nothingListeningEndsTheFeed() throws Exception {
        grantMicrophone();
        chooseMicrophone(1);
        press("Connect to PRISAVIO Relay");
        submit(true, "rtmps://127.0.0.2:1936/live", KEY);
        await(() -> streamStatus().equals("Check the connection and key, then reconnect to the same destination."));
        assertTrue(view("Connect to PRISAVIO Relay").isEnabled() && view("Test an unlisted YouTube stream").isEnabled());
    }

    private static String error(AlertDialog dialog, int field) {
        assertTrue(dialog.isShowing());
        // Checks that the dialog stayed open, then returns the error of the field at that index
        // among its EditTexts.
        return all(dialog.getWindow().getDecorView(), EditText.class, null, new ArrayList<>()).get(field).getError().toString();
    }

    /** Reads the stand-in's HTTP-FLV until sound and a key frame come; its first block is the text frame's background. */
    private static void assertBackgroundFrameArrives(String flv) throws IOException {
        try (InputStream stream = new URL(flv).openStream()) {
            DataInputStream in = new DataInputStream(stream);
            // Skips the 9-byte FLV header and the first 4-byte previous-tag-size.
            in.readFully(new byte[13]);
            boolean sound = false, picture = false;
            while (!sound || !picture) {
                int type = in.readUnsignedByte();
                // The tag's data size is a 24-bit big-endian number, made of two bytes shifted
                // left by 8 and then the third; the 7 bytes after it are the timestamp, its
                // extension and the stream id.
                int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
                in.readFully(new byte[7]);
                byte[] tag = new byte[size];
                in.readFully(tag);
                // Each tag is followed by a 4-byte previous-tag-size, which is skipped.
                in.readInt();
                // Type 8 is audio and 9 is video; the loop ends only once both an audio tag and
                // the key frame have been read.
                if (type == 8) sound = true;
                // 0x13 is a key frame (high nibble 1) of codec 3, Screen Video; bytes 1 to 4 hold
                // the block and image sizes, bytes 5 and 6 the first block's zlib length, and its
                // data starts at byte 7.
                if (type == 9 && tag[0] == 0x13) {
                    Inflater block = new Inflater();
                    block.setInput(tag, 7, ((tag[5] & 0xff) << 8) | (tag[6] & 0xff));
                    byte[] pixel = new byte[3];
                    // The three inflated bytes are the first pixel of that block.
                    block.inflate(pixel);
                    assertArrayEquals(new byte[]{0x31, 0x2e, 0x12}, pixel);
                    picture = true;
                }
            }
        } catch (java.util.zip.DataFormatException broken) {
            // Wrapping keeps IOException as the method's only checked exception.
            throw new IOException(broken);
        }
    }
}
