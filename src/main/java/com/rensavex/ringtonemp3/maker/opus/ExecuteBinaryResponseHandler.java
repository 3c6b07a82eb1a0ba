package com.rensavex.ringtonemp3.maker.opus;

/**
 * Callbacks of an ffmpeg run, all on the main thread: onStart, then onProgress for each line that
 * ffmpeg prints, then onSuccess or onFailure with its whole output, then onFinish. Each does
 * nothing until overridden.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
