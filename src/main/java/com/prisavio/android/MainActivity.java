/*
 * Builds a single scrolling screen in code. On it the user picks a service image, chooses an input
 * device, records and replays a short sound check, and starts or stops one live RTMPS feed, either
 * to a relay or directly to YouTube. Recording uses a MediaRecorder that writes to a temporary
 * file, while the meter runnable repeats on the main handler to confirm the routed device and
 * update the level bar. Streaming passes the chosen device, a rendered 1280x720 frame and an
 * endpoint to a YouTubeSession, whose listener drives the status text and teardown through
 * endYouTube. While recording or streaming, the controls that would start the other activity are
 * disabled, and onStop ends all three activities.
 */
package com.prisavio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public final class MainActivity extends Activity {
    /**
     * Main-thread handler that schedules the meter polling every 120 ms.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Spinner input;
    private Button refreshInputs;
    private ImageView visual;
    private Button streamButton;
    private Button relayButton;
    private TextView streamStatus;
    private Button listen;
    private Button record;
    private Button imageButton;
    private ProgressBar level;
    private TextView status;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private YouTubeSession youtube;
    /**
     * Devices from the last refresh; spinner position p maps to inputs[p - 1] because position 0
     * is the placeholder entry.
     */
    private AudioDeviceInfo[] inputs;
    /**
     * A take is written to pending and renamed to saved only on success, so a failed take leaves
     * the previous saved file intact.
     */
    private File pending;
    private File saved;
    /**
     * Route state for the current take: the device id that must be routed, whether routing was
     * ever seen, whether it failed, and the elapsed-realtime deadline for the first confirmation.
     */
    private int selectedInputId;
    private boolean routeConfirmed;
    private boolean routeFailed;
    private long routeDeadline;

    /**
     * Polls the recorder route. Before the first match, a mismatch is retried until routeDeadline
     * (2 s after start): a mismatch at 1.9 s retries, one at 2.0 s fails. After a confirmed match,
     * any later mismatch fails at once. A failure sets routeFailed, so finishRecording discards
     * the take.
     */
    private final Runnable meter = new Runnable() {
        public void run() {
            if (recorder == null) return;
            AudioDeviceInfo active = recorder.getRoutedDevice();
            if (active == null || active.getId() != selectedInputId) {
                if (routeConfirmed || SystemClock.elapsedRealtime() >= routeDeadline) {
                    routeFailed = true;
                    finishRecording();
                    // Set after finishRecording so it replaces the generic retry message that
                    // finishRecording writes.
                    status.setText("The selected microphone is unavailable. Refresh inputs and choose again.");
                    return;
                }
                handler.postDelayed(this, 120);
                return;
            }
            routeConfirmed = true;
            status.setText("Recording from " + active.getProductName());
            // getMaxAmplitude reports the peak since the previous call, so each 120 ms tick shows
            // that interval's peak.
            level.setProgress(recorder.getMaxAmplitude());
            handler.postDelayed(this, 120);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Both files live in app-private storage; pending is only a scratch target for the
        // recorder.
        saved = new File(getFilesDir(), "sound-check.m4a");
        pending = new File(getFilesDir(), "sound-check.tmp");

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(24), dp(24), dp(24), dp(24));
        screen.setBackgroundColor(0xfff6f8f4);
        scroll.addView(screen);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("PRISAVIO");
        title.setTextSize(30);
        screen.addView(title);

        status = new TextView(this);
        status.setText("Prepare a service visual and record a short microphone test.");
        status.setPadding(0, dp(12), 0, dp(16));
        screen.addView(status);

        addHeading(screen, "1. Service visual");
        visual = new ImageView(this);
        visual.setBackgroundColor(0xff122e31);
        visual.setScaleType(ImageView.ScaleType.CENTER_CROP);
        visual.setContentDescription("Service visual preview");
        screen.addView(visual, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(170)));
        // Reopens the image chosen in an earlier session, relying on the persistable read
        // permission taken in onActivityResult.
        String picture = getPreferences(MODE_PRIVATE).getString("visual", null);
        if (picture != null) visual.setImageURI(Uri.parse(picture));
        imageButton = addButton(screen, "Choose service image", view -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            // Request code 2 is the only one onActivityResult acts on.
            startActivityForResult(pick, 2);
        });

        addHeading(screen, "2. Microphone");
        input = new Spinner(this);
        input.setContentDescription("Microphone input");
        screen.addView(input);
        refreshInputs = addButton(screen, "Refresh microphones", view -> refreshMicrophones());
        // Fills the spinner before any handler can read a position, so position 0 is always the
        // placeholder.
        refreshMicrophones();
        level = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // 32767 is the upper bound of MediaRecorder.getMaxAmplitude, so a full-scale peak fills
        // the bar.
        level.setMax(32767);
        level.setContentDescription("Microphone level");
        screen.addView(level);
        // Toggles between recording and idle. Without the permission it requests code 1, and
        // onRequestPermissionsResult then starts recording once access is granted.
        record = addButton(screen, "Record sound check", view -> {
            if (recorder != null) {
                finishRecording();
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            } else {
                startRecording();
            }
        });
        listen = addButton(screen, "Listen to sound check", view -> playRecording());
        // Playback is offered only when a saved take exists.
        listen.setEnabled(saved.isFile());

        addHeading(screen, "3. Send one feed");
        streamStatus = new TextView(this);
        streamStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        streamStatus.setText("Your relay sends to each platform and covers interruptions. A direct YouTube test bypasses the relay.");
        screen.addView(streamStatus);
        // While a session exists this button acts as a stop control; startFeed leaves it enabled
        // only in relay mode.
        relayButton = addButton(screen, "Connect to PRISAVIO Relay", view -> {
            if (youtube != null) {
                endYouTube("Phone feed stopped. Stop the relay separately when the service ends.");
            } else {
                showRelaySetup();
            }
        });
        relayButton.setBackgroundTintList(ColorStateList.valueOf(0xff125047));
        relayButton.setTextColor(0xffffffff);
        streamButton = addButton(screen, "Test an unlisted YouTube stream", view -> {
            if (youtube != null) {
                endYouTube("Stream stopped. End the test in YouTube Studio if it is still live.");
            } else {
                showYouTubeSetup();
            }
        });
    }

    private void showRelaySetup() {
        // A position of 0 (placeholder) or -1 (nothing selected) means no device is chosen.
        if (input.getSelectedItemPosition() <= 0) {
            streamStatus.setText("Choose a microphone first.");
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(12), dp(24), 0);
        TextView explanation = new TextView(this);
        explanation.setText("Start the relay in its control room. Paste the source URL and key below. Keep this screen open while sending. After an outage, use the same details to return.");
        form.addView(explanation);
        EditText server = new EditText(this);
        server.setHint("rtmps://relay.example.org:1936/live");
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setSingleLine();
        server.setText(getPreferences(MODE_PRIVATE).getString("relayServer", ""));
        form.addView(server);
        EditText key = new EditText(this);
        key.setHint("Relay source key");
        key.setSingleLine();
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The key is kept out of saved view state and autofill, so it does not outlive the dialog.
        key.setSaveEnabled(false);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        form.addView(key);
        CheckBox checked = new CheckBox(this);
        checked.setText("I trust this server and checked where the service will go live.");
        form.addView(checked);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("PRISAVIO Relay").setView(scroller)
            .setNegativeButton("Cancel", null).setPositiveButton("Send feed", null).create();
        // The positive button gets its own listener after show, so a failed check leaves the
        // dialog open; the default listener would dismiss it. getButton returns a button only once
        // the dialog is shown.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
            String address = server.getText().toString().trim().replaceFirst("/$", "");
            String credential = key.getText().toString().trim();
            if (!address.matches("rtmps://[A-Za-z0-9.-]+:1936/live")) {
                server.setError("Copy the RTMPS source URL from your relay.");
            } else if (!credential.matches("[A-Za-z0-9_-]{32,80}")) {
                key.setError("Use the relay source key, not a platform key.");
            } else if (!checked.isChecked()) {
                checked.setError("Confirm destinations before sending.");
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Code 3 is ignored by onRequestPermissionsResult; the dialog stays open so the
                // user can press Send feed again after granting.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            } else {
                // Only the server address is remembered; the key field is cleared before the
                // dialog closes.
                getPreferences(MODE_PRIVATE).edit().putString("relayServer", address).apply();
                key.setText("");
                dialog.dismiss();
                startFeed(address + "/" + credential, true);
            }
        }));
        // FLAG_SECURE keeps the dialog, and the key typed into it, out of screenshots and screen
        // recordings.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
    }

    private void addHeading(LinearLayout parent, String text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        heading.setTextColor(0xff122e31);
        heading.setTextSize(20);
        heading.setPadding(0, dp(20), 0, dp(8));
        parent.addView(heading);
    }

    private void showYouTubeSetup() {
        // Same no-device check as the relay dialog, made before any form is built.
        if (input.getSelectedItemPosition() <= 0) {
            streamStatus.setText("Choose a microphone in step 2 before streaming.");
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(12), dp(24), 0);
        TextView instructions = new TextView(this);
        instructions.setText("1. In YouTube Studio, create an Unlisted encoder stream.\n2. Paste its stream key below.\n3. Keep PRISAVIO visible. Check picture and sound in YouTube Studio on another device.");
        form.addView(instructions);
        addButton(form, "Open YouTube Studio", view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.youtube.com/"))));
        EditText key = new EditText(this);
        key.setHint("Stream key");
        key.setSingleLine();
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setSaveEnabled(false);
        form.addView(key);
        CheckBox checked = new CheckBox(this);
        checked.setText("I confirmed the test is Unlisted in YouTube Studio");
        form.addView(checked);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("YouTube test").setView(form)
            .setNegativeButton("Cancel", null).setPositiveButton("Start sending", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
            String credential = key.getText().toString().trim();
            if (!checked.isChecked()) {
                checked.setError("Confirm the stream is Unlisted first.");
            } else if (!credential.matches("[A-Za-z0-9_-]{4,200}")) {
                key.setError("Paste the stream key from YouTube Studio.");
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            } else {
                key.setText("");
                dialog.dismiss();
                // Appends the key to YouTube's fixed RTMPS ingest on port 443; false selects
                // direct mode, which sets the bitrate and messages in YouTubeSession.
                startFeed("rtmps://a.rtmps.youtube.com:443/live2/" + credential, false);
            }
        }));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
    }

    /**
     * Renders the single video frame, then starts the session. UI state changes only after start
     * returns without throwing.
     */
    private void startFeed(String url, boolean relay) {
        stopPlayback();
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xff122e31);
        if (visual.getDrawable() != null) {
            Drawable image = visual.getDrawable();
            // The image is stretched to fill 1280x720, so its display bounds are saved and
            // restored afterwards, leaving the on-screen preview unchanged.
            Rect bounds = new Rect(image.getBounds());
            image.setBounds(0, 0, 1280, 720);
            image.draw(canvas);
            image.setBounds(bounds);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            paint.setTextSize(72);
            // Without a chosen image, the frame shows the title text drawn at (90, 375) on the
            // background colour.
            canvas.drawText("PRISAVIO", 90, 375, paint);
        }
        youtube = new YouTubeSession(this, new YouTubeSession.Listener() {
            public void status(String text) { streamStatus.setText(text); }
            public void ended(String text) { endYouTube(text); }
        });
        try {
            streamStatus.setText("Checking the selected microphone…");
            // The position is at least 1 here because both setup dialogs return early for
            // positions 0 and below. If start throws, endYouTube stops the partly built session
            // and restores the controls.
            youtube.start(inputs[input.getSelectedItemPosition() - 1], frame, url, relay);
        } catch (RuntimeException rejected) {
            endYouTube("The phone could not start the selected microphone or video encoder.");
            return;
        }
        // Everything is locked except the button for the active mode, which now acts as its stop
        // control.
        input.setEnabled(false); refreshInputs.setEnabled(false); record.setEnabled(false); listen.setEnabled(false);
        imageButton.setEnabled(false); relayButton.setEnabled(relay); streamButton.setEnabled(!relay);
        if (relay) relayButton.setText("Stop phone feed"); else streamButton.setText("Stop YouTube stream");
        // The screen is kept on because leaving the screen triggers onStop, which ends the stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns at once when there is no session, so repeated ended callbacks or the call from
     * onStop do nothing extra. Otherwise it stops the session and restores every control,
     * including the listen button when a saved take exists.
     */
    private void endYouTube(String text) {
        if (youtube == null) return;
        youtube.stop();
        youtube = null;
        relayButton.setText("Connect to PRISAVIO Relay"); relayButton.setEnabled(true);
        streamButton.setEnabled(true); imageButton.setEnabled(true); input.setEnabled(true); refreshInputs.setEnabled(true);
        record.setEnabled(true); listen.setEnabled(saved.isFile()); streamButton.setText("Test an unlisted YouTube stream");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        streamStatus.setText(text);
    }

    /**
     * Replaces the device list and the spinner contents. Setting a new adapter returns the
     * selection to the placeholder, so the user must choose again. Each label reads kind, product
     * name and id; for example, a built-in device with id 7 is shown as "Built-in · <product name>
     * (7)".
     */
    private void refreshMicrophones() {
        inputs = getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<String> names = new ArrayList<>();
        names.add("Choose a microphone");
        for (AudioDeviceInfo device : inputs) {
            String kind;
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_MIC: kind = "Built-in"; break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: kind = "Bluetooth"; break;
                case AudioDeviceInfo.TYPE_USB_DEVICE: case AudioDeviceInfo.TYPE_USB_HEADSET: case AudioDeviceInfo.TYPE_USB_ACCESSORY: kind = "USB"; break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET: kind = "Wired"; break;
                default: kind = "Input"; break;
            }
            names.add(kind + " · " + device.getProductName() + " (" + device.getId() + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        input.setAdapter(adapter);
    }

    /**
     * Converts density-independent units to pixels: 24 at density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns the button so callers can later relabel or disable it.
     */
    private Button addButton(LinearLayout parent, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(action);
        parent.addView(button);
        return button;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The persistable permission lets the stored URI be reopened after a restart. If it
            // cannot be granted, a SecurityException is thrown and neither the preview nor the
            // preference changes.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            visual.setImageURI(data.getData());
            getPreferences(MODE_PRIVATE).edit().putString("visual", data.getData().toString()).apply();
        } catch (SecurityException rejected) {
            status.setText("This image could not be opened. Choose another image.");
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Only the record button's request (code 1) resumes its action here; requests from the
        // streaming dialogs are handled by pressing their buttons again.
        if (requestCode != 1) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else status.setText("Allow microphone access to record a sound check.");
    }

    private void startRecording() {
        int position = input.getSelectedItemPosition() - 1;
        // Checks both bounds because the spinner may still hold a position from before the device
        // list changed.
        if (position < 0 || position >= inputs.length) {
            status.setText("Choose a microphone before recording.");
            return;
        }
        AudioDeviceInfo selectedDevice = inputs[position];
        selectedInputId = selectedDevice.getId();
        // Route flags are reset before the new recorder exists, so the meter never reads values
        // from the previous take.
        routeConfirmed = false;
        routeFailed = false;
        stopPlayback();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, all before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(pending.getPath());
            // At 60 s the info listener calls finishRecording, which ends and evaluates the take
            // as a manual stop would.
            recorder.setMaxDuration(60000);
            recorder.setOnInfoListener((source, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finishRecording();
            });
            // A rejected device request is turned into an exception so the failure path below
            // cleans up.
            if (!recorder.setPreferredDevice(selectedDevice)) throw new IllegalStateException("Input unavailable");
            recorder.prepare();
            recorder.start();
            // The 2 s confirmation window starts only once recording is actually running.
            routeDeadline = SystemClock.elapsedRealtime() + 2000;
            input.setEnabled(false);
            refreshInputs.setEnabled(false);
            streamButton.setEnabled(false); relayButton.setEnabled(false);
            record.setText("Stop recording");
            listen.setEnabled(false);
            status.setText("Confirming the selected microphone…");
            handler.post(meter);
        } catch (Exception rejected) {
            // Releases the half-configured recorder and deletes any partial file, so nothing
            // suggests that a take exists.
            recorder.release();
            recorder = null;
            pending.delete();
            status.setText("The microphone could not start. Check its permission and try again.");
        }
    }

    /**
     * Returns at once when nothing is recording. Otherwise it stops polling first so the meter
     * cannot act on a released recorder, then decides whether to keep the take.
     */
    private void finishRecording() {
        if (recorder == null) return;
        handler.removeCallbacks(meter);
        boolean complete = false;
        try {
            // stop throws when no valid audio was captured, for example when it is called right
            // after start; complete then stays false.
            recorder.stop();
            complete = true;
        } catch (RuntimeException ignored) {
            // The recording stays incomplete; the pending file is discarded below.
        } finally {
            recorder.release();
            recorder = null;
        }
        // The take is kept only when stop succeeded, the route was confirmed and never failed, the
        // file is non-empty, and the rename works; because of short-circuiting, a failed route
        // never reaches renameTo, so the old saved file survives.
        boolean saveOk = complete && routeConfirmed && !routeFailed && pending.length() > 0
            && pending.renameTo(saved);
        // Removes a leftover scratch file when the take was rejected; after a successful rename
        // nothing remains under this name.
        pending.delete();
        level.setProgress(0);
        input.setEnabled(true);
        refreshInputs.setEnabled(true);
        streamButton.setEnabled(true); relayButton.setEnabled(true);
        record.setText("Record sound check");
        listen.setEnabled(saved.isFile());
        status.setText(saveOk ? "Sound check saved on this phone." : "Try recording again for a few seconds.");
    }

    private void playRecording() {
        // Releases any earlier player first, so only one plays at a time.
        stopPlayback();
        player = new MediaPlayer();
        try {
            player.setDataSource(saved.getPath());
            // Playback starts from the prepared callback because prepareAsync returns before the
            // player is ready.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(ended -> stopPlayback());
            player.setOnErrorListener((ended, what, extra) -> {
                stopPlayback();
                status.setText("The recording could not be played.");
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                return true;
            });
            player.prepareAsync();
        } catch (Exception rejected) {
            stopPlayback();
            status.setText("The recording could not be played.");
        }
    }

    /**
     * Does nothing when no player exists, so it can be called freely from several paths.
     */
    private void stopPlayback() {
        if (player == null) return;
        player.release();
        player = null;
    }

    @Override protected void onStop() {
        // Each call does nothing when its resource is absent, so leaving the screen always tears
        // down whatever is active.
        endYouTube("Stream stopped when PRISAVIO left the screen.");
        finishRecording();
        stopPlayback();
        super.onStop();
    }

}
