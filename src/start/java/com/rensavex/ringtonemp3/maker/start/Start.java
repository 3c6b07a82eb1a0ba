/*
 * Runs the app once, end to end, under Robolectric from a plain main method. main passes the audio
 * folder to the test through a system property, JUnit runs the single test in Run, and the exit
 * code reports whether it passed. The test fills the emulated storage and the media store, adds
 * contacts and launches the manifest's launcher activity. Then, tab by tab, it clicks the tab,
 * waits until its lists are loaded and prints the visible texts.
 */
package com.rensavex.ringtonemp3.maker.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import hoststub.Host;
import unnamed.AudioFormats;

/**
 * Starts the app under Robolectric, its host here: copies a folder of audio files onto the
 * emulated external storage, lists in the media store those outside hidden folders (and the audio
 * on the SD card folder that SECONDARY_STORAGE names), resolves the launcher activity through the
 * manifest, starts it and prints what each tab shows.
 * Arguments: the audio folder; system property "contacts": names for the address book, comma
 * separated.
 */
public class Start {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: Start AUDIO_FOLDER");
            System.exit(2);
        }
        // JUnitCore passes no arguments to the test, so the folder travels as the start.audio
        // property. It is made absolute so that it does not depend on the working directory.
        System.setProperty("start.audio", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 means the run passed and 1 means it failed; 2 is used only for a missing
        // argument.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws IOException {
            Context context = RuntimeEnvironment.getApplication();
            File external = Host.install();
            listAll(context, copyTree(new File(System.getProperty("start.audio")).toPath(), external.toPath()));
            String sdCard = System.getenv("SECONDARY_STORAGE");
            // An unset or empty value, or one that is not a folder, means there is no SD card. The
            // flag also tells the tab loop not to wait on the SD card tab.
            boolean hasSdCard = sdCard != null && !sdCard.isEmpty() && new File(sdCard).isDirectory();
            if (hasSdCard) {
                listAll(context, new File(sdCard).toPath());
            }
            // With the property unset, the split yields one empty name, which the trim check
            // skips; a value of "Ann, Bob" adds Ann and Bob.
            for (String name : System.getProperty("contacts", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    Host.addContact(context, name.trim());
                }
            }
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
            int[] tabs = {com.rensavex.ringtonemp3.maker.R.id.tab_list, com.rensavex.ringtonemp3.maker.R.id.tab_sdcard,
                    com.rensavex.ringtonemp3.maker.R.id.tab_browse};
            for (int tab : tabs) {
                RadioButton button = activity.findViewById(tab);
                button.performClick();
                // Without an SD card the SD card tab loads nothing, so there is nothing to wait for.
                Host.runUntil(() -> (tab == com.rensavex.ringtonemp3.maker.R.id.tab_sdcard && !hasSdCard)
                        || settled(activity.findViewById(com.rensavex.ringtonemp3.maker.R.id.tab_content)));
                System.out.println("== " + button.getText() + " ==");
                print(activity.findViewById(com.rensavex.ringtonemp3.maker.R.id.tab_content));
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent launcher) {
            try {
                return (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Path copyTree(Path from, Path to) throws IOException {
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk yields each folder before its contents, so createDirectories runs
                // before any file is copied into that folder. The stream is collected first and is
                // closed by the try block.
                for (Path file : files.collect(Collectors.toList())) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Returning the destination makes listAll walk the copies, so the media store rows
            // point at the emulated storage paths.
            return to;
        }

        /** Lists the supported files below root that are not in a hidden folder. */
        private static void listAll(Context context, Path root) throws IOException {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                if (AudioFormats.isSupported(file.getFileName().toString()) && !hidden(root, file.getParent())) {
                    String name = file.getFileName().toString();
                    // The title is the file name up to its last dot, so Ring.tone.mp3 is listed as
                    // Ring.tone.
                    Host.listInMediaStore(context, file.toFile(), name.substring(0, name.lastIndexOf('.')), "");
                }
            }
        }

        /** A folder is hidden when its name or an ancestor's starts with a dot or it holds .nomedia. */
        private static boolean hidden(Path root, Path folder) {
            // The walk runs from the file's folder up to and including root, then stops, so dots
            // in folders above root do not count. For root/.secret/a, the check of a finds nothing
            // and .secret marks the file hidden.
            for (Path f = folder; f != null && f.startsWith(root); f = f.getParent()) {
                if (f.getFileName().toString().startsWith(".") || Files.exists(f.resolve(".nomedia"))) {
                    return true;
                }
            }
            return false;
        }

        /** A tab has settled once its lists have their adapters. */
        private static boolean settled(View view) {
            if (view instanceof ListView) {
                // A list that is not shown counts as settled, so a list kept out of view does not
                // hold up the wait.
                return ((ListView) view).getAdapter() != null || !view.isShown();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (!settled(((ViewGroup) view).getChildAt(i))) {
                        return false;
                    }
                }
            }
            // Views that are neither lists nor groups count as settled, and so do groups with no
            // unsettled child. A tab without any lists therefore settles at once.
            return true;
        }

        private static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            // An EditText is also a TextView, so typed text is printed, but an empty field that
            // shows only a hint is not. A ViewGroup's children are printed depth first, in child
            // order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
