/*
 * Keeps one instance per application context and runs the ffmpeg binary as a child process, on a
 * new thread for each call. The child's standard output and error are merged and read one
 * character at a time. Every character goes into the final output, and each non-empty line is sent
 * as progress. Callbacks are posted to the main looper in order: start, progress lines, success or
 * failure, then finish. Started processes are kept in a set so killRunningProcesses can destroy
 * them.
 */
package com.rensavex.ringtonemp3.maker.opus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the ffmpeg program off the main thread. Its path is the setting "path" in the "ffmpeg"
 * preferences, by default "ffmpeg" found on the PATH.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A concurrent set, since worker threads add and remove entries while killRunningProcesses may
     * iterate from another thread.
     */
    private final Set<Process> running = ConcurrentHashMap.newKeySet();

    private FFmpeg(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FFmpeg getInstance(Context context) {
        // A new instance is made whenever the caller's application context differs from the held
        // one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FFmpeg(context);
        }
        return instance;
    }

    /**
     * Runs ffmpeg with exactly these arguments. Each line it prints (progress lines end in '\r')
     * goes to onProgress; exit status 0 gives onSuccess, anything else onFailure.
     */
    public void execute(final String[] args, final ExecuteBinaryResponseHandler handler) {
        final List<String> command = new ArrayList<>();
        // The executable is the command's first element and the arguments follow as given;
        // ProcessBuilder uses no shell, so they are neither split nor expanded.
        command.add(context.getSharedPreferences("ffmpeg", Context.MODE_PRIVATE).getString("path", "ffmpeg"));
        for (String arg : args) {
            command.add(arg);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(handler, 0, null);
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    // Merging the error stream lets one reader drain both, so the child is not
                    // stalled by a full, unread pipe.
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    running.add(process);
                    // Closing stdin gives ffmpeg end of input instead of leaving it waiting for
                    // input.
                    process.getOutputStream().close();
                    readLines(process.getInputStream(), output, handler);
                    // The output is read to its end before waitFor, so the exit status comes after
                    // all progress lines are posted.
                    success = process.waitFor() == 0;
                    running.remove(process);
                } catch (IOException e) {
                    // When the process can't start, the exception message becomes the output
                    // passed to onFailure.
                    output.append(e.getMessage());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; success stays false, so onFailure follows.
                    Thread.currentThread().interrupt();
                }
                // Finish is posted after success or failure in both the normal and the exception
                // paths.
                post(handler, success ? 2 : 3, output.toString());
                post(handler, 4, null);
            }
        }).start();
    }

    private void readLines(InputStream in, StringBuilder output, ExecuteBinaryResponseHandler handler) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            output.append((char) c);
            // Example: "frame=1\rframe=2\n" gives progress "frame=1", then "frame=2"; the empty
            // line between the characters of "\r\n" is skipped.
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    post(handler, 1, line.toString());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        // A last line with no line end is still reported.
        if (line.length() > 0) {
            post(handler, 1, line.toString());
        }
    }

    /**
     * Hands one callback to the main thread: 0 start, 1 progress, 2 success, 3 failure, 4 finish.
     */
    private void post(final ExecuteBinaryResponseHandler handler, final int callback, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The main handler runs posts in the order they were made, so the callbacks keep
                // the worker's sequence.
                switch (callback) {
                    case 0:
                        handler.onStart();
                        break;
                    case 1:
                        handler.onProgress(text);
                        break;
                    case 2:
                        handler.onSuccess(text);
                        break;
                    case 3:
                        handler.onFailure(text);
                        break;
                    default:
                        handler.onFinish();
                        break;
                }
            }
        });
    }

    /**
     * Stops every ffmpeg run that is still going.
     */
    public void killRunningProcesses() {
        for (Process process : running) {
            process.destroy();
        }
        // Clearing the set makes each worker's later remove a no-op.
        running.clear();
    }
}
