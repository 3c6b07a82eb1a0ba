/*
 * Shared base for the Robolectric tests. Before each test it installs the host stub, which returns
 * the storage folder, and resets two static values that could otherwise carry over from an earlier
 * test. It makes sine-tone audio with the ffmpeg command line, caches each length, rate and format
 * under target/test-audio, and copies the cached file into storage under the requested name. Other
 * helpers start the main activity or an editor and wait for their content, lay out list rows so
 * they can be read and clicked, drive the save dialog, and read private fields by reflection.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import hoststub.Host;
import unnamed.FileUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets the host up for each test and makes real audio files with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * Cache of generated tones, relative to the working directory and reused across tests.
     */
    private static final File MADE = new File("target/test-audio").getAbsoluteFile();
    protected Application app;
    protected File storage;
    protected ActivityController<ControlActivity> controller;

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Host.install returns the storage folder the tests write into.
        storage = Host.install();
        // Both values are static and could keep what an earlier test set, such as playback mode or
        // player state.
        FileUtils.playSelectedOnly = false;
        ControlActivity.playerState = ControlActivity.stoppedState;
    }

    /**
     * A sine tone of the given length at relativePath below external storage; the format follows
     * the extension.
     */
    protected File audio(String relativePath, int seconds) throws IOException {
        return audio(relativePath, seconds, 44100);
    }

    /** As above, at the given sample rate. */
    protected File audio(String relativePath, int seconds, int rate) throws IOException {
        // The extension selects ffmpeg's output format; the cache key is length, rate and
        // extension, so a 3 s tone at 44100 Hz as MP3 is 3s-44100.mp3, shared by every name with
        // that extension.
        String extension = relativePath.substring(relativePath.lastIndexOf('.') + 1);
        File made = new File(MADE, seconds + "s-" + rate + "." + extension);
        // Generated only on first use, as a 440 Hz tone at the requested rate.
        if (!made.exists()) {
            MADE.mkdirs();
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                    "-ar", String.valueOf(rate), made.getPath());
        }
        File target = new File(storage, relativePath);
        // Creates folders for paths that include one, such as .secret/A.mp3.
        target.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test write a name a second time.
        Files.copy(made.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** A tone as above, listed in the media store with the given title. */
    protected File listed(String relativePath, int seconds, String title) throws IOException {
        File file = audio(relativePath, seconds);
        Host.listInMediaStore(app, file, title, "Artist " + title);
        return file;
    }

    protected static void run(String... command) throws IOException {
        try {
            // inheritIO sends the tool's output to the test console; a nonzero exit becomes an
            // IOException naming the command.
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The app started from its launcher intent, with the list tab loaded. */
    protected ControlActivity startApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through its lifecycle until it is visible.
        controller = Robolectric.buildActivity(ControlActivity.class, launcher).setup();
        ControlActivity activity = controller.get();
        // The list's adapter is set only after the list loads, so the helper waits for it.
        Host.runUntil(() -> list(activity).getAdapter() != null);
        return activity;
    }

    protected static ListView list(Activity activity) {
        View content = activity.findViewById(R.id.tab_content);
        // The browse tab's list is list_browse and the other tabs use list_view; browse is chosen
        // when that view is in the tab content.
        return content.findViewById(content.findViewById(R.id.list_browse) != null ? R.id.list_browse : R.id.list_view);
    }

    /** The list's rows as laid out now. */
    protected static List<View> rows(ListView list) {
        // Measuring and laying out at a fixed 1080 × 4000 makes the list create child views for
        // the rows that fit in that height; rows below it are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            titles.add(text(row, R.id.row_title));
        }
        return titles;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An editor opened on the file as the tabs open it, once its file is loaded. */
    protected <T extends Activity> T openEditor(Class<T> editor, File file) {
        T activity = Robolectric.buildActivity(editor, new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()))).setup().get();
        // Only the full editor loads its waveform in the background; the wait ends when the
        // waveform is ready or the latest alert is no longer a progress dialog, such as an error
        // alert.
        if (editor == RingtoneEditActivity.class) {
            WaveformView waveform = activity.findViewById(R.id.waveform);
            Host.runUntil(() -> waveform.isInitialized() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        }
        return activity;
    }

    /** Saves from an editor through the name dialog, under the name and type given. */
    protected static void save(Activity editor, String name, int type) {
        editor.findViewById(R.id.btn_save).performClick();
        // The latest dialog is the name dialog opened by the save click; type is the spinner
        // position.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.filename)).setText(name);
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        dialog.findViewById(R.id.file_save).performClick();
    }

    /** The private field of an object, for what a screen keeps to itself. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones; setAccessible opens private ones.
        field.setAccessible(true);
        // Unchecked cast, so a wrong T fails only where the caller uses the value.
        return (T) field.get(owner);
    }

    /** Opens the row's item menu and answers it. */
    protected static Dialog openMenu(ListView list, int position) {
        rows(list).get(position).findViewById(R.id.row_menu).performClick();
        // Returns the menu dialog; the caller clicks the option it wants.
        return ShadowDialog.getLatestDialog();
    }
}
