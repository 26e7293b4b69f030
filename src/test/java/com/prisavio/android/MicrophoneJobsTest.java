package com.prisavio.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.prisavio.standin.Microphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service image, the microphone list, and the sound check, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicrophoneJobsTest extends ScreenTest {
    /** Half a second of silence, then half a second of a loud square wave. */
    private final short[] sound = new short[Microphone.RATE];

    /**
     * With the property cleared, the next install resets the cached samples, and later recordings
     * then hear silence instead of this test's file.
     */
    @After public void quiet() { System.clearProperty("prisavio.microphone"); }

    @Test public void chosenImageIsShownAndRestored() throws Exception {
        press("Choose service image");
        // The picker must be launched for a result with request code 2 and an open-document
        // intent; cancelling it leaves the preview empty.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(preview().getDrawable());
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xffd04020);
        // An 8×8 PNG of one colour is written here and returned by its file URI as the picked
        // document.
        File png = new File(activity.getCacheDir(), "service.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(0xffd04020, shownPixel());
        // reopen builds a fresh activity, so seeing the same pixel afterwards shows the choice
        // outlived the first one.
        reopen();
        assertEquals(0xffd04020, shownPixel());
    }

    @Test public void refreshListsTheMicrophonesAgain() {
        Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class, null);
        // Position 0 is a prompt, then one entry per device from install, labelled with kind, name
        // and id.
        assertEquals(3, spinner.getCount());
        assertEquals("Choose a microphone", spinner.getItemAtPosition(0));
        assertEquals("Built-in · Phone microphone (7)", spinner.getItemAtPosition(1));
        assertEquals("USB · USB audio interface (12)", spinner.getItemAtPosition(2));
        chooseMicrophone(2);
        // Leaving only the built-in device removes the chosen USB one, so refresh shrinks the list
        // to 2 and falls back to the prompt.
        shadowOf(Microphone.audioManager()).setInputDevices(Collections.singletonList(microphones.get(0)));
        press("Refresh microphones");
        assertEquals(2, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test public void soundCheckRecordsWhatTheMicrophoneHearsAndPlaysBack() throws Exception {
        chooseMicrophone(1);
        press("Record sound check");
        // The first press only asks for RECORD_AUDIO with request code 1; recording starts when
        // the grant is delivered below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantMicrophone();
        later(1000 - SystemClock.uptimeMillis() % 1000);
        long started = SystemClock.uptimeMillis();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Confirming the selected microphone…", status());
        idle();
        assertEquals("Recording from Phone microphone", status());
        ProgressBar level = find(activity.getWindow().getDecorView(), ProgressBar.class, null);
        // At 240 ms the take is still in the silent half, so the level is 0; at 720 ms it is in
        // the square wave, whose peak is 12000.
        later(240);
        assertEquals(0, level.getProgress());
        later(480);
        assertEquals(12000, level.getProgress());
        later(240);
        // heard is 240 + 480 + 240 = 960 ms, so the take holds 44100 * 960 / 1000 = 42336 samples,
        // and thanks to the alignment they are the first ones of sound.
        long heard = SystemClock.uptimeMillis() - started;
        press("Stop recording");
        assertEquals("Sound check saved on this phone.", status());
        short[] take = Microphone.read(saved());
        assertEquals(Microphone.RATE * heard / 1000, take.length);
        assertArrayEquals(Arrays.copyOf(sound, take.length), take);
        assertTrue(view("Listen to sound check").isEnabled());

        press("Listen to sound check");
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertTrue(player.isPlaying());
        later(1000);
        assertNull(ReflectionHelpers.getField(activity, "player"));
    }

    @Test public void recordingNeedsAMicrophoneAndPermission() {
        press("Record sound check");
        // A denied grant reports that access is needed; once access is granted, pressing record
        // with the prompt still selected asks for a microphone instead.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow microphone access to record a sound check.", status());
        grantMicrophone();
        press("Record sound check");
        assertEquals("Choose a microphone before recording.", status());
    }

    @Test public void failedTakesKeepTheEarlierOne() throws Exception {
        recordTake();
        byte[] earlier = Files.readAllBytes(saved().toPath());
        view("Record sound check").performClick();
        view("Stop recording").performClick();
        idle();
        assertEquals("Try recording again for a few seconds.", status());
        press("Record sound check");
        later(240);
        // Leaving only the USB device removes the built-in one mid-take; 120 ms later the screen
        // has reset the button and kept the earlier file and its playback.
        shadowOf(Microphone.audioManager()).setInputDevices(Collections.singletonList(microphones.get(1)));
        later(120);
        assertEquals("The selected microphone is unavailable. Refresh inputs and choose again.", status());
        assertEquals("Record sound check", view("Record sound check").getText());
        assertArrayEquals(earlier, Files.readAllBytes(saved().toPath()));
        assertTrue(view("Listen to sound check").isEnabled());
    }

    @Test public void unplayableTakeIsReported() throws Exception {
        Files.write(saved().toPath(), new byte[]{1, 2, 3});
        reopen();
        press("Listen to sound check");
        later(100);
        assertEquals("The recording could not be played.", status());
    }

    private void recordTake() throws Exception {
        grantMicrophone();
        chooseMicrophone(1);
        press("Record sound check");
        later(960);
        press("Stop recording");
    }

    @Before @Override public void openScreen() {
        super.openScreen();
        // The first RATE/2 samples stay 0, which is half a second of silence; the rest alternate
        // +12000 and -12000.
        for (int i = sound.length / 2; i < sound.length; i++) sound[i] = (short) (i % 2 == 0 ? 12000 : -12000);
        File wav = new File(activity.getCacheDir(), "heard.wav");
        try {
            Files.write(wav.toPath(), Microphone.wav(sound));
        } catch (java.io.IOException failed) {
            throw new AssertionError(failed);
        }
        System.setProperty("prisavio.microphone", wav.getPath());
    }

    private File saved() { return new File(activity.getFilesDir(), "sound-check.m4a"); }

    private ImageView preview() { return find(activity.getWindow().getDecorView(), ImageView.class, null); }

    /**
     * (4, 4) is the middle of the 8×8 image.
     */
    private int shownPixel() { return ((BitmapDrawable) preview().getDrawable()).getBitmap().getPixel(4, 4); }

    /**
     * Advances the paused main looper's clock and runs the tasks that fall due; this is how
     * SystemClock.uptimeMillis moves in these tests.
     */
    private static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
