/*
 * Lets the user choose a range on a local audio file and save either that range alone or the file
 * with that range removed as an MP3, then registers the result with the system media store.
 * onCreate reads the file, loads its duration in whole seconds and builds a three-thumb slider.
 * Drags, step buttons and "pick" buttons edit the shared startTime and endTime, which
 * updateSliders and updateTimeText redraw for the current editMode; playback reuses one
 * MediaPlayer and a 100 ms progress loop. Saving runs onSaveClicked, then an optional
 * interstitial, the name dialog, saveWithName and TrimThread, which starts one FFmpeg job for a
 * trim or two chained jobs for a cut. The last job's onFinish calls insertToMediaStore, which uses
 * the shared saveSucceeded flag to decide whether to register the file and report RESULT_OK.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.rensavex.ringtonemp3.maker.opus.ExecuteBinaryResponseHandler;
import com.rensavex.ringtonemp3.maker.opus.FFmpeg;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AdCloseListener;
import unnamed.AdConfig;
import unnamed.AdRequest;
import unnamed.AudioItem;
import unnamed.AudioLibrary;
import unnamed.ChooseActionDialog;
import unnamed.FileInfo;
import unnamed.FileNameDialog;
import unnamed.InterstitialManager;
import unnamed.SaveProgressDialog;
import unnamed.SettingsHelper;

/**
 * Implements View.OnClickListener so the sixteen step buttons and the two pick buttons all go
 * through the single onClick dispatcher below.
 */
public class EditSimpleActivity extends Activity implements View.OnClickListener {

    /**
     * Action of the intent that opens ChooseContactActivity with the saved sound's uri.
     */
    private static final String ACTION_EDIT = "android.intent.action.EDIT";
    /**
     * Request code that onActivityResult checks to close the editor after the contact picker
     * returns.
     */
    private static final int PICK_CONTACT_REQUEST = 2;

    /**
     * Trim mode keeps startTime..endTime. Cut mode removes that span and keeps the rest. The mode
     * selects the slider layout, the result length and the FFmpeg path.
     */
    private static final int MODE_TRIM = 0;
    private static final int MODE_CUT = 1;

    private Context appContext;
    private Handler mainHandler;
    private boolean isResumed;
    /**
     * Screen density, used to convert the screen height to dp in isLargeScreen and to scale the 5
     * dp label margin in computeLabelX.
     */
    private float density;

    /**
     * Built from the intent data string taken as a plain path. When nothing exists there, onCreate
     * finishes the activity.
     */
    private File audioFile;

    private LinearLayout menuLayout;
    private TextView tvTrim;
    private TextView tvMiddle;
    private TextView tvAudioName;
    private TextView tvStart, tvEnd;
    private TextView tvMax, tvMin;
    private ImageView playButton;

    private MultiSlider multiSlider;
    private TextView tvResultTime;

    private int editMode;
    /**
     * Length of the source in whole seconds, truncated from readDuration (12.7 s becomes 12). It
     * is 0 when the duration could not be read.
     */
    private int totalDuration;
    /**
     * Selection bounds in seconds, matching the slider thumb values. They start at 0 and
     * totalDuration.
     */
    private int startTime, endTime;

    private MediaPlayer mediaPlayer;
    /**
     * True while playback runs. Slider value changes are ignored while it is set, and the progress
     * loop reposts only while it is set.
     */
    private boolean isPlaying;
    /**
     * True only after togglePlayback pauses, so the next toggle resumes in place. pausePlayback
     * clears it, so the next play reloads the file and starts from the selection.
     */
    private boolean isPaused;

    /**
     * Copy of startTime and endTime taken when playback starts. The progress loop and the rewind
     * button compare the player position with these.
     */
    private int playStart, playEnd;
    /**
     * Set or cleared by the FFmpeg callbacks. It gates the join step, insertToMediaStore and the
     * RESULT_OK reported by onBackPressed.
     */
    private boolean saveSucceeded;
    private Uri savedUri;

    /**
     * Title read from the source file. It is offered in the name dialog and passed to
     * insertToMediaStore.
     */
    private String ringtoneTitle;
    /**
     * Destination file, set by saveWithName before TrimThread starts and read by both FFmpeg
     * paths.
     */
    private String outputPath;
    private String inputPath;
    /**
     * Lowercase extension including the dot, or ".null". It decides whether the m4a-specific
     * playback error is shown.
     */
    private String fileExtension;
    /**
     * Comes from arg1 of the name dialog's message: 0 music, 1 alarm, 2 notification, 3 ringtone,
     * as used by buildOutputPath and insertToMediaStore.
     */
    private int ringtoneType;
    /**
     * Length of the saved sound in whole seconds. insertToMediaStore stores it as milliseconds.
     */
    private int outputDuration;

    private FFmpeg ffmpeg;
    /**
     * Time of the last progress bar update, used to throttle updates to one per 100 ms.
     */
    private long lastProgressTime;
    private SaveProgressDialog saveProgressDialog;
    /**
     * Denominator, in seconds, that turns FFmpeg's reported time into a 0..1 fraction.
     */
    private double trimLength = 0;
    /**
     * Last fraction computed. It is returned for output lines that carry no time and is used as
     * the starting offset of the join pass.
     */
    private double lastProgressSeconds = 0;
    /**
     * Holds the start timestamp of a save, then is overwritten with the elapsed milliseconds in
     * onFinish for logging.
     */
    private long processStartMillis = 0;
    /**
     * Fixed temporary files for the two parts kept around a removed middle span.
     */
    private String tempFirstPath;
    private String tempSecondPath;
    private String[] concatArgs;

    /**
     * Half the intrinsic width of the bound and player thumb drawables (the player value is 1 px
     * less), used as thumb offsets.
     */
    private int startThumbSize, thumbPlayerSize;
    private InterstitialManager interstitialManager;

    private int screenWidth;
    private int screenHeight;

    // ====== Lifecycle ======

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, or the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_simple);
        appContext = this;
        isPlaying = false;
        isPaused = false;
        saveSucceeded = false;

        // The data uri's string form is used directly as a filesystem path. An empty string is
        // used when no data came with the intent.
        if (getIntent().getData() != null) {
            inputPath = getIntent().getData().toString();
        } else {
            inputPath = "";
        }
        audioFile = new File(inputPath);
        if (!audioFile.exists()) {
            // Returning here matters: the views and the player were never set up, so the rest of
            // onCreate must not run.
            onBackPressed();
            return;
        }

        editMode = MODE_TRIM;
        mainHandler = new Handler();

        // Order matters: initViews reads the duration and finds tvAudioName, which loadFileInfo
        // then fills. preparePlayer only needs audioFile.
        initViews();
        loadFileInfo();
        preparePlayer();

        // The interstitial is loaded whenever ads are on. The shared banner from MainActivity is
        // moved into this layout only on tall screens.
        if (AdConfig.adsEnabled) {
            loadInterstitial();
            LinearLayout adsLayout = findViewById(R.id.ll_ads_container_common);
            if (isLargeScreen()) {
                showAdView(adsLayout, MainActivity.adView);
            }
        }
    }

    @Override
    protected void onPause() {
        // isResumed keeps the name dialog and error dialogs from being shown while the activity is
        // not in the foreground.
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onDestroy() {
        // Stops any save still running and drops pending playback and blink ticks, so none of them
        // touch views after destroy.
        if (ffmpeg != null) {
            ffmpeg.killRunningProcesses();
        }
        playbackHandler.removeCallbacks(progressRunnable);
        blinkHandler.removeCallbacks(blinkRunnable);
        super.onDestroy();
    }

    /**
     * The player is stopped while it is playing, and released in any state. RESULT_OK, with the
     * saved sound's uri, is reported only when the last save fully succeeded.
     */
    @Override
    public void onBackPressed() {
        try {
            // The player is stopped only when playing, released whenever it exists, and an
            // IllegalStateException from either call is only printed.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Nulling the player makes the null checks in the click listeners and the progress loop
        // skip it from now on.
        mediaPlayer = null;
        if (saveSucceeded) {
            Intent result = new Intent().setData(savedUri);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    // ====== Initialization ======

    void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size and density are kept for isLargeScreen, the slider area height and the label
        // positions.
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        multiSlider = findViewById(R.id.multiSlider);
        // readDuration can show an error dialog and return 0. The slider maximum is then 0 and
        // that dialog's OK button closes the screen.
        totalDuration = (int) readDuration(audioFile);
        startTime = 0;
        endTime = totalDuration;
        multiSlider.setMax(totalDuration);

        startThumbSize = getResources().getDrawable(R.drawable.ic_cut_time_start_rapid).getIntrinsicWidth() / 2;
        thumbPlayerSize = getResources().getDrawable(R.drawable.multislider_thumb_player).getIntrinsicWidth() / 2 - 1;
        // Lays out the trim-mode thumbs before the time labels exist. updateTimeText tolerates
        // this because tvResultTime is still null.
        updateSliders();

        tvStart = findViewById(R.id.tv_start);
        tvEnd = findViewById(R.id.tv_end);
        tvStart.setText(String.valueOf(startTime));
        tvEnd.setText(String.valueOf(endTime));
        tvMin = findViewById(R.id.textMin1);
        tvMax = findViewById(R.id.textMax1);
        tvMin.setText(" " + String.valueOf(0));
        tvMax.setText(String.valueOf(totalDuration));
        // Pads single-digit maxima with a trailing space.
        tvMax.setText(totalDuration < 10 ? String.valueOf(totalDuration) + " " : String.valueOf(totalDuration));

        // Pauses playback when a drag starts or ends. Value changes are ignored while playing, so
        // without this pause the drag would not change the selection.
        multiSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                if (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }

            @Override
            public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                if (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }
        });
        multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider slider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                switch (editMode) {
                    case MODE_TRIM:
                        if (isPlaying) {
                            return;
                        }
                        if (thumbIndex == 0) {
                            startTime = value;
                            slider.getThumb(1).setValue(endTime);
                            tvStart.setText(String.valueOf(value));
                            positionLabel(true);
                            updateTimeText();
                        } else if (thumbIndex == 2) {
                            endTime = value;
                            slider.getThumb(1).setValue(startTime);
                            tvEnd.setText(String.valueOf(value));
                            positionLabel(false);
                            updateTimeText();
                        }
                        break;
                    case MODE_CUT:
                        if (isPlaying) {
                            return;
                        }
                        if (thumbIndex == 1) {
                            startTime = value;
                            tvStart.setText(String.valueOf(value));
                            positionLabel(true);
                            updateTimeText();
                        } else if (thumbIndex == 2) {
                            endTime = value;
                            tvEnd.setText(String.valueOf(value));
                            positionLabel(false);
                            updateTimeText();
                        }
                        break;
                }
            }
        });

        // Set up button listeners
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        tvAudioName = findViewById(R.id.audio_name);

        tvResultTime = findViewById(R.id.tv_time_result);
        tvResultTime.setText(String.valueOf(totalDuration));

        RelativeLayout seekbarLayout = findViewById(R.id.rl_seekbar);
        // The slider area takes one third of the screen height.
        seekbarLayout.getLayoutParams().height = screenHeight / 3;

        menuLayout = findViewById(R.id.ln_menu);
        // Registering a null listener still marks the menu clickable, so taps on it are consumed
        // instead of reaching the views beneath it.
        menuLayout.setOnClickListener(null);

        findViewById(R.id.btn_menu).setOnClickListener(menuToggleListener);
        findViewById(R.id.btn_back).setOnClickListener(backClickListener);

        tvTrim = findViewById(R.id.tv_trim);
        tvTrim.setOnClickListener(trimClickListener);
        tvMiddle = findViewById(R.id.tv_middle);
        tvMiddle.setOnClickListener(middleClickListener);

        findViewById(R.id.layout_play).setOnClickListener(playClickListener);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        findViewById(R.id.stop).setOnClickListener(stopClickListener);
        findViewById(R.id.rew).setOnClickListener(rewindClickListener);
        findViewById(R.id.ffwd).setOnClickListener(forwardClickListener);

        TextView startLeft05 = findViewById(R.id.start_left_05);
        startLeft05.setOnClickListener(this);
        // Relabels the smallest step buttons to show the one-second step that onClick applies for
        // them.
        startLeft05.setText(" 1< ");
        findViewById(R.id.start_left_2).setOnClickListener(this);
        findViewById(R.id.start_left_8).setOnClickListener(this);
        findViewById(R.id.start_left_30).setOnClickListener(this);

        TextView startRight05 = findViewById(R.id.start_right_05);
        startRight05.setOnClickListener(this);
        startRight05.setText(" >1 ");
        findViewById(R.id.start_right_2).setOnClickListener(this);
        findViewById(R.id.start_right_8).setOnClickListener(this);
        findViewById(R.id.start_right_30).setOnClickListener(this);

        TextView endLeft05 = findViewById(R.id.end_left_05);
        endLeft05.setOnClickListener(this);
        endLeft05.setText(" 1< ");
        findViewById(R.id.end_left_2).setOnClickListener(this);
        findViewById(R.id.end_left_8).setOnClickListener(this);
        findViewById(R.id.end_left_30).setOnClickListener(this);

        TextView endRight05 = findViewById(R.id.end_right_05);
        endRight05.setOnClickListener(this);
        endRight05.setText(" >1 ");
        findViewById(R.id.end_right_2).setOnClickListener(this);
        findViewById(R.id.end_right_8).setOnClickListener(this);
        findViewById(R.id.end_right_30).setOnClickListener(this);

        findViewById(R.id.pick_start).setOnClickListener(this);
        findViewById(R.id.pick_end).setOnClickListener(this);
    }

    /**
     * Opens the source through a file descriptor and prepares the player. On any failure the
     * player is left null, and togglePlayback then shows a playback error toast.
     */
    void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(audioFile);
            mediaPlayer.setDataSource(fis.getFD());
            // The descriptor may be closed once setDataSource returns.
            fis.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * The title is chosen by whether an exception was passed (each call here passes one). OK
     * always calls onBackPressed, so the dialog ends the editor.
     */
    private void showErrorDialog(Exception exception, CharSequence text) {
        CharSequence title;

        if (exception != null) {
            title = getResources().getText(R.string.error);
        } else {
            title = getResources().getText(R.string.success);
        }

        new AlertDialog.Builder(appContext)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Writes start..end of the source to outputPath in one FFmpeg run. Progress goes to the
     * dialog, and on finish the file is registered if the run succeeded.
     */
    private void trimAndSave(int start, int end) {
        trimLength = 0;
        lastProgressSeconds = 0;
        lastProgressTime = System.currentTimeMillis();
        ffmpeg = FFmpeg.getInstance(appContext);
        // Creates the working folder under external storage. cutAndJoin also keeps its temporary
        // parts there.
        File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor");
        myDir.mkdirs();
        // saveWithName created an empty file at outputPath to reserve the name. It is removed so
        // FFmpeg writes a fresh file in its place.
        File file = new File(outputPath);
        file.delete();
        // Bat dau cat
        processStartMillis = System.currentTimeMillis();
        String startTime = String.valueOf(start);
        // Progress is measured against the kept length. Example: start 10 and end 40 give 30, and
        // a reported time of 00:00:15.00 gives 0.5, shown as 50.
        trimLength = end - start;
        String durationTrim = String.valueOf(trimLength);
        // "-ss" seeks to the start and "-t" limits the length. The remaining options set a 128K
        // bitrate and a 44100 Hz sample rate for the output.
        String[] cmd = new String[]{"-i", inputPath, "-ss", startTime, "-t", durationTrim, "-vn", "-c:v", "libmp3lame",
                "-preset", "ultrafast", "-ab", "128K", "-ar",
                "44100", outputPath};
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    // On failure the flag is cleared, so insertToMediaStore returns early if
                    // onFinish follows. The error dialog then closes the screen.
                    saveSucceeded = false;
                    if (saveProgressDialog != null) {
                        saveProgressDialog.dismiss();
                    }
                    Log.e("onSaveTrim", "Kael: onFailure ");
                    showErrorDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String message) {
                    if (saveProgressDialog != null) {
                        double progress = parseProgressTime(message);
                        onProgressUpdate(progress);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    // Only records success. Registering the file waits for onFinish.
                    saveSucceeded = true;
                    Log.e("onSaveTrim", "Kael: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("onSaveTrim", "Kael: onFinish");
                    if (saveProgressDialog != null) {
                        saveProgressDialog.dismiss();
                    }
                    // Turns the stored start timestamp into elapsed milliseconds for the log line.
                    processStartMillis = System.currentTimeMillis() - processStartMillis;
                    Log.d("onSaveTrim", "Kael: time = " + processStartMillis);
                    // Uses the title and duration fields set before the thread started. It does
                    // nothing unless saveSucceeded is true.
                    insertToMediaStore(ringtoneTitle, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("onSaveTrim", "Kael: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes start..end: the first FFmpeg run splits the source into the parts before and after
     * the span, and a second run concatenates them into outputPath.
     */
    private void cutAndJoin(int start, int end) {
        processStartMillis = System.currentTimeMillis();
        trimLength = 0;
        lastProgressSeconds = 0;
        lastProgressTime = System.currentTimeMillis();
        ffmpeg = FFmpeg.getInstance(appContext);
        File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor");
        myDir.mkdirs();
        File file = new File(outputPath);
        file.delete();
        // Bat dau cat
        tempFirstPath = Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor/tempFirst.mp3";
        tempSecondPath = Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor/tempSecond.mp3";
        file = new File(tempFirstPath);
        file.delete();
        file = new File(tempSecondPath);
        file.delete();

        String startTime = String.valueOf(start);

        String endTime = String.valueOf(end);

        // The split pass and the join pass both divide by this doubled kept length. The join adds
        // its fraction to where the split ended, so one bar spans both passes. Example: total 60,
        // start 20, end 30 keep 50 s, so trimLength is 100, and the join reaching 00:00:50.00 adds
        // 0.5.
        trimLength = (totalDuration - (end - start)) * 2;
        // One input feeds two outputs. Options before each output apply to it: "-to start" writes
        // 0..start to the first temp file, and "-ss end" writes end..finish to the second.
        String[] cmd = new String[]{"-i", inputPath, "-vn", "-c:v", "libmp3lame",
                "-preset", "ultrafast", "-to", startTime, "-map", "0:a", tempFirstPath, "-ss",
                endTime, "-map", "0:a", tempSecondPath};
        // The concat filter joins both temp files, audio only, into the final file with the same
        // bitrate and sample rate as a plain trim.
        concatArgs = new String[]{"-i", tempFirstPath, "-i", tempSecondPath, "-filter_complex",
                "[0:a][1:a]concat=n=2:v=0:a=1", "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast",
                "-ab", "128K", "-ar", "44100", outputPath};

        runSegmentTrim(cmd, concatArgs);
    }

    /**
     * Runs the split pass. Its onFinish starts the join only when the split succeeded. A failed
     * split deletes both temp files and shows the error dialog.
     */
    private void runSegmentTrim(String[] cmd1, final String[] concatArgs) {
        try {
            ffmpeg.execute(cmd1, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("trimSegment", "Kael: onFailure ");
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    saveSucceeded = false;
                    if (saveProgressDialog != null) {
                        saveProgressDialog.dismiss();
                    }
                    showErrorDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String message) {
                    if (saveProgressDialog != null) {
                        double progress = parseProgressTime(message);
                        onProgressUpdate(progress);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("trimSegment", "Kael: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("trimSegment", "Kael: onFinish");
                    Log.d("trimSegment", "Kael: cut = " + (System.currentTimeMillis() - processStartMillis));
                    // When the split failed, onFailure has already cleaned up and closed the flow,
                    // so the join is skipped.
                    if (saveSucceeded) {
                        runSegmentJoin(concatArgs);
                    }
                }

                @Override
                public void onStart() {
                    Log.e("trimSegment", "Kael: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runSegmentJoin(String[] cmd2) {
        // Snapshot of the fraction reached by the split, taken before the join starts, so the
        // join's progress continues from there instead of restarting at 0.
        final double splitProgress = lastProgressSeconds;
        try {
            ffmpeg.execute(cmd2, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("joinSegment", "Kael: onFailure " + s);
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    // A failed join clears the flag, so insertToMediaStore does nothing if
                    // onFinish follows.
                    saveSucceeded = false;
                    if (saveProgressDialog != null) {
                        saveProgressDialog.dismiss();
                    }
                    showErrorDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String message) {
                    if (saveProgressDialog != null) {
                        double progress = parseProgressTimeFrom(message, splitProgress);
                        onProgressUpdate(progress);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("joinSegment", "Kael: onSuccess " + s);
                }

                @Override
                public void onFinish() {
                    Log.e("joinSegment", "Kael: onFinish");
                    if (saveProgressDialog != null) {
                        saveProgressDialog.dismiss();
                    }
                    processStartMillis = System.currentTimeMillis() - processStartMillis;
                    Log.d("joinSegment", "Kael: time = " + processStartMillis);
                    // The temp files are deleted after every join. insertToMediaStore then decides
                    // from saveSucceeded whether to register the output.
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    insertToMediaStore(ringtoneTitle, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("joinSegment", "Kael: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers check that the dialog exists. Updates closer than 100 ms apart are dropped, and the
     * fraction is scaled to a whole percentage: 0.437 becomes 43.
     */
    public void onProgressUpdate(double progress) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastProgressTime > 100) {
            saveProgressDialog.setProgress((int) (100 * progress));
            lastProgressTime = currentTimeMillis;
        }
    }

    /**
     * Returns the duration in seconds from the metadata milliseconds: "65432" gives 65.432. A
     * missing value, an old platform or any exception shows the read error dialog and returns 0.
     */
    private double readDuration(File file) {
        try {
            // MediaMetadataRetriever is only used from API 10 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();

                FileInputStream fis = new FileInputStream(file);

                metaRetriver.setDataSource(fis.getFD());

                String duration = metaRetriver
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                metaRetriver.release();
                fis.close();
                if (duration == null) {
                    showErrorDialog(new Exception("error"), getString(R.string.read_error));

                    return 0;
                }

                return Double.parseDouble(duration) / 1000.0;
            } else {
                showErrorDialog(new Exception("error"), getString(R.string.read_error));

                return 0;
            }
        } catch (Exception e) {
            showErrorDialog(new Exception("error"), getString(R.string.read_error));

            return 0;
        }
    }

    /**
     * Scans an FFmpeg output line for "time=HH:MM:SS.xx", and the last match wins. Example:
     * 00:01:05.50 gives 0·3600 + 1·60 + 5.5 = 65.5 s, and with trimLength 131 that is 0.5.
     */
    private double parseProgressTime(String message) {
        String REGEX = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(message);
        double seconds = 0;
        // Lines without "time=" return the previous fraction, so the bar does not drop back. A
        // line with "time=" but no matching stamp returns 0.
        if (!TextUtils.isEmpty(message) && message.contains("time=")) {
            while (matcher.find()) {
                String found = matcher.group();
                String s = found.substring(found.lastIndexOf('=') + 1);
                String[] parts = s.split(":");
                seconds = Float.valueOf(parts[0]) * 60 * 60 + Float.valueOf(parts[1]) * 60 + Float.valueOf(parts[2]);
                seconds = seconds / trimLength;
                lastProgressSeconds = seconds;
            }
            return seconds;
        }
        return lastProgressSeconds;
    }

    /**
     * Same parsing as parseProgressTime, but adds baseSeconds, a fraction already reached, so a
     * second pass continues the first pass's bar.
     */
    private double parseProgressTimeFrom(String message, double baseSeconds) {
        String REGEX = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(message);
        double seconds = 0;
        if (!TextUtils.isEmpty(message) && message.contains("time=")) {
            while (matcher.find()) {
                String found = matcher.group();
                String s = found.substring(found.lastIndexOf('=') + 1);
                String[] parts = s.split(":");
                seconds = Float.valueOf(parts[0]) * 60 * 60 + Float.valueOf(parts[1]) * 60 + Float.valueOf(parts[2]);
                seconds = seconds / trimLength + baseSeconds;
                lastProgressSeconds = seconds;
            }
            return seconds;
        }
        return lastProgressSeconds;
    }

    // ====== Slider UI ======

    private synchronized void updateSliders() {
        switch (editMode) {
            case MODE_TRIM:
                // Trim layout: thumb 0 marks the start, thumb 2 the end, and thumb 1 is the hidden
                // player marker placed at the start.
                multiSlider.getThumb(0).setThumbOffset(startThumbSize);
                multiSlider.getThumb(1).setThumbOffset(thumbPlayerSize);
                multiSlider.getThumb(2).setThumbOffset(startThumbSize);
                multiSlider.getThumb(0).setInvisibleThumb(false);
                multiSlider.getThumb(1).setInvisibleThumb(true);
                multiSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                multiSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                multiSlider.getThumb(0).setRange(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                multiSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                multiSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                multiSlider.setTrackDrawable(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                multiSlider.getThumb(1).setValue(startTime);
                multiSlider.getThumb(0).setValue(startTime);
                multiSlider.getThumb(2).setValue(endTime);
                break;
            case MODE_CUT:
                // Cut layout: thumb 0 is the hidden player marker at 0, thumb 1 marks the start
                // and thumb 2 the end of the span to remove.
                multiSlider.getThumb(0).setThumbOffset(thumbPlayerSize);
                multiSlider.getThumb(1).setThumbOffset(startThumbSize);
                multiSlider.getThumb(2).setThumbOffset(startThumbSize);
                multiSlider.getThumb(0).setInvisibleThumb(true);
                multiSlider.getThumb(1).setInvisibleThumb(false);
                multiSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                multiSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                multiSlider.getThumb(0).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                multiSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                multiSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                multiSlider.setTrackDrawable(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                multiSlider.getThumb(0).setValue(0);
                multiSlider.getThumb(1).setValue(startTime);
                multiSlider.getThumb(2).setValue(endTime);
                break;
        }
        updateTimeText();
    }

    private void updateTimeText() {
        // updateSliders first runs from initViews before tvResultTime is found, so a null view is
        // skipped.
        if (tvResultTime == null) {
            return;
        }
        // Example with total 60, start 20, end 30: trim shows 10 and cut shows 50.
        switch (editMode) {
            case MODE_TRIM:
                tvResultTime.setText(String.valueOf(endTime - startTime));
                break;
            case MODE_CUT:
                tvResultTime.setText(String.valueOf(totalDuration - (endTime - startTime)));
                break;
        }
    }

    private void showErrorMessage(CharSequence message) {
        // When the activity is not resumed, the message is dropped rather than shown.
        if (appContext != null && isResumed) {
            new AlertDialog.Builder(appContext)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Returns the file's name when the path exists, otherwise the raw path string, or "" when
     * there is no path.
     */
    private String getFileName() {
        String myFilePath;
        if (inputPath == null || inputPath.isEmpty()) {
            myFilePath = "";
        } else {
            myFilePath = inputPath;
            File file = new File(myFilePath);
            if (file.exists()) {
                myFilePath = file.getName();
            }
        }
        return myFilePath;
    }

    // ====== Ads ======

    private boolean isLargeScreen() {
        // Screen height in dp must be at least 500: 1920 px at density 3 is 640, so the banner is
        // shown.
        return screenHeight / density >= 500;
    }

    /**
     * Returns true when an ad was shown. Its close listener then opens the name dialog, so the
     * dialog follows the ad either way.
     */
    private boolean showInterstitialIfReady() {
        if (interstitialManager != null && interstitialManager.isAdLoaded()) {
            interstitialManager.show();
            return true;
        }
        return false;
    }

    private void showAdView(ViewGroup adLayout, AdView adView) {
        try {
            if (adView != null) {
                // A view can have only one parent, so the shared banner's current parent is
                // emptied before the banner is added here. Any exception is swallowed.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                adLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
                adLayout.addView(adView);
            }
        } catch (Exception e) {
        }
    }

    private void loadInterstitial() {
        try {
            interstitialManager = new InterstitialManager(this);
            interstitialManager.setAdUnitId(getString(R.string.full_oepn_save_editor));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialManager.loadAd(adRequest);
            // Closing the interstitial leads straight to the name dialog, continuing the save that
            // onSaveClicked started.
            interstitialManager.setAdCloseListener(new AdCloseListener() {

                @Override
                public void onAdClosed() {
                    showFileNameDialog();
                }
            });
        } catch (Exception e) {
        }
    }

    // ====== Click Listeners ======

    View.OnClickListener trimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            // Changing the mode is followed by pausePlayback, whose updateSliders redraws the
            // thumbs in the new layout and refreshes the result length.
            editMode = MODE_TRIM;
            updateMenuIcons();
            pausePlayback();
            updateTimeText();
        }
    };

    View.OnClickListener middleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            editMode = MODE_CUT;
            updateMenuIcons();
            pausePlayback();
            updateTimeText();
        }
    };

    View.OnClickListener menuToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the menu. bringToFront keeps it above the slider area when shown.
            if (menuLayout != null) {
                if (menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                } else {
                    menuLayout.bringToFront();
                    menuLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            togglePlayback();
        }
    };

    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            pausePlayback();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            // Rewinds 5 s, but only while playing. Trim stops at the played start. In cut mode,
            // with playStart 20, playEnd 30 and position 33 s, 28 s falls inside 20..30, so the
            // seek goes to 15 s. A negative target becomes 0.
            if (mediaPlayer != null && isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                switch (editMode) {
                    case MODE_TRIM:
                        if (newPos < playStart * 1000) {
                            newPos = playStart * 1000;
                        }
                        break;
                    case MODE_CUT:
                        // Landing inside the removed part jumps back to before it
                        if (newPos >= 0 && newPos >= playStart * 1000 && newPos < playEnd * 1000) {
                            if (playStart - 5 >= 0) {
                                newPos = (playStart - 5) * 1000;
                            } else {
                                newPos = 0;
                            }
                        } else if (newPos < 0) {
                            newPos = 0;
                        }
                        break;
                }
                try {
                    mediaPlayer.seekTo(newPos);
                } catch (IllegalStateException e) {
                }
            }
        }
    };

    View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            // Skips 5 s, but only while playing. In trim mode, passing the end pauses playback,
            // and the seek still happens. In cut mode, landing inside the removed span jumps to
            // its end: with start 20 and end 30, 18 s becomes 23 s, then 30 s.
            if (mediaPlayer != null && isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + 5000;
                switch (editMode) {
                    case MODE_TRIM:
                        if (newPos >= endTime * 1000) {
                            pausePlayback();
                        }
                        break;
                    case MODE_CUT:
                        if (newPos >= startTime * 1000 && newPos < endTime * 1000) {
                            newPos = endTime * 1000;
                        }
                        break;
                }
                try {
                    mediaPlayer.seekTo(newPos);
                } catch (IllegalStateException e) {
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Hides the menu, then maps each step button to a move of 1, 2, 8 or 30 seconds of the
        // chosen bound, and each pick button to taking the playing position.
        menuLayout.setVisibility(View.GONE);
        int id = v.getId();
        switch (id) {
            case R.id.start_left_05:
                moveStartBack(1);
                break;
            case R.id.start_left_2:
                moveStartBack(2);
                break;
            case R.id.start_left_8:
                moveStartBack(8);
                break;
            case R.id.start_left_30:
                moveStartBack(30);
                break;
            case R.id.start_right_05:
                moveStartForward(1);
                break;
            case R.id.start_right_2:
                moveStartForward(2);
                break;
            case R.id.start_right_8:
                moveStartForward(8);
                break;
            case R.id.start_right_30:
                moveStartForward(30);
                break;
            case R.id.end_left_05:
                moveEndBack(1);
                break;
            case R.id.end_left_2:
                moveEndBack(2);
                break;
            case R.id.end_left_8:
                moveEndBack(8);
                break;
            case R.id.end_left_30:
                moveEndBack(30);
                break;
            case R.id.end_right_05:
                moveEndForward(1);
                break;
            case R.id.end_right_2:
                moveEndForward(2);
                break;
            case R.id.end_right_8:
                moveEndForward(8);
                break;
            case R.id.end_right_30:
                moveEndForward(30);
                break;
            case R.id.pick_start:
                pickStart();
                break;
            case R.id.pick_end:
                pickEnd();
                break;
        }
    }

    /**
     * Moves the start back, with a floor of 0, then pauses playback and redraws.
     */
    private void moveStartBack(int delta) {
        pausePlayback();
        int newTime = startTime - delta;
        if (newTime < 0) {
            startTime = 0;
        } else {
            startTime = newTime;
        }
        updateSliders();
    }

    private void moveStartForward(int delta) {
        pausePlayback();
        int newTime = startTime + delta;
        // Passing the end moves the end along to 5 s after the new start, capped at totalDuration.
        // Example: total 60, start 28, end 30, +8 gives start 36 and end 41. A start clamped to
        // totalDuration leaves a zero-length selection.
        if (newTime > endTime) {
            if (newTime > totalDuration) {
                startTime = totalDuration;
            } else {
                startTime = newTime;
            }
            endTime = startTime + 5 > totalDuration ? totalDuration : startTime + 5;
            multiSlider.getThumb(2).setValue(endTime);
        } else {
            startTime = newTime;
        }
        updateSliders();
    }

    private void moveEndBack(int delta) {
        pausePlayback();
        int newTime = endTime - delta;
        // Going below the start pulls the start to 5 s before the new end, with a floor of 0.
        // Example: start 10, end 12, −8 gives end 4 and start 0.
        if (newTime >= startTime) {
            endTime = newTime;
        } else {
            if (newTime < 0) {
                endTime = 0;
            } else {
                endTime = newTime;
            }
            startTime = endTime - 5 >= 0 ? endTime - 5 : 0;
        }
        updateSliders();
    }

    private void moveEndForward(int delta) {
        pausePlayback();
        int newTime = endTime + delta;
        // The end is capped at totalDuration.
        if (newTime > totalDuration) {
            endTime = totalDuration;
        } else {
            endTime = newTime;
        }
        updateSliders();
    }

    /**
     * Works only while audio is actually playing. pausePlayback runs last, and its updateSliders
     * rewrites every thumb from the new bounds.
     */
    private void pickStart() {
        if (mediaPlayer == null || !isPlaying || !mediaPlayer.isPlaying()) {
            return;
        }
        switch (editMode) {
            case MODE_TRIM:
                // In trim mode the start comes from thumb 1, which the progress loop keeps at the
                // current second.
                startTime = multiSlider.getThumb(1).getValue();
                break;
            case MODE_CUT:
                int nowTime = mediaPlayer.getCurrentPosition() / 1000;
                // A start taken beyond the end pushes the end to 5 s later, or to totalDuration
                // when that would overshoot.
                if (nowTime > endTime) {
                    if (nowTime + 5 > totalDuration) {
                        endTime = totalDuration;
                    } else {
                        endTime = nowTime + 5;
                        multiSlider.getThumb(2).setValue(endTime);
                    }
                }
                startTime = nowTime;
                break;
        }
        multiSlider.getThumb(0).setValue(startTime);
        positionLabel(true);
        pausePlayback();
    }

    private void pickEnd() {
        if (mediaPlayer == null || !isPlaying || !mediaPlayer.isPlaying()) {
            return;
        }
        switch (editMode) {
            case MODE_TRIM:
                // Pausing keeps the position, so the read below still gives the second being
                // heard.
                pausePlayback();
                endTime = mediaPlayer.getCurrentPosition() / 1000;
                multiSlider.getThumb(2).setValue(endTime);
                break;
            case MODE_CUT:
                int nowTime = mediaPlayer.getCurrentPosition() / 1000;
                // An end taken before the start pulls the start to 5 s earlier, with a floor of 0.
                // Example: now 8 and start 10 give start 3 and end 8.
                if (nowTime < startTime) {
                    if (nowTime - 5 < 0) {
                        startTime = 0;
                    } else {
                        startTime = nowTime - 5;
                    }
                    endTime = nowTime;
                } else {
                    endTime = nowTime;
                    multiSlider.getThumb(1).setValue(endTime);
                }
                break;
        }
        positionLabel(false);
        pausePlayback();
    }

    // ====== Playback ======

    private synchronized void pausePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                }
            }
        }
        isPaused = false;
        isPlaying = false;
        playbackHandler.removeCallbacks(progressRunnable);
        updatePlayIcon();
        setBlinking(1);
        updateSliders();
    }

    private void updateProgressLoop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The position is truncated to whole seconds to match the slider values.
            int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
            switch (editMode) {
                case MODE_TRIM:
                    // Trim: thumb 1 shows the playing position, and reaching the end captured at
                    // play time pauses playback.
                    multiSlider.getThumb(1).setInvisibleThumb(false);
                    multiSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
                    multiSlider.getThumb(0).setValue(startTime);
                    multiSlider.getThumb(1).setValue(currentPosition);
                    if (currentPosition >= playEnd) {
                        pausePlayback();
                    }
                    break;
                case MODE_CUT:
                    multiSlider.getThumb(0).setInvisibleThumb(false);
                    multiSlider.getThumb(1).setInvisibleThumb(false);
                    // Cut: before the removed span, thumb 0 becomes the player marker. After it,
                    // thumb 2 becomes the marker and thumbs 0 and 1 show the start and end.
                    if (currentPosition <= playStart) {
                        multiSlider.getThumb(0).setThumbOffset(thumbPlayerSize);
                        multiSlider.getThumb(1).setThumbOffset(startThumbSize);
                        multiSlider.getThumb(2).setThumbOffset(startThumbSize);
                        multiSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                        multiSlider.getThumb(1).setValue(startTime);
                        multiSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                        multiSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                        multiSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
                        multiSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                        multiSlider.getThumb(2).setValue(endTime);
                        multiSlider.getThumb(0).setValue(currentPosition);
                    } else if (currentPosition >= playEnd) {
                        multiSlider.getThumb(0).setThumbOffset(startThumbSize);
                        multiSlider.getThumb(1).setThumbOffset(startThumbSize);
                        multiSlider.getThumb(2).setThumbOffset(thumbPlayerSize);
                        multiSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                        multiSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                        multiSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                        multiSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                        multiSlider.getThumb(2).setValue(currentPosition);
                        multiSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.multislider_thumb_player));
                        multiSlider.getThumb(1).setValue(endTime);
                        multiSlider.getThumb(0).setValue(startTime);
                    }
                    // Skip over the part that will be removed
                    if (currentPosition >= playStart && currentPosition < playEnd) {
                        try {
                            // Example with start 20 and end 30: a tick at second 20 seeks to 30 s,
                            // so the removed span is never heard.
                            mediaPlayer.seekTo(endTime * 1000);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        // The loop reposts itself every 100 ms while playing, replacing any pending tick, so one
        // loop runs at a time. pausePlayback removes the pending callback.
        playbackHandler.removeCallbacks(progressRunnable);
        if (isPlaying) {
            playbackHandler.postDelayed(progressRunnable, 100);
        }
    }

    private void updatePlayIcon() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_cut);
        } else {
            playButton.setImageResource(R.drawable.ic_play_cut);
        }
    }

    /**
     * State 1 stops the blink and shows the play icon. Any other value starts blinkRunnable, which
     * toggles visibility every blinkIntervalMs.
     */
    private void setBlinking(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playButton.setImageResource(R.drawable.ic_play_cut);
            playButton.setVisibility(View.VISIBLE);
            return;
        }
        blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
    }

    /**
     * Handles three cases. If playing, it pauses in place and blinks. If paused, it resumes from
     * the same position. Otherwise it reloads the file and starts fresh, from the selection start
     * in trim mode or from 0 in cut mode.
     */
    private synchronized void togglePlayback() {
        if (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
                isPaused = true;
            } catch (IllegalStateException e) {
            }
            isPlaying = false;
            setBlinking(0);
        } else if (mediaPlayer != null) {
            if (isPaused) {
                mediaPlayer.start();
                isPaused = false;
                isPlaying = true;
                updatePlayIcon();
                setBlinking(1);
                // setBlinking(1) has just switched the button back to the play icon, so the pause
                // icon is set again here.
                playButton.setImageResource(R.drawable.ic_pause_cut);
                updateProgressLoop();
                return;
            }

            try {
                // reset returns the player to the idle state, so a new data source can be set
                // whatever state it was in.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                FileInputStream fis = new FileInputStream(audioFile);
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
                mediaPlayer.prepare();

                if (editMode == MODE_TRIM) {
                    mediaPlayer.seekTo(startTime * 1000);
                }
                mediaPlayer.start();
                isPlaying = true;
                // The bounds are captured at start. Edits are ignored while playing, so they stay
                // in step with startTime and endTime.
                playStart = startTime;
                playEnd = endTime;

                // Reaching the end of the file pauses playback, which resets the flags and the
                // slider.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public synchronized void onCompletion(MediaPlayer mp) {
                        pausePlayback();
                    }
                });
                updateSliders();
                updatePlayIcon();
                updateProgressLoop();
            } catch (Exception e) {
                // A load or start failure only shows a toast. The m4a wording is chosen by the
                // source extension.
                if (fileExtension.equalsIgnoreCase(".m4a")) {
                    Toast.makeText(appContext, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appContext, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (fileExtension.equalsIgnoreCase(".m4a")) {
                Toast.makeText(appContext, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(appContext, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ====== Save ======

    private void onSaveClicked() {
        menuLayout.setVisibility(View.GONE);
        if (isPlaying) {
            pausePlayback();
        }
        // With no loaded interstitial, the name dialog opens directly.
        if (!showInterstitialIfReady()) {
            showFileNameDialog();
        }
    }

    private void showFileNameDialog() {
        // The dialog's reply comes back as a Message: obj holds the chosen title and arg1 the
        // sound type, which is kept in ringtoneType before saving.
        if (!isResumed) {
            return;
        }
        FileNameDialog dialog = new FileNameDialog(appContext, getResources(),
                ringtoneTitle, Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                CharSequence newTitle = (CharSequence) response.obj;
                ringtoneType = response.arg1;
                saveWithName(newTitle);
            }
        }));
        dialog.show();
    }

    private void loadFileInfo() {
        tvAudioName.setText(getFileName());
        // Extension and default title are derived from the same input path.
        fileExtension = getExtension(inputPath);
        ringtoneTitle = new FileInfo(this, inputPath).title;
    }

    private String getExtension(String filePath) {
        // Takes everything from the last dot, lowercased: "/x/song.MP3" gives ".mp3". A path
        // without a dot gives ".null".
        if (filePath.contains(".")) {
            return filePath.substring(filePath.lastIndexOf('.'), filePath.length()).toLowerCase();
        }
        return ".null";
    }

    private void saveWithName(CharSequence title) {
        String savePath = buildOutputPath(title, ".mp3");
        // null means all 100 candidate names were taken.
        if (savePath == null) {
            showErrorDialog(new Exception(), getString(R.string.write_error));
            return;
        }
        try {
            // Reserves the chosen name by creating an empty file.
            new File(savePath).createNewFile();
        } catch (IOException e) {
            // A name the filesystem rejects as too long shows a toast and reopens the name dialog.
            // Other IO errors are ignored and the save continues.
            if (e.getMessage() != null && e.getMessage().contains("File name too long")) {
                Toast.makeText(appContext, getResources().getText(R.string.write_error_long_name), Toast.LENGTH_LONG).show();
                new FileNameDialog(this
                        , getResources(), ringtoneTitle,
                        Message.obtain(new Handler() {
                            @Override
                            public void handleMessage(Message response) {
                                CharSequence newTitle = (CharSequence) response.obj;
                                ringtoneType = response.arg1;
                                saveWithName(newTitle);
                            }
                        })).show();
                return;
            }
        }
        int length = 0;
        // Example with total 60, start 20, end 30: trim saves 10 s and cut saves 50 s.
        switch (editMode) {
            case MODE_TRIM:
                length = endTime - startTime;
                break;
            case MODE_CUT:
                length = totalDuration - (endTime - startTime);
                break;
        }
        // A selection shorter than one second, or a cut that removes everything, is rejected
        // before any work starts, and the empty file made for its name is removed.
        if (length < 1) {
            new File(savePath).delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        outputDuration = length;
        outputPath = savePath;

        // Create and show the progress dialog
        saveProgressDialog = new SaveProgressDialog(this,
                getString(R.string.saving), "", ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog kills the running FFmpeg job and closes the editor through
        // CancelListener.
        saveProgressDialog.setCancelable(true);
        saveProgressDialog.setOnCancelListener(new CancelListener());
        saveProgressDialog.show();

        // The mode and case selection runs on a separate thread. Exceptions from it are reported
        // through mainHandler.
        new TrimThread().start();
    }

    /**
     * Picks a subfolder by ringtoneType and keeps only the letters and digits of the title ("My
     * Song!" becomes "MySong"). It then tries "MySong.mp3", "MySong1.mp3" up to "MySong99.mp3".
     */
    private String buildOutputPath(CharSequence title, String extension) {
        String tempdir = SettingsHelper.getOutputDir(appContext);
        switch (ringtoneType) {
            case 3:
                tempdir += "/ringtones";
                break;
            case 1:
                tempdir += "/alarms";
                break;
            case 2:
                tempdir += "/notifications";
                break;
            default:
                tempdir += "/music";
                break;
        }
        File tempdirFile = new File(tempdir);
        tempdirFile.mkdirs();
        String filename = "";
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                filename += title.charAt(i);
            }
        }
        int NUM_TRIES = 100;
        for (int j = 0; j < NUM_TRIES; j++) {
            String outPath;
            if (j > 0)
                outPath = tempdir + "/" + filename + j + extension;
            else
                outPath = tempdir + "/" + filename + extension;
            try {
                // A candidate that cannot be opened for reading counts as free and is returned.
                new RandomAccessFile(new File(outPath), "r").close();
            } catch (Exception e) {
                return outPath;
            }
        }
        return null;
    }

    private void insertToMediaStore(CharSequence title, String path, int duration) {
        // Returns early unless a title, a path, a non-zero duration and a successful encode are
        // all present.
        if (title == null || path == null || duration == 0 || !saveSucceeded) {
            return;
        }
        File temp = new File(path);
        // Output of 512 bytes or less is treated as too short: it is deleted and the too-small
        // error is shown.
        if (temp.length() <= 512) {
            temp.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }
        // Cleared during registration and set again only after it completes, so an exception here
        // leaves onBackPressed without RESULT_OK.
        saveSucceeded = false;
        long fileSize = temp.length();
        String artist = "" + getResources().getText(R.string.app_name_ver28);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // The media store wants milliseconds, and outputDuration is in seconds.
        values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
        // Exactly one of the four type flags is true for types 0 to 3.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, ringtoneType == 0);

        String albumName;
        switch (ringtoneType) {
            case 3:
                albumName = "ringtones";
                break;
            case 1:
                albumName = "alarms";
                break;
            case 2:
                albumName = "notifications";
                break;
            default:
                albumName = "music";
                break;
        }
        values.put(MediaStore.Audio.Media.ALBUM, albumName);
        // getContentUriForPath chooses the internal or external audio table from where the path
        // lives.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path),
                values);

        setResult(RESULT_OK, new Intent().setData(uri));
        savedUri = uri;

        // The same record is added to the app's own library, with the type flags passed as 1 or 0.
        AudioItem item = new AudioItem(0,
                path,
                title.toString(),
                artist,
                albumName,
                ringtoneType == 3 ? 1 : 0,
                ringtoneType == 1 ? 1 : 0,
                ringtoneType == 2 ? 1 : 0,
                ringtoneType == 0 ? 1 : 0,
                1);
        AudioLibrary.getInstance(appContext).addItem(item);
        saveSucceeded = true;
        // Music and alarms finish at once. A notification offers to become the default
        // notification, and a ringtone opens the action chooser.
        if (ringtoneType == 0 || ringtoneType == 1) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            if (ringtoneType == 2) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.success)
                        .setMessage(R.string.default_noti_toast)
                        .setPositiveButton(android.R.string.ok, new SetRingtoneListener(uri))
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        onBackPressed();
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                new ChooseActionDialog(this, Message.obtain(new ChoiceHandler(uri))).show();
            }
        }
    }

    // ====== Helpers ======

    private void openContactPicker(Uri uri) {
        try {
            Intent intent = new Intent(ACTION_EDIT, uri);
            intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        } catch (Exception e) {
        }
    }

    private int computeLabelX(boolean isStart) {
        // The label's x is the bound's share of the duration times the slider width, scaled by
        // 0.9, plus the min label width and 5 dp. Example: start 30 of 60 on a 1000 px slider
        // gives 450 px before offsets. The start label also adds its own width and the slider's
        // left padding.
        int scaled = Math.round(5 * density);
        if (isStart) {
            return (int) ((float) startTime * multiSlider.getMeasuredWidth() / totalDuration * 0.9f) + tvMin.getMeasuredWidth() + scaled + tvStart.getMeasuredWidth() + multiSlider.getPaddingLeft();
        }
        return (int) ((float) endTime * multiSlider.getMeasuredWidth() / totalDuration * 0.9f) + tvMin.getMeasuredWidth() + scaled;
    }

    private void positionLabel(boolean isLeft) {
        // The start label sits above the middle divider and the end label below it. Each gets new
        // layout params with the computed left margin.
        if (isLeft) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(computeLabelX(isLeft), 0, 0, 0);
            lp.addRule(RelativeLayout.ABOVE, R.id.v_middle);
            tvStart.setLayoutParams(lp);
            tvStart.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(computeLabelX(isLeft), 0, 0, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.v_middle);
            tvEnd.setLayoutParams(lp);
            tvEnd.setVisibility(View.VISIBLE);
        }
    }

    // Returning from the contact picker closes the editor
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CONTACT_REQUEST) {
            onBackPressed();
        }
    }

    // ====== Inner Classes ======

    class ChoiceHandler extends Handler {
        final Uri uri;

        ChoiceHandler(Uri uri) {
            this.uri = uri;
        }

        /**
         * arg1 carries the id of the button pressed in the chooser. Make default sets the default
         * ringtone and closes. Choose contact opens the picker. Anything else closes.
         */
        public void handleMessage(Message response) {
            switch (response.arg1) {
                case R.id.button_make_default:
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(appContext
                                , RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(appContext, R.string.changed_ringtone_msg,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Toast.makeText(appContext, R.string.un_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                    onBackPressed();
                    break;
                case R.id.button_choose_contact:
                    openContactPicker(uri);
                    break;
                default:
                    onBackPressed();
                    break;
            }
        }
    }

    class SetRingtoneListener implements DialogInterface.OnClickListener {
        final Uri ringtoneUri;

        SetRingtoneListener(Uri uri) {
            ringtoneUri = uri;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Sets the saved sound as the default notification. A failure shows a toast, and the
            // editor closes either way.
            try {
                RingtoneManager.setActualDefaultRingtoneUri(appContext
                        , RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
            } catch (Exception ex) {
                Toast.makeText(appContext, R.string.un_success, Toast.LENGTH_SHORT).show();
            }
            onBackPressed();
        }
    }

    class TrimThread extends Thread {
        /**
         * Selects the save path from editMode and the bounds. In cut mode, a span touching 0 or
         * the end reduces to one trim of the remaining part: start 0 and end 15 of 60 keep 15..60.
         * The start==0 check comes first, so start 0 with end 0 keeps 0..total.
         */
        public void run() {
            try {
                switch (editMode) {
                    case MODE_TRIM:
                        // Keep start..end
                        trimAndSave(startTime, endTime);
                        break;
                    case MODE_CUT:
                        if (startTime == 0) {
                            // Removed part begins at 0: keep end..total
                            trimAndSave(endTime, totalDuration);
                        } else if (endTime == totalDuration) {
                            // Removed part runs to the end: keep 0..start
                            trimAndSave(0, startTime);
                        } else if (startTime == endTime) {
                            // Nothing removed: output is the whole source
                            trimAndSave(0, totalDuration);
                        } else {
                            // Remove start..end and join the remaining parts
                            cutAndJoin(startTime, endTime);
                        }
                        break;
                }
            } catch (final Exception e) {
                // Known exception messages map to the out-of-space and too-small strings. Anything
                // else gets the generic write error.
                saveProgressDialog.dismiss();
                CharSequence errorMessage;
                if (e.getMessage() != null &&
                        e.getMessage().equals("No space left on device")) {
                    errorMessage = getResources().getText(R.string.full_mem);
                } else if (e.getMessage() != null &&
                        e.getMessage().equals("File small exception")) {
                    errorMessage = getResources().getText(R.string.too_small_error);
                } else {
                    errorMessage = getResources().getText(R.string.write_error);
                }
                // mainHandler was created on the UI thread in onCreate, so the error dialog is
                // shown there.
                mainHandler.post(new ErrorRunnable(errorMessage, e));
            }
        }

        /**
         * Carries the message to the UI thread. Only the message is shown, and the exception is
         * kept but not used.
         */
        class ErrorRunnable implements Runnable {
            final CharSequence message;
            final Exception error;

            ErrorRunnable(CharSequence msg, Exception err) {
                this.message = msg;
                this.error = err;
            }

            public void run() {
                showErrorMessage(message);
            }
        }
    }

    class CancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            // Killing the job stops the FFmpeg work. The editor then closes with the current
            // saveSucceeded value.
            if (ffmpeg != null) {
                ffmpeg.killRunningProcesses();
            }
            onBackPressed();
        }
    }

    // ====== Playback Runnables ======

    private Handler playbackHandler = new Handler();
    /**
     * The handlers are created during field initialization, on the thread constructing the
     * activity, so their callbacks run there.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressLoop();
        }
    };

    /**
     * Half-period of the paused play button's blink, in milliseconds.
     */
    private int blinkIntervalMs = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Flips the button's visibility and reposts itself, so it keeps blinking until setBlinking(1)
     * removes the pending callback.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
            } else {
                playButton.setVisibility(View.VISIBLE);
                blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
            }
        }
    };

    // ====== Menu Icon Updates ======

    private void updateMenuIcons() {
        // Clears both radio icons, checks the one for the current mode, then redraws the slider in
        // that mode's layout.
        tvTrim.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        tvMiddle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        switch (editMode) {
            case MODE_TRIM:
                tvTrim.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case MODE_CUT:
                tvMiddle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
        }
        updateSliders();
    }
}
