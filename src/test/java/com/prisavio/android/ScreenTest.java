package com.prisavio.android;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisavio.standin.Microphone;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import android.media.AudioDeviceInfo;
import android.os.Looper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a person would: through its views, dialogs and the stand-ins. */
abstract class ScreenTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    List<AudioDeviceInfo> microphones;

    @Before public void openScreen() {
        microphones = Microphone.install();
        reopen();
    }

    void reopen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    void chooseMicrophone(int position) {
        find(activity.getWindow().getDecorView(), Spinner.class, null).setSelection(position);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The views of the type under root, in order, with this text when text is not null. */
    static <T extends View> List<T> all(View root, Class<T> type, String text, List<T> found) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), type, text, found);
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        List<T> found = all(root, type, text, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    TextView view(String text) { return find(activity.getWindow().getDecorView(), TextView.class, text); }

    void press(String text) {
        view(text).performClick();
        idle();
    }

    /** The view after the one with this text: the status lines follow the title and step 3. */
    TextView after(String text) {
        View label = view(text);
        ViewGroup parent = (ViewGroup) label.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    String status() { return after("PRISAVIO").getText().toString(); }

    String streamStatus() { return after("3. Send one feed").getText().toString(); }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Fills the open dialog's fields in order, ticks its box when asked, and presses its positive button. */
    AlertDialog submit(boolean tick, String... fields) {
        AlertDialog dialog = dialog();
        View form = dialog.getWindow().getDecorView();
        List<EditText> edits = all(form, EditText.class, null, new ArrayList<>());
        for (int i = 0; i < fields.length; i++) edits.get(i).setText(fields[i]);
        find(form, CheckBox.class, null).setChecked(tick);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Idles the main looper in real time until the condition holds, for up to 15 s. */
    static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.get(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
