/*
 * Opens an audio file named by the launching intent, draws its waveform with a start and an end
 * marker, plays either the whole file or the selection, and writes the chosen part to a new file.
 * onCreate builds the views and calls loadSong, which starts PlayerPrepareThread and
 * SoundFileLoader in parallel; the loader either converts opus input with ffmpeg and reloads, or
 * decodes a SoundFile and posts back to the UI thread, ending in finishOpeningSong. All positions
 * (mStartPos, mEndPos, mOffset, mMaxPos) are waveform pixels shared by touch callbacks, menu
 * buttons and updateDisplay, which repaints from them. Saving runs onSave, the name dialog,
 * startSave, SaveThread and addToMediaLibrary, then exits through onBackPressed.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.rensavex.ringtonemp3.maker.opus.ExecuteBinaryResponseHandler;
import com.rensavex.ringtonemp3.maker.opus.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AudioItem;
import unnamed.AudioLibrary;
import unnamed.ChooseActionDialog;
import unnamed.AdConfig;
import unnamed.SoundFile;
import unnamed.FileNameDialog;
import unnamed.AppLogger;
import unnamed.FormatDetector;
import unnamed.SettingsHelper;
import unnamed.FileInfo;
import unnamed.FileUtils;
import unnamed.MimeTypeHelper;
import unnamed.SaveProgressDialog;
import unnamed.AdCloseListener;
import unnamed.AdRequest;
import unnamed.InterstitialManager;

public class RingtoneEditActivity extends Activity implements
		MarkerView.MarkerListener, WaveformView.WaveformListener, View.OnClickListener {
	/**
	 * Playback window in milliseconds of the whole file, set by onPlay and onPlayFromPosition;
	 * fast-forward clamps to mPlayEndMsec.
	 */
	private int mPlayStartMsec;
	/**
	 * Added to mPlayer.getCurrentPosition() to get a time in the whole file. It is nonzero only
	 * when an mp3 is handed to the player as a byte slice, whose clock starts at the slice; e.g. a
	 * slice from 12000 ms reporting 3000 ms means 15000 ms in the file.
	 */
	private int mPlaybackOffset;
	private MediaPlayer mPlayer;
	private SaveProgressDialog mProgressDialog;
	/**
	 * Path and media URI of a file received through onActivityResult request 1; onDestroy deletes
	 * both when mTempPath is set.
	 */
	private String mTempPath;
	private Uri mNewFileUri;
	private int mWidthPixels;
	private int mHeightPixels;
	private SoundFile mSoundFile;
	private MarkerView mStartMarker;
	/**
	 * Start marker position in waveform pixels at the current zoom, kept between 0 and mMaxPos by
	 * trap and the shift helpers.
	 */
	private int mStartPos;
	/**
	 * Tracks whether the start marker is drawn opaque, so updateDisplay changes its alpha only
	 * when it crosses the left edge.
	 */
	private boolean mStartVisible;
	private String mTitle;
	private boolean mTouchDragging;
	/**
	 * Marker positions captured at the start of a marker drag, so each drag event applies its
	 * delta to fixed values instead of accumulating.
	 */
	private int mEndPosOld;
	private int mTouchInitialOffset;
	private int mStartPosOld;
	private float mTouchStart;
	private ImageView mWaveBackground;
	/**
	 * Time of the last waveform touch-down; onWaveformTouchEnd treats a touch shorter than 300 ms
	 * as a tap.
	 */
	private long touchDownTime;
	private WaveformView mWaveformView;
	private int mWidth;
	private TextView tvAudioName;
	private InterstitialManager interstitialAd;
	/**
	 * Duration of the opus input in seconds, the divisor parseProgress uses to turn ffmpeg times
	 * into a fraction.
	 */
	private double totalTimeInSeconds;
	private double mConvertProgress;
	private FFmpeg mFFmpeg;
	private ImageView btnZoomIn;
	private ImageView btnZoomOut;
	private TextView tvTrim;
	private TextView tvMiddle;
	// 0: keep the selection, 1: remove the selection
	private int mEditMode;
	private RelativeLayout layoutPlay;
	/**
	 * Set once a file is stored in the media library; onBackPressed then returns RESULT_OK with
	 * mSavedUri.
	 */
	private boolean mSaved;
	private Uri mSavedUri;
	private TextView checkPlaySelected;
	/**
	 * True between onResume and onPause; dialogs (name, error, reload progress) are shown only
	 * while it holds.
	 */
	private boolean mResumed;
	/**
	 * Path before an opus conversion or WAV fallback swapped mFilename to a temporary file.
	 */
	private String mOriginalPath;
	private Context mContext;
	private LinearLayout mMenuLayout;
	private TextView mTimeResult;
	/**
	 * Screen density, used to turn the dp marker offsets into pixels and to scale waveform
	 * heights.
	 */
	private float mDensity;
	private MarkerView mEndMarker;
	/**
	 * End marker position in waveform pixels; the marker code keeps it at or after mStartPos in
	 * most paths.
	 */
	private int mEndPos;
	private boolean mEndVisible;
	private String mFileExtension;
	private File mFile;
	private String mFilename;
	/**
	 * Scroll speed left by a fling; updateDisplay moves the view by a thirtieth of it each frame
	 * and lowers it by 80 until it reaches 0.
	 */
	private int mFlingVelocity;
	private Handler mHandler;
	/**
	 * False until updateDisplay has sized the waveform and its background once;
	 * onConfigurationChanged clears it so the new layout is sized again.
	 */
	private boolean mLayoutInitialized;
	private TextView tvInfo;
	private boolean isPlaying;
	/**
	 * Set while a marker is nudged by key, so onWaveformLayoutChanged does not repaint just
	 * because the offset is still easing.
	 */
	private boolean mKeyDown;
	/**
	 * Returned by LoadProgressListener to the decoder; LoadCancelListener clears it to stop
	 * loading.
	 */
	private boolean mLoadingKeepGoing;
	private long mLoadingLastUpdateTime;
	private int mMarkerBottomOffset;
	private int mMarkerTopOffset;
	/**
	 * Last waveform pixel at the current zoom, from WaveformView.maxPos(); the upper bound for
	 * every position.
	 */
	private int mMaxPos;
	/**
	 * Kind of file being saved, from the name dialog's arg1: 1 alarm, 2 notification, 3 ringtone,
	 * anything else music.
	 */
	private int mFileKindId;
	/**
	 * Pixel of the waveform shown at the view's left edge; mOffsetGoal is where updateDisplay
	 * eases it toward.
	 */
	private int mOffset;
	private int mOffsetGoal;
	private ImageView btnPlay;
	private int mPlayEndMsec;
	private boolean mPlayPaused = false;
	/**
	 * Loop bounds in milliseconds used by checkPlaybackPosition: the end to stop at in mode 0, the
	 * removed range to jump over in mode 1.
	 */
	private int mLoopingStartPos = 0;
	private int mLoopingEndPos = 0;
	/**
	 * Format name detected from the MIME type and path; "opus" routes loading through convertOpus.
	 */
	private String mAudioFormat = "";
	/**
	 * Blink period in milliseconds for the paused play button.
	 */
	private int blinkDelay = 300;
	private Handler timerHandler = new Handler();

	// Makes the play button blink while playback is paused
	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Toggles the button each tick and reposts itself in both branches, so blinking
			// continues until setPlayedBackground(1) removes the callback. The surrounding layout
			// is clickable only while the button is hidden, so a tap still reaches onPlay.
			if (btnPlay.isShown()) {
				btnPlay.setVisibility(View.GONE);
				layoutPlay.setEnabled(true);
				timerHandler.postDelayed(timerRunnable, blinkDelay);
			} else {
				btnPlay.setVisibility(View.VISIBLE);
				layoutPlay.setEnabled(false);
				timerHandler.postDelayed(timerRunnable, blinkDelay);
			}
		}
	};
	private Handler timerHandlerForLooping = new Handler();
	/**
	 * Polls checkPlaybackPosition, which reposts this runnable every 100 ms until stopPlaying
	 * removes it.
	 */
	private Runnable mTimerRunnable = new Runnable() {

		@Override
		public void run() {
			checkPlaybackPosition();
		}
	};
	private String mInfo = "";
	/**
	 * Closes the menu before starting the save sequence.
	 */
	private View.OnClickListener onSavedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			onSave();
		}
	};
	private View.OnClickListener onPlaySelectedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The flag is a static in FileUtils, so the choice outlives this screen and initViews
			// restores the checkbox from it.
			if (FileUtils.playSelectedOnly) {
				FileUtils.playSelectedOnly = false;
				checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
			} else {
				FileUtils.playSelectedOnly = true;
				checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
			}
		}
	};
	private View.OnClickListener onTrimClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			// Playback is stopped because the loop bounds chosen when playback started depend on
			// the edit mode.
			mEditMode = 0;
			updateTrimButtons();
			stopPlaying();
			mWaveformView.setColorMask(mEditMode);
		}
	};
	private View.OnClickListener onMiddleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			mEditMode = 1;
			updateTrimButtons();
			stopPlaying();
			mWaveformView.setColorMask(mEditMode);
		}
	};
	private View.OnClickListener onMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mMenuLayout != null) {
				if (mMenuLayout.isShown()) {
					mMenuLayout.setVisibility(View.GONE);
				} else {
					mMenuLayout.bringToFront();
					mMenuLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	private View.OnClickListener onPlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			onPlay();
		}
	};
	private View.OnClickListener onStopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			stopPlaying();
		}
	};
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			exit();
		}
	};
	private View.OnClickListener onZoomInClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			// Zoom changes the pixel scale, so the positions are read back from the waveform view;
			// copying mOffset into mOffsetGoal prevents updateDisplay from easing toward a stale
			// goal.
			mWaveformView.zoomIn();
			mStartPos = mWaveformView.getStart();
			mEndPos = mWaveformView.getEnd();
			mMaxPos = mWaveformView.maxPos();
			mOffset = mWaveformView.getOffset();
			mOffsetGoal = mOffset;
			enableZoomButtons();
			updateDisplay();
		}
	};
	private View.OnClickListener onZoomOutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			mWaveformView.zoomOut();
			mStartPos = mWaveformView.getStart();
			mEndPos = mWaveformView.getEnd();
			mMaxPos = mWaveformView.maxPos();
			mOffset = mWaveformView.getOffset();
			mOffsetGoal = mOffset;
			enableZoomButtons();
			updateDisplay();
		}
	};
	private View.OnClickListener onRewindClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			if (isPlaying) {
				// Jumps 5 seconds back while playing, swallowing a seek in a bad player state.
				// When stopped, focusing the start marker scrolls it to the middle of the view.
				int newPos = mPlayer.getCurrentPosition() - 5000; // -5 seconds
				try {
					mPlayer.seekTo(newPos);
				} catch (IllegalStateException e) {
				}
				return;
			}
			mStartMarker.requestFocus();
			markerButtonFocus(mStartMarker);
		}
	};
	private View.OnClickListener onFastForwardClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mMenuLayout.setVisibility(View.GONE);
			if (isPlaying) {
				int newPos = mPlayer.getCurrentPosition() + 5000; // 5 seconds
				// Forward seeks are clamped to the playback window end; when stopped the end
				// marker is focused and centred instead.
				int seekPos = newPos > mPlayEndMsec ? mPlayEndMsec : newPos;
				mPlayer.seekTo(seekPos);
				return;
			}
			mEndMarker.requestFocus();
			markerButtonFocus(mEndMarker);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mSaved = false;
		mTempPath = null;
		mNewFileUri = null;
		mPlayer = null;
		isPlaying = false;
		mLayoutInitialized = false;
		// Removes temporary files left by an earlier session before anything is loaded.
		new File(FileUtils.tempPath).delete();
		new File(FileUtils.convertedPath).delete();
		AppLogger.logEvent(this, "onCreateEdit");
		Uri intentData = getIntent().getData();
		if (intentData != null) {
			if (isFileUri(intentData)) {
				File file = new File(URI.create(intentData.toString()).getPath());
				if (file.exists()) {
					mFilename = file.getPath();
				}
			} else {
				mFilename = getIntent().getData().toString();
				if (mFilename.equals(FileUtils.tempPath) || mFilename.equals(FileUtils.convertedPath)) {
					showResultDialog(new Exception("error"), R.string.read_error);
				}
			}
		} else {
			mFilename = "";
		}
		// With no intent data the path is empty and fails the exists check, so the activity closes
		// at once.
		if (mFilename == null || !new File(mFilename).exists()) {
			exit();
			return;
		}
		mSoundFile = null;
		mKeyDown = false;
		mEditMode = 0;
		mHandler = new Handler();
		initViews();
		loadSong();
		if (!SettingsHelper.isInitialized(this)) {
			SettingsHelper.initialize(this);
		}
		// The interstitial is always prepared when ads are on; the banner is placed only on
		// screens at least 500 dp tall.
		if (AdConfig.adsEnabled) {
			LinearLayout adsContainer = findViewById(R.id.ll_ads_container_common);
			initAd();
			if (isLargeScreen()) {
				attachAdView(adsContainer, MainActivity.adView);
			}
		}
	}

	@Override
	public void onPause() {
		AppLogger.logEvent(this, "onPauseEdit");
		mResumed = false;
		// Playback is stopped, not paused, so returning starts again from the selection.
		if (isPlaying) {
			stopPlaying();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logEvent(this, "onResumeEdit");
		mResumed = true;
	}

	@Override
	protected void onDestroy() {
		if (MainActivity.adView != null) {
			MainActivity.adView.destroy();
			MainActivity.adView = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// mTempPath is only set by onActivityResult request 1; its file and its media row are
		// removed together, and a failed file delete shows an error dialog.
		if (mTempPath != null) {
			try {
				if (!new File(mTempPath).delete()) {
					showResultDialog(new Exception(), R.string.del_tmp_error);
				}
				getContentResolver().delete(mNewFileUri, null, null);
			} catch (Exception e) {
				showResultDialog(e, R.string.del_tmp_error);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 is the contact picker started after saving, so its return ends the editor.
		// Request 1 yields a media URI whose _data path replaces the current file and is loaded; a
		// cancel or missing data exits.
		if (requestCode == 2) {
			exit();
		} else if (requestCode == 1) {
			if (resultCode != RESULT_OK) {
				exit();
			} else if (data == null) {
				exit();
			} else {
				mNewFileUri = data.getData();
				mTempPath = getFilePathFromUri(mNewFileUri);
				mFilename = mTempPath;
				loadSong();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The zoom level is read before initViews replaces the views and resets it; ZoomDelay
		// applies it again after 500 ms, once the new views have been measured.
		int saveZoomLevel = mWaveformView.getZoomLevel();
		super.onConfigurationChanged(newConfig);
		mLayoutInitialized = false;
		initViews();
		enableZoomButtons();
		mHandler.postDelayed(new ZoomDelay(saveZoomLevel), 500L);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the space key is taken, toggling playback like the play button.
		if (keyCode != KeyEvent.KEYCODE_SPACE) {
			return super.onKeyDown(keyCode, event);
		}
		setPlayedBackground(1);
		onPlay();
		return true;
	}

	@Override
	public void onWaveformLayoutChanged() {
		mWidth = mWaveformView.getMeasuredWidth();
		// Repaints only while something moves: the offset easing toward its goal (not during a key
		// nudge), playback, or a fling; otherwise it just records the new width.
		if (mOffsetGoal != mOffset && !mKeyDown) {
			updateDisplay();
		} else if (isPlaying) {
			updateDisplay();
		} else if (mFlingVelocity != 0) {
			updateDisplay();
		}
	}

	@Override
	public void onWaveformTouchStart(float x) {
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		mFlingVelocity = 0;
		touchDownTime = System.currentTimeMillis();
		if (mMenuLayout != null && mMenuLayout.isShown()) {
			mMenuLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onWaveformTouchMove(float x) {
		// Dragging left scrolls forward: a touch that started at x=200 with offset 100 and moved
		// to x=150 gives offset 150, clamped to 0..mMaxPos.
		mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
		updateDisplay();
	}

	@Override
	public void onWaveformTouchEnd() {
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		// Only touches shorter than 300 ms are taps; longer ones were scrolls and only keep the
		// new offset as the goal.
		if (System.currentTimeMillis() - touchDownTime >= 300L) {
			return;
		}
		if (isPlaying) {
			stopPlaying();
		}
		setPlayedBackground(1);
		// mTouchStart + mOffset turns the tapped screen x into a waveform pixel; the selection is
		// adjusted first so playback bounds use the new markers.
		moveFocusForWaveform((int) (mTouchStart + mOffset));
		onPlayFromPosition((int) (mTouchStart + mOffset));
	}

	@Override
	public void onWaveformFling(float x) {
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		// Negated so a swipe left scrolls forward; updateDisplay then runs the decay.
		mFlingVelocity = (int) (-x);
		updateDisplay();
	}

	@Override
	public void onMarkerTouchStart(MarkerView marker, float x) {
		mTouchDragging = true;
		mTouchStart = x;
		// Marker drags use the saved start values plus the total finger delta, so events do not
		// accumulate rounding.
		mStartPosOld = mStartPos;
		mEndPosOld = mEndPos;
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(marker.getWindowToken(), 0);
	}

	@Override
	public void onMarkerDrag(MarkerView marker, float x) {
		float delta = x - mTouchStart;
		if (marker == mStartMarker) {
			// Dragging the start marker moves the whole selection; each end is clamped on its own,
			// so near the edges the selection shrinks instead of shifting.
			mStartPos = trap((int) (mStartPosOld + delta));
			mEndPos = trap((int) (mEndPosOld + delta));
		} else {
			mEndPos = trap((int) (mEndPosOld + delta));
			// The end marker is not allowed before the start marker.
			if (mEndPos < mStartPos) {
				mEndPos = mStartPos;
			}
		}
		updateDisplay();
	}

	@Override
	public void onMarkerDragEnd(MarkerView marker) {
		mTouchDragging = false;
		if (marker == mStartMarker) {
			setOffsetGoalStart();
		} else {
			setOffsetGoalEnd();
		}
	}

	@Override
	public void onMarkerNudgeBack(MarkerView marker, int velocity) {
		mKeyDown = true;
		if (marker == mStartMarker) {
			// The end follows by the distance the start really moved after clamping: with start 3
			// and velocity 5, start becomes 0 and end moves back 3.
			int olderStart = mStartPos;
			mStartPos = trap(mStartPos - velocity);
			mEndPos = trap(mEndPos - (olderStart - mStartPos));
			setOffsetGoalStart();
		}
		if (marker == mEndMarker) {
			// When the selection has length zero, nudging the end back carries the start with it.
			if (mEndPos == mStartPos) {
				mStartPos = trap(mStartPos - velocity);
				mEndPos = mStartPos;
			} else {
				mEndPos = trap(mEndPos - velocity);
			}
			setOffsetGoalEnd();
		}
		updateDisplay();
	}

	@Override
	public void onMarkerNudgeForward(MarkerView marker, int velocity) {
		mKeyDown = true;
		if (marker == mStartMarker) {
			int olderStart = mStartPos;
			// Forward nudges clamp to mMaxPos directly; the end again moves by the distance the
			// start actually moved.
			mStartPos += velocity;
			if (mStartPos > mMaxPos) {
				mStartPos = mMaxPos;
			}
			mEndPos += mStartPos - olderStart;
			if (mEndPos > mMaxPos) {
				mEndPos = mMaxPos;
			}
			setOffsetGoalStart();
		}
		if (marker == mEndMarker) {
			mEndPos += velocity;
			if (mEndPos > mMaxPos) {
				mEndPos = mMaxPos;
			}
			setOffsetGoalEnd();
		}
		updateDisplay();
	}

	@Override
	public void onMarkerKeyUp() {
		mKeyDown = false;
		updateDisplay();
	}

	@Override
	public void markerButtonFocus(MarkerView marker) {
		mKeyDown = false;
		if (marker == mStartMarker) {
			setOffsetGoalStartNoUpdate();
		} else {
			setOffsetGoalEndNoUpdate();
		}
		// The goal is set without repainting, and the repaint is posted 100 ms later so the focus
		// change settles first.
		mHandler.postDelayed(new UpdateDisplayTask(), 100L);
	}

	private void initViews() {
		setContentView(R.layout.editor);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		mWidthPixels = metrics.widthPixels;
		mHeightPixels = metrics.heightPixels;
		// Markers sit 15 dp below the top and 10 dp above the bottom of the waveform.
		mMarkerTopOffset = (int) (mDensity * 15.0F);
		mMarkerBottomOffset = (int) (mDensity * 10.0F);
		btnPlay = findViewById(R.id.play);
		btnPlay.setOnClickListener(onPlayClickListener);
		layoutPlay = findViewById(R.id.layout_play);
		layoutPlay.setOnClickListener(onPlayClickListener);
		findViewById(R.id.stop).setOnClickListener(onStopClickListener);
		findViewById(R.id.rew).setOnClickListener(onRewindClickListener);
		findViewById(R.id.ffwd).setOnClickListener(onFastForwardClickListener);
		btnZoomIn = findViewById(R.id.zoom_in);
		btnZoomIn.setOnClickListener(onZoomInClickListener);
		btnZoomIn.bringToFront();
		btnZoomOut = findViewById(R.id.zoom_out);
		btnZoomOut.setOnClickListener(onZoomOutClickListener);
		btnZoomOut.bringToFront();
		findViewById(R.id.btn_back).setOnClickListener(onBackClickListener);
		tvTrim = findViewById(R.id.tv_trim);
		tvTrim.setOnClickListener(onTrimClickListener);
		tvMiddle = findViewById(R.id.tv_middle);
		tvMiddle.setOnClickListener(onMiddleClickListener);
		findViewById(R.id.btn_save).setOnClickListener(onSavedClickListener);
		checkPlaySelected = findViewById(R.id.check_play_selected);
		checkPlaySelected.setOnClickListener(onPlaySelectedListener);
		if (FileUtils.playSelectedOnly) {
			checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
		} else {
			checkPlaySelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
		}
		mWaveBackground = findViewById(R.id.wave_background);
		updatePlayButton();

		mWaveformView = findViewById(R.id.waveform);
		mWaveformView.setListener(this);

		tvInfo = findViewById(R.id.info);
		tvInfo.setText(mInfo);

		// After a configuration change the sound file is already decoded, so the new waveform view
		// gets it again and mMaxPos is recomputed; on first creation it stays 0 until loading
		// finishes.
		mMaxPos = 0;
		if (mWaveformView != null) {
			mWaveformView.clearData();
		}
		if (mSoundFile != null) {
			mWaveformView.setSoundFile(mSoundFile);
			mWaveformView.recomputeHeights(mDensity);
			mMaxPos = mWaveformView.maxPos();
		}

		mStartMarker = findViewById(R.id.startmarker);
		mStartMarker.setListener(this);
		setMarkerAlpha(mStartMarker, 255.0F);
		mStartMarker.setFocusable(true);
		mStartMarker.setFocusableInTouchMode(true);
		mStartVisible = true;

		mEndMarker = findViewById(R.id.endmarker);
		mEndMarker.setListener(this);
		setMarkerAlpha(mEndMarker, 255.0F);
		mEndMarker.setFocusable(true);
		mEndMarker.setFocusableInTouchMode(true);
		mEndVisible = true;

		tvAudioName = findViewById(R.id.audio_name);
		tvAudioName.setText(getFileName());

		findViewById(R.id.btn_menu).setOnClickListener(onMenuClickListener);

		mMenuLayout = findViewById(R.id.ln_menu);
		mMenuLayout.setOnClickListener(null);
		findViewById(R.id.start_left_05).setOnClickListener(this);
		findViewById(R.id.start_left_2).setOnClickListener(this);
		findViewById(R.id.start_left_8).setOnClickListener(this);
		findViewById(R.id.start_left_30).setOnClickListener(this);

		findViewById(R.id.start_right_05).setOnClickListener(this);
		findViewById(R.id.start_right_2).setOnClickListener(this);
		findViewById(R.id.start_right_8).setOnClickListener(this);
		findViewById(R.id.start_right_30).setOnClickListener(this);

		findViewById(R.id.end_left_05).setOnClickListener(this);
		findViewById(R.id.end_left_2).setOnClickListener(this);
		findViewById(R.id.end_left_8).setOnClickListener(this);
		findViewById(R.id.end_left_30).setOnClickListener(this);

		findViewById(R.id.end_right_05).setOnClickListener(this);
		findViewById(R.id.end_right_2).setOnClickListener(this);
		findViewById(R.id.end_right_8).setOnClickListener(this);
		findViewById(R.id.end_right_30).setOnClickListener(this);

		findViewById(R.id.pick_start).setOnClickListener(this);
		findViewById(R.id.pick_end).setOnClickListener(this);

		mTimeResult = findViewById(R.id.tv_time_result);

		// Places the markers and sizes the waveform for the freshly inflated layout.
		updateDisplay();
	}

	/**
	 * 1 stops the blinking and shows the play icon, any other value starts blinking.
	 */
	private void setPlayedBackground(int mode) {
		if (mode == 1) {
			timerHandler.removeCallbacks(timerRunnable);
			btnPlay.setImageResource(R.drawable.ic_play_cut);
			btnPlay.setVisibility(View.VISIBLE);
			return;
		}
		// Any mode other than 1 starts blinking; onPause(boolean) uses 0.
		timerHandler.postDelayed(timerRunnable, blinkDelay);
	}

	private String getFileName() {
		if (mFilename != null && !mFilename.isEmpty()) {
			File file = new File(mFilename);
			// Shows the bare file name when the path exists, otherwise the raw string.
			return file.exists() ? file.getName() : mFilename;
		}
		return "";
	}

	/**
	 * Load the sound file from its path.
	 */
	private void loadSong() {
		tvAudioName.setText(getFileName());
		mFile = new File(mFilename);
		mFileExtension = getExtension(mFilename);
		FileInfo fileInfo = new FileInfo(this, mFilename);
		mTitle = fileInfo.title;
		String artist = fileInfo.artist;
		setTitle(artist != null && artist.length() > 0 ? mTitle + " - " + artist : mTitle);
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoadingKeepGoing = true;
		// The detected format, not the extension, decides whether the file must be converted from
		// opus first.
		mAudioFormat = FormatDetector.getAudioFormat(MimeTypeHelper.getMimeType(mFilename), mFilename);

		// Create a new progress dialog to show while the sound file is loading.
		if (mAudioFormat.equalsIgnoreCase("opus")) {
			mProgressDialog = new SaveProgressDialog(this, getString(R.string.loading),
					getString(R.string.convert_opus), ProgressDialog.STYLE_HORIZONTAL);
		} else if (mFileExtension.equalsIgnoreCase(".m4a")) {
			mProgressDialog = new SaveProgressDialog(this, getString(R.string.loading), "", ProgressDialog.STYLE_SPINNER);
		} else {
			mProgressDialog = new SaveProgressDialog(this, getString(R.string.loading), "", ProgressDialog.STYLE_HORIZONTAL);
		}
		// Cancelling the dialog stops decoding or ffmpeg and leaves the screen.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new LoadCancelListener());
		mProgressDialog.show();

		LoadProgressListener listener = new LoadProgressListener();
		mOriginalPath = "";
		// The player is prepared on its own thread while the waveform decodes; until it finishes
		// mPlayer is null and play requests do nothing.
		new PlayerPrepareThread().start();
		// Load the sound file in a background thread
		new SoundFileLoader(listener).start();
	}

	// Reloads the song after the opus file has been converted
	private void reloadSong() {
		// Same as loadSong for the converted or temporary file, but without re-reading tags or
		// re-detecting the format.
		mFile = new File(mFilename);
		mFileExtension = getExtension(mFilename);
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoadingKeepGoing = true;
		mProgressDialog = new SaveProgressDialog(this, getString(R.string.loading), "", ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new LoadCancelListener());
		// The conversion may finish while the screen is paused, so the dialog is shown only when
		// resumed.
		if (mResumed) {
			mProgressDialog.show();
		}
		LoadProgressListener listener = new LoadProgressListener();
		new PlayerPrepareThread().start();
		// Load the sound file in a background thread
		new SoundFileLoader(listener).start();
	}

	/**
	 * Called on the UI thread once the sound file has been loaded.
	 */
	private void finishOpeningSong() {
		mWaveformView.setSoundFile(mSoundFile);
		mWaveformView.recomputeHeights(mDensity);
		mMaxPos = mWaveformView.maxPos();
		mTouchDragging = false;
		mOffset = 0;
		mOffsetGoal = 0;
		mFlingVelocity = 0;
		// The default selection is the first 15 seconds, clamped to the end for shorter files.
		resetPositions();
		if (mEndPos > mMaxPos) {
			mEndPos = mMaxPos;
		}
		// The temporary WAV path is labelled WAV; otherwise the type reported by the sound file is
		// shown with rate, bitrate and length.
		mInfo = (mFilename.equals(FileUtils.tempPath) ? "WAV" : mSoundFile.getFiletype()) + ", "
				+ mSoundFile.getSampleRate() + " Hz, " + mSoundFile.getAvgBitrateKbps() + " kbps, "
				+ formatDuration(mMaxPos) + " " + getResources().getString(R.string.seconds);
		tvInfo.setText(mInfo);
		updateDisplay();
	}

	private synchronized void updateDisplay() {
		if (mPlayer != null && isPlaying) {
			// During playback the playhead pixel is the player time plus mPlaybackOffset, and the
			// offset goal is set so the playhead sits in the middle of the view.
			int now = mPlayer.getCurrentPosition() + mPlaybackOffset;
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			setOffsetGoalNoUpdate(frames - mWidth / 2);
		}
		if (!mTouchDragging) {
			if (mFlingVelocity != 0) {
				// Each frame moves by velocity/30 and lowers the velocity by 80; e.g. 400 moves 13
				// px, then 320 moves 10 px, and so on until it reaches 0.
				int offsetDelta = mFlingVelocity / 30;
				if (mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				} else if (mFlingVelocity < -80) {
					mFlingVelocity += 80;
				} else {
					mFlingVelocity = 0;
				}
				mOffset += offsetDelta;
				// Scrolling stops when the view centre would pass the last pixel or the offset
				// would go below 0.
				if (mOffset + mWidth / 2 > mMaxPos) {
					mOffset = mMaxPos - mWidth / 2;
					mFlingVelocity = 0;
				}
				if (mOffset < 0) {
					mOffset = 0;
					mFlingVelocity = 0;
				}
				mOffsetGoal = mOffset;
			} else {
				// Without a fling, the offset moves a tenth of the way to the goal, at least one
				// pixel: a gap of 55 moves 5, a gap of 7 moves 1, a gap of -25 moves -2.
				int offsetDelta = mOffsetGoal - mOffset;
				int step = offsetDelta > 10 ? offsetDelta / 10
						: offsetDelta > 0 ? 1
						: offsetDelta < -10 ? offsetDelta / 10
						: offsetDelta < 0 ? -1 : 0;
				mOffset += step;
			}
		}
		mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
		mWaveformView.invalidate();
		// Marker x is its waveform pixel minus the offset minus half its width. When it lies
		// wholly left of the view it is made transparent and pinned at 0; ShowStartMarker restores
		// it once it is back.
		int startX = mStartPos - mOffset - mStartMarker.getWidth() / 2;
		if (mStartMarker.getWidth() + startX < 0) {
			if (mStartVisible) {
				setMarkerAlpha(mStartMarker, 0.0F);
				mStartVisible = false;
			}
			startX = 0;
		} else if (!mStartVisible) {
			mHandler.postDelayed(new ShowStartMarker(), 0L);
		}
		int endX = mEndPos - mOffset - mEndMarker.getWidth() / 2;
		if (mEndMarker.getWidth() + endX < 0) {
			if (mEndVisible) {
				setMarkerAlpha(mEndMarker, 0.0F);
				mEndVisible = false;
			}
			endX = 0;
		} else if (!mEndVisible) {
			mHandler.postDelayed(new ShowEndMarker(), 0L);
		}
		// Sized once per layout: the background spans the screen width and the waveform takes a
		// third of the screen height.
		if (!mLayoutInitialized) {
			mWaveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidthPixels,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
			mWaveformView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					mHeightPixels / 3, 0, 0));
			mLayoutInitialized = true;
		}
		mStartMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, startX, mMarkerTopOffset));
		mEndMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, endX,
				mWaveformView.getMeasuredHeight() - mEndMarker.getHeight() - mMarkerBottomOffset));
		updateTimeResult();
	}

	private void updatePlayButton() {
		if (isPlaying) {
			btnPlay.setImageResource(R.drawable.ic_pause_cut);
		} else {
			btnPlay.setImageResource(R.drawable.ic_play_cut);
		}
	}

	private void resetPositions() {
		// Default selection of 0 to 15 seconds, converted to pixels at the current zoom.
		mStartPos = mWaveformView.secondsToPixels(0.0);
		mEndPos = mWaveformView.secondsToPixels(15.0);
	}

	/**
	 * Clamp position between 0 and maxPos
	 */
	private int trap(int pos) {
		if (pos < 0) {
			return 0;
		}
		if (pos > mMaxPos) {
			return mMaxPos;
		}
		return pos;
	}

	private void setOffsetGoalStart() {
		setOffsetGoal(mStartPos - mWidth / 2);
	}

	private void setOffsetGoalStartNoUpdate() {
		setOffsetGoalNoUpdate(mStartPos - mWidth / 2);
	}

	private void setOffsetGoalEnd() {
		setOffsetGoal(mEndPos - mWidth / 2);
	}

	private void setOffsetGoalEndNoUpdate() {
		setOffsetGoalNoUpdate(mEndPos - mWidth / 2);
	}

	private void setOffsetGoal(int offset) {
		setOffsetGoalNoUpdate(offset);
		updateDisplay();
	}

	private void setOffsetGoalNoUpdate(int offset) {
		// While a finger drags, the finger controls the offset and goals are ignored. Otherwise
		// the goal is clamped so the view centre stays within the waveform: with mMaxPos 1000 and
		// width 400, a goal of 900 becomes 800.
		if (!mTouchDragging) {
			mOffsetGoal = offset;
			if (mOffsetGoal + mWidth / 2 > mMaxPos) {
				mOffsetGoal = mMaxPos - mWidth / 2;
			}
			if (mOffsetGoal < 0) {
				mOffsetGoal = 0;
			}
		}
	}

	private String formatDuration(int pixelIndex) {
		// Returns an empty string until the waveform has data or when conversion throws.
		if (mWaveformView != null && mWaveformView.isInitialized()) {
			try {
				return formatSeconds(mWaveformView.pixelsToSeconds(pixelIndex));
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	private String formatSeconds(double sec) {
		int whole = (int) sec;
		// Rounds to one decimal: 2.34 gives frac 3 and "2.3"; 3.96 gives frac 10, which carries
		// into whole, giving "4.0".
		int frac = (int) (10.0 * (sec - whole) + 0.5);
		if (frac >= 10) {
			whole++;
			frac -= 10;
			if (frac < 1) {
				frac *= 10;
			}
		}
		if (frac < 1) {
			return whole + ".0";
		}
		return whole + "." + frac;
	}

	private synchronized void onPause(boolean reset) {
		// mPlayPaused tells onPlay to resume rather than rebuild the player; the button then
		// blinks.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mPlayPaused = true;
		isPlaying = false;
		setPlayedBackground(0);
	}

	private synchronized void stopPlaying() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		// setPlayback(-1) hides the playhead; clearing mPlayPaused makes the next play start from
		// the selection again.
		mWaveformView.setPlayback(-1);
		isPlaying = false;
		mPlayPaused = false;
		timerHandlerForLooping.removeCallbacks(mTimerRunnable);
		updatePlayButton();
		updateDisplay();
		setPlayedBackground(1);
	}

	private synchronized void onPlay() {
		if (isPlaying) {
			onPause(true);
		} else if (mPlayer != null) {
			// A paused player is resumed where it stopped, without recomputing bounds.
			if (mPlayPaused) {
				mPlayer.start();
				isPlaying = true;
				updateDisplay();
				updatePlayButton();
				setPlayedBackground(1);
				btnPlay.setImageResource(R.drawable.ic_pause_cut);
				return;
			}
			try {
				if (FileUtils.playSelectedOnly) {
					switch (mEditMode) {
					case 0:
						// Mode 0 plays from start marker to end marker and stops at the end.
						mPlayStartMsec = mWaveformView.pixelsToMillisecs(mStartPos);
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
						mLoopingStartPos = mPlayStartMsec;
						mLoopingEndPos = mPlayEndMsec;
						break;
					case 1:
						// Mode 1 plays the whole file; the selection becomes the range
						// checkPlaybackPosition jumps over.
						mPlayStartMsec = 0;
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
						mLoopingStartPos = mWaveformView.pixelsToMillisecs(mStartPos);
						mLoopingEndPos = mWaveformView.pixelsToMillisecs(mEndPos);
						break;
					default:
						break;
					}
					mPlaybackOffset = 0;
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// For mp3 the play window is turned into frames and then byte offsets, and
					// only that byte range is given to the player, so mPlaybackOffset carries its
					// start time.
					if (mFilename.toLowerCase().endsWith(".mp3")) {
						int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
						int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
						int startByte = mSoundFile.getFrameOffset(startFrame);
						int endByte = mSoundFile.getFrameOffset(endFrame);
						mPlaybackOffset = mPlayStartMsec;
						FileInputStream stream = new FileInputStream(mFile);
						mPlayer.setDataSource(stream.getFD(), startByte, endByte - startByte);
						stream.close();
					} else {
						FileInputStream stream = new FileInputStream(mFile);
						mPlayer.setDataSource(stream.getFD());
						stream.close();
					}
					mPlayer.prepare();
					// Other formats get the whole file and seek to the start in mode 0; mode 1
					// starts at 0.
					if (!mFilename.toLowerCase().endsWith(".mp3") && mEditMode == 0) {
						mPlayer.seekTo(mPlayStartMsec);
					}
					mPlayer.start();
					isPlaying = true;
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public synchronized void onCompletion(MediaPlayer player) {
							stopPlaying();
						}
					});
					updateDisplay();
					updatePlayButton();
					// Starts the 100 ms polling that stops or skips according to the loop bounds.
					checkPlaybackPosition();
				} else {
					// With play-selected-only off the whole file plays and no polling is started.
					mPlayStartMsec = 0;
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
					mPlaybackOffset = 0;
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(new FileInputStream(mFile).getFD());
					mPlayer.prepare();
					mPlayer.start();
					isPlaying = true;
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public synchronized void onCompletion(MediaPlayer player) {
							stopPlaying();
						}
					});
					updateDisplay();
					updatePlayButton();
				}
			} catch (Exception e) {
				// Any failure above falls back to the whole file from mPlayStartMsec; if that
				// fails too the error flag is stored and an error dialog ends the screen.
				try {
					mPlaybackOffset = 0;
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(new FileInputStream(mFile).getFD());
					mPlayer.prepare();
					mPlayer.seekTo(mPlayStartMsec);
					mPlayer.start();
					isPlaying = true;
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public synchronized void onCompletion(MediaPlayer player) {
							stopPlaying();
						}
					});
					updateDisplay();
					updatePlayButton();
					checkPlaybackPosition();
				} catch (Exception e2) {
					SettingsHelper.setErrorFlag(this, true);
					showResultDialog(e, R.string.play_error);
				}
			}
		}
	}

	private synchronized void onPlayFromPosition(int pixel) {
		if (mPlayer != null) {
			try {
				// For mp3 a tap plays from the tapped pixel: to the end marker in mode 0; in mode
				// 1 to the file end when tapped after the start marker, otherwise up to the start
				// marker.
				if (mFilename.toLowerCase().endsWith(".mp3")) {
					switch (mEditMode) {
					case 0:
						mPlayStartMsec = mWaveformView.pixelsToMillisecs(pixel);
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
						mLoopingStartPos = mPlayStartMsec;
						mLoopingEndPos = mPlayEndMsec;
						break;
					case 1:
						mPlayStartMsec = mWaveformView.pixelsToMillisecs(pixel);
						if (pixel > mStartPos) {
							mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
						} else {
							mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
						}
						mLoopingStartPos = mPlayStartMsec;
						mLoopingEndPos = mPlayEndMsec;
						break;
					default:
						break;
					}
				} else {
					// For other formats the bounds are computed as in onPlay, but the player then
					// seeks to the tapped pixel.
					switch (mEditMode) {
					case 0:
						mPlayStartMsec = mWaveformView.pixelsToMillisecs(mStartPos);
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
						mLoopingStartPos = mPlayStartMsec;
						mLoopingEndPos = mPlayEndMsec;
						break;
					case 1:
						mPlayStartMsec = 0;
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
						mLoopingStartPos = mWaveformView.pixelsToMillisecs(mStartPos);
						mLoopingEndPos = mWaveformView.pixelsToMillisecs(mEndPos);
						break;
					default:
						break;
					}
				}
				mPlaybackOffset = 0;
				mPlayer.reset();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (mFilename.toLowerCase().endsWith(".mp3")) {
					int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
					int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
					int startByte = mSoundFile.getFrameOffset(startFrame);
					int endByte = mSoundFile.getFrameOffset(endFrame);
					mPlaybackOffset = mPlayStartMsec;
					mPlayer.setDataSource(new FileInputStream(mFile).getFD(), startByte, endByte - startByte);
					mPlayer.prepare();
				} else {
					mPlayer.setDataSource(new FileInputStream(mFile).getFD());
					mPlayer.prepare();
					mPlayer.seekTo(mWaveformView.pixelsToMillisecs(pixel));
				}
				mPlayer.start();
				isPlaying = true;
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer player) {
						stopPlaying();
					}
				});
				updateDisplay();
				updatePlayButton();
				checkPlaybackPosition();
			} catch (Exception e) {
				// On failure the whole file is played from the tapped position with no offset.
				try {
					mPlayStartMsec = 0;
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
					mPlaybackOffset = 0;
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(new FileInputStream(mFile).getFD());
					mPlayer.prepare();
					mPlayer.seekTo(mWaveformView.pixelsToMillisecs(pixel));
					mPlayer.start();
					isPlaying = true;
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public synchronized void onCompletion(MediaPlayer player) {
							stopPlaying();
						}
					});
					updateDisplay();
					updatePlayButton();
					checkPlaybackPosition();
				} catch (Exception e2) {
					SettingsHelper.setErrorFlag(this, true);
					showResultDialog(e2, R.string.play_error);
				}
			}
		}
	}

	private void showFinalAlert(Exception e, CharSequence message) {
		CharSequence title;
		// An exception marks the result as cancelled; dismissing the dialog always leaves the
		// editor.
		if (e != null) {
			title = getResources().getText(R.string.error);
			setResult(RESULT_CANCELED, new Intent());
		} else {
			title = getResources().getText(R.string.success);
		}
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						exit();
					}
				}).setCancelable(false).show();
	}

	private void showResultDialog(Exception e, int messageResourceId) {
		showFinalAlert(e, getResources().getText(messageResourceId));
	}

	private String makeRingtoneFilename(CharSequence title, String extension) {
		String outDir = SettingsHelper.getOutputDir(this);
		String outPath;
		// Saved files go to a subfolder of the output directory by kind, created if absent.
		switch (mFileKindId) {
		case 1:
			outPath = outDir + "/alarms";
			break;
		case 2:
			outPath = outDir + "/notifications";
			break;
		case 3:
			outPath = outDir + "/ringtones";
			break;
		default:
			outPath = outDir + "/music";
			break;
		}
		new File(outPath).mkdirs();
		int i = 0;
		String subnameString = "";
		// Only letters and digits of the title are kept, so "My Song!" becomes "MySong".
		for (int j = 0; j < title.length(); j++) {
			if (Character.isLetterOrDigit(title.charAt(j))) {
				subnameString = subnameString + title.charAt(j);
			}
		}
		// Tries MySong.mp3, then MySong1.mp3, MySong2.mp3 and so on; a file that opens for reading
		// is taken, so the first name that fails to open is returned.
		while (i < 100) {
			String fullPathString;
			if (i > 0) {
				fullPathString = outPath + "/" + subnameString + i + extension;
			} else {
				fullPathString = outPath + "/" + subnameString + extension;
			}
			try {
				new RandomAccessFile(new File(fullPathString), "r").close();
				i++;
			} catch (Exception e) {
				// The file does not exist yet, so the name is free
				return fullPathString;
			}
		}
		// All 100 names were taken.
		return null;
	}

	/**
	 * Start saving the selection as a new sound file.
	 */
	private void startSave(CharSequence title) {
		// A file converted to WAV during loading is saved with a .wav extension.
		if (FileUtils.convertedToWav) {
			mFileExtension = ".wav";
		}
		String outPath = makeRingtoneFilename(title, mFileExtension);
		if (outPath == null) {
			showResultDialog(new Exception(), R.string.write_error);
			return;
		}
		try {
			new File(outPath).createNewFile();
		} catch (IOException e) {
			// A name rejected as too long reopens the name dialog, whose handler calls startSave
			// again with the new title and kind.
			if (e.getMessage() != null && e.getMessage().contains("File name too long")) {
				Toast.makeText(mContext, getResources().getText(R.string.write_error_long_name), Toast.LENGTH_LONG).show();
				new FileNameDialog(this, getResources(), mTitle, Message.obtain(new Handler() {
					@Override
					public void handleMessage(Message response) {
						CharSequence newTitle = (CharSequence) response.obj;
						mFileKindId = response.arg1;
						startSave(newTitle);
					}
				})).show();
				return;
			}
		}
		double startTime;
		try {
			startTime = mWaveformView.pixelsToSeconds(mStartPos);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.write_error), Toast.LENGTH_SHORT).show();
			exit();
			return;
		}
		double endTime = mWaveformView.pixelsToSeconds(mEndPos);
		// If markers crossed, the start is pulled to the end, giving an empty range that
		// SaveThread rejects.
		if (startTime > endTime) {
			startTime = endTime;
		}
		int startFrame;
		int endFrame;
		int startFrame2;
		int endFrame2;
		int duration;
		switch (mEditMode) {
		case 0:
			// Mode 0 keeps the selection; duration is rounded to whole seconds, e.g. 12.3 to 27.9
			// s gives 15.6 + 0.5, so 16.
			startFrame = mWaveformView.secondsToFrames(startTime);
			endFrame = mWaveformView.secondsToFrames(endTime);
			endFrame2 = 0;
			duration = (int) (endTime - startTime + 0.5);
			startFrame2 = 0;
			break;
		case 1: {
			// keep everything outside the selection
			double totalTime = mWaveformView.pixelsToSeconds(mMaxPos);
			startFrame = mWaveformView.secondsToFrames(0.0);
			endFrame = mWaveformView.secondsToFrames(startTime);
			startFrame2 = mWaveformView.secondsToFrames(endTime);
			endFrame2 = mWaveformView.secondsToFrames(totalTime);
			duration = (int) (totalTime - (endTime - startTime));
			break;
		}
		case 2: {
			// Mode 2 passes the ranges to the crossfade writer with the second beginning at the
			// start marker.
			double totalTime = mWaveformView.pixelsToSeconds(mMaxPos);
			startFrame = mWaveformView.secondsToFrames(0.0);
			endFrame = mWaveformView.secondsToFrames(endTime);
			startFrame2 = mWaveformView.secondsToFrames(startTime);
			endFrame2 = mWaveformView.secondsToFrames(totalTime);
			duration = (int) (totalTime + (endTime - startTime));
			break;
		}
		default:
			startFrame = 0;
			endFrame = 0;
			startFrame2 = 0;
			endFrame2 = 0;
			duration = 0;
			break;
		}
		// The spinner cannot be cancelled; SaveThread dismisses it on every outcome.
		mProgressDialog = new SaveProgressDialog(this, getString(R.string.saving), "", ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new SaveThread(mEditMode, outPath, startFrame, endFrame, startFrame2, endFrame2, title, duration).start();
	}

	private void addToMediaLibrary(CharSequence title, String outputFileName, File outFile, int duration) {
		// Files of 512 bytes or less are deleted and reported as too small instead of being
		// registered.
		if (outFile.length() <= 512L) {
			outFile.delete();
			new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(R.string.too_small_error)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).show();
			return;
		}
		long length = outFile.length();

		// Add to the media collection
		String artist = "" + getResources().getText(R.string.app_name_ver28);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outputFileName);
		values.put(MediaStore.MediaColumns.TITLE, title.toString());
		values.put(MediaStore.MediaColumns.SIZE, length);
		// The row is always tagged audio/mpeg, whatever extension was written.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
		// Exactly one of the four kind flags is true, matching the subfolder chosen in
		// makeRingtoneFilename.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, mFileKindId == 3);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, mFileKindId == 2);
		values.put(MediaStore.Audio.Media.IS_ALARM, mFileKindId == 1);
		values.put(MediaStore.Audio.Media.IS_MUSIC, mFileKindId == 0);
		String folder;
		switch (mFileKindId) {
		case 1:
			folder = "alarms";
			break;
		case 2:
			folder = "notifications";
			break;
		case 3:
			folder = "ringtones";
			break;
		default:
			folder = "music";
			break;
		}
		values.put(MediaStore.Audio.Albums.ALBUM, folder);

		// The new content URI becomes the activity result and is kept for onBackPressed.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outputFileName), values);
		setResult(RESULT_OK, new Intent().setData(uri));
		mSavedUri = uri;

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// A running count of successful saves kept in this activity's private preferences.
		int successCount = pref.getInt("success_count", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("success_count", successCount + 1);
		editor.commit();

		AudioItem audioItem = new AudioItem(0, outputFileName, title.toString(), artist, folder,
				mFileKindId == 3 ? 1 : 0, mFileKindId == 1 ? 1 : 0, mFileKindId == 2 ? 1 : 0,
				mFileKindId == 0 ? 1 : 0, 1);
		AudioLibrary.getInstance(this).addItem(audioItem);

		mSaved = true;

		// Music and alarms show a toast and exit; notifications ask to become the default sound;
		// ringtones open a dialog to set as default or assign to a contact.
		if (mFileKindId != 0 && mFileKindId != 1) {
			if (mFileKindId == 2) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.success)
						.setMessage(R.string.default_noti_toast)
						.setPositiveButton(android.R.string.ok, new SetNotificationListener(uri))
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exit();
							}
						})
						.setCancelable(false).show();
				return;
			}
			new ChooseActionDialog(this, Message.obtain(new ResultChoiceHandler(uri))).show();
			return;
		}
		Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		exit();
	}

	private void launchContactPicker(Uri uri) {
		try {
			// Opens the contact picker for the new file with request 2, whose result ends the
			// editor; a failure to launch is ignored.
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
			startActivityForResult(intent, 2);
		} catch (Exception e) {
		}
	}

	/**
	 * Handles I/O errors/warnings.
	 */
	private void showErrorAlert(CharSequence title, CharSequence message, Exception err) {
		// The dialog appears only while resumed; closing it leaves the editor.
		if (mContext != null && mResumed) {
			new AlertDialog.Builder(mContext).setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							exit();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	private void onSave() {
		// Stop playback before saving
		if (isPlaying) {
			stopPlaying();
		}
		// If an interstitial is shown, the name dialog opens from its close listener instead.
		if (!showInterstitialAd()) {
			showNameDialog();
		}
	}

	private void enableZoomButtons() {
		// Button states follow the zoom limits of the waveform view.
		btnZoomIn.setEnabled(mWaveformView.canZoomIn());
		btnZoomOut.setEnabled(mWaveformView.canZoomOut());
	}

	private String getExtension(String path) {
		if (path.contains(".")) {
			// Returns the last dot and what follows, e.g. ".mp3"; a path with no dot gives
			// ".null".
			return path.substring(path.lastIndexOf('.'), path.length());
		}
		return ".null";
	}

	private String getFilePathFromUri(Uri uri) {
		// Reads the _data column of the first row; an empty result gives null.
		Cursor cursor = getContentResolver().query(uri, null, "", null, null);
		if (cursor.getCount() == 0) {
			return null;
		}
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
	}

	private void exit() {
		// Every exit goes through onBackPressed so the player, sound file and temporary files are
		// released.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dismiss first
		mMenuLayout.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.start_left_05:
			// 500 means half a second; 2, 8 and 30 are whole seconds.
			shiftStartLeft(500);
			break;
		case R.id.start_left_2:
			shiftStartLeft(2);
			break;
		case R.id.start_left_8:
			shiftStartLeft(8);
			break;
		case R.id.start_left_30:
			shiftStartLeft(30);
			break;
		case R.id.start_right_05:
			shiftStartRight(500);
			break;
		case R.id.start_right_2:
			shiftStartRight(2);
			break;
		case R.id.start_right_8:
			shiftStartRight(8);
			break;
		case R.id.start_right_30:
			shiftStartRight(30);
			break;
		case R.id.end_left_05:
			shiftEndLeft(500);
			break;
		case R.id.end_left_2:
			shiftEndLeft(2);
			break;
		case R.id.end_left_8:
			shiftEndLeft(8);
			break;
		case R.id.end_left_30:
			shiftEndLeft(30);
			break;
		case R.id.end_right_05:
			shiftEndRight(500);
			break;
		case R.id.end_right_2:
			shiftEndRight(2);
			break;
		case R.id.end_right_8:
			shiftEndRight(8);
			break;
		case R.id.end_right_30:
			shiftEndRight(30);
			break;
		case R.id.pick_start:
			try {
				// Picking a marker from the playhead works only while playing; the player time
				// plus mPlaybackOffset gives the time in the whole file.
				if (!mPlayer.isPlaying()) {
					return;
				}
				int currmsec = mPlayer.getCurrentPosition() + mPlaybackOffset;
				int posStart = mWaveformView.millisecsToPixels(currmsec);
				int currentEnd = mEndPos;
				if (posStart < 0) {
					posStart = 0;
				} else if (posStart > currentEnd) {
					// push the end marker 5 seconds past the new start
					int posEnd = mWaveformView.secondsToPixels(5.0) + posStart;
					if (mMaxPos < posEnd) {
						mEndPos = mMaxPos;
					} else {
						mEndPos = posEnd;
					}
				}
				mStartPos = posStart;
				updateDisplay();
			} catch (Exception e) {
			}
			break;
		case R.id.pick_end:
			try {
				if (!mPlayer.isPlaying()) {
					return;
				}
				int currmsec = mPlayer.getCurrentPosition() + mPlaybackOffset;
				int posEnd = mWaveformView.millisecsToPixels(currmsec);
				int currentStart = mStartPos;
				if (posEnd < 0) {
					posEnd = 0;
				}
				// A picked end past the last pixel is clamped; one before the start pulls the
				// start 5 seconds earlier, not below 0.
				if (mMaxPos < posEnd) {
					mEndPos = mMaxPos;
				} else {
					mEndPos = posEnd;
					if (posEnd < currentStart) {
						// move the start marker 5 seconds before the new end
						int posStart = posEnd - mWaveformView.secondsToPixels(5.0);
						mStartPos = posStart < 0 ? 0 : posStart;
					}
				}
				updateDisplay();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the start marker left; 500 means half a second, anything else whole seconds.
	 */
	private void shiftStartLeft(int shiftValue) {
		int startPos = mStartPos - mWaveformView.secondsToPixels(shiftValue);
		if (shiftValue == 500) {
			startPos = mStartPos - mWaveformView.millisecsToPixels(500);
		}
		if (startPos < 0) {
			mStartPos = 0;
		} else {
			mStartPos = startPos;
		}
		updateDisplay();
	}

	private void shiftStartRight(int shiftValue) {
		int startPos = mStartPos + mWaveformView.secondsToPixels(shiftValue);
		if (shiftValue == 500) {
			startPos = mWaveformView.millisecsToPixels(500) + mStartPos;
		}
		// Moving the start past the end clamps the start to mMaxPos and pushes the end 5 seconds
		// beyond it, also clamped.
		if (startPos > mEndPos) {
			if (startPos > mMaxPos) {
				startPos = mMaxPos;
			}
			mStartPos = startPos;
			int endPos = startPos + mWaveformView.secondsToPixels(5.0);
			mEndPos = endPos > mMaxPos ? mMaxPos : endPos;
		} else {
			mStartPos = startPos;
		}
		updateDisplay();
	}

	private void shiftEndLeft(int shiftValue) {
		int endPos = mEndPos - mWaveformView.secondsToPixels(shiftValue);
		if (shiftValue == 500) {
			endPos = mEndPos - mWaveformView.millisecsToPixels(500);
		}
		// Moving the end before the start clamps the end at 0 and pulls the start 5 seconds
		// earlier, not below 0.
		if (endPos < mStartPos) {
			if (endPos < 0) {
				endPos = 0;
			}
			mEndPos = endPos;
			int startPos = endPos - mWaveformView.secondsToPixels(5.0);
			mStartPos = startPos >= 0 ? startPos : 0;
		} else {
			mEndPos = endPos;
		}
		updateDisplay();
	}

	private void shiftEndRight(int shiftValue) {
		int endPos = mEndPos + mWaveformView.secondsToPixels(shiftValue);
		if (shiftValue == 500) {
			endPos = mWaveformView.millisecsToPixels(500) + mEndPos;
		}
		// The end is clamped to the last pixel.
		if (endPos > mMaxPos) {
			mEndPos = mMaxPos;
		} else {
			mEndPos = endPos;
		}
		updateDisplay();
	}

	/**
	 * Stops or loops playback of the selection when "play selected only" is on.
	 */
	private void checkPlaybackPosition() {
		if (mPlayer != null && mPlayer.isPlaying() && FileUtils.playSelectedOnly) {
			// Uses the player's own clock, with no mPlaybackOffset added.
			int posInFile = mPlayer.getCurrentPosition();
			switch (mEditMode) {
			case 0:
				// Mode 0 stops once playback reaches the end of the selection.
				if (posInFile >= mLoopingEndPos) {
					stopPlaying();
				}
				break;
			case 1:
				// skip over the part that will be removed
				if (posInFile >= mLoopingStartPos) {
					try {
						try {
							mPlayer.seekTo(mLoopingEndPos);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} catch (Throwable t) {
					}
					timerHandlerForLooping.removeCallbacks(mTimerRunnable);
					return;
				}
				break;
			default:
				break;
			}
		}
		// Any other case polls again in 100 ms, including when the player is idle, until
		// stopPlaying removes the callback.
		timerHandlerForLooping.postDelayed(mTimerRunnable, 100L);
	}

	private void updateTrimButtons() {
		// Both are cleared and then the current mode is checked; mode 2 leaves both unchecked.
		tvTrim.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
		tvMiddle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
		switch (mEditMode) {
		case 0:
			tvTrim.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
			break;
		case 1:
			tvMiddle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
			break;
		case 2:
			break;
		default:
			tvTrim.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Temporary and converted files are deleted on every exit, before the player is stopped
		// and released; state errors from the player are ignored.
		new File(FileUtils.tempPath).delete();
		new File(FileUtils.convertedPath).delete();
		AppLogger.logEvent(this, "onBackPressedEdit");
		try {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			if (mPlayer != null) {
				mPlayer.release();
			}
		} catch (IllegalStateException e) {
		}
		mPlayer = null;
		if (mSoundFile != null) {
			mSoundFile.close();
		}
		if (mWaveformView != null) {
			mWaveformView.clearData();
		}
		// A saved file is returned to the caller even if later dialogs set another result.
		if (mSaved) {
			setResult(RESULT_OK, new Intent().setData(mSavedUri));
		}
		finish();
	}

	private boolean isFileUri(Uri uri) {
		return uri != null && "file".equalsIgnoreCase(uri.getScheme());
	}

	private void setMarkerAlpha(MarkerView marker, float alpha) {
		// Before Honeycomb a zero-length animation that fills after is used to set the alpha,
		// since views there have no setAlpha.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
			alphaAnim.setDuration(0L); // Make animation instant
			alphaAnim.setFillAfter(true); // Tell it to persist after the animation ends
			marker.startAnimation(alphaAnim);
		} else {
			marker.setAlpha(alpha);
		}
	}

	private void initAd() {
		try {
			// Loads an interstitial for the save flow; closing it opens the name dialog. Any setup
			// failure leaves interstitialAd null, so saving goes straight to the dialog.
			interstitialAd = new InterstitialManager(this);
			interstitialAd.setAdUnitId(getString(R.string.full_oepn_save_editor));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdCloseListener(new AdCloseListener() {
				@Override
				public void onAdClosed() {
					showNameDialog();
				}
			});
		} catch (Exception e) {
		}
	}

	private boolean showInterstitialAd() {
		// Returns true only when an ad was ready and shown.
		if (interstitialAd != null && interstitialAd.isAdLoaded()) {
			interstitialAd.show();
			return true;
		}
		return false;
	}

	private void showNameDialog() {
		// Nothing opens while paused. The dialog's handler gets the title in obj and the file kind
		// in arg1.
		if (!mResumed) {
			return;
		}
		new FileNameDialog(this, getResources(), mTitle, Message.obtain(new Handler() {
			@Override
			public void handleMessage(Message response) {
				CharSequence newTitle = (CharSequence) response.obj;
				mFileKindId = response.arg1;
				startSave(newTitle);
			}
		})).show();
	}

	/**
	 * Reads the conversion progress out of an ffmpeg output line.
	 */
	private double parseProgress(String line) {
		// Takes the last "time=HH:MM:SS.cc" on the line and divides by the total duration:
		// time=00:01:30.50 with 180 s total gives 90.5 / 180, about 0.503.
		Matcher matcher = Pattern.compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d").matcher(line);
		// Lines without a time return the last value, so progress never drops back to 0 between
		// updates.
		if (!TextUtils.isEmpty(line) && line.contains("time=")) {
			double progress = 0.0;
			while (matcher.find()) {
				String match = matcher.group();
				String[] parts = match.substring(match.lastIndexOf('=') + 1).split(":");
				progress = (Float.valueOf(parts[0]) * 3600.0F + Float.valueOf(parts[1]) * 60.0F
						+ Float.valueOf(parts[2])) / totalTimeInSeconds;
				mConvertProgress = progress;
			}
			return progress;
		}
		return mConvertProgress;
	}

	private double getDurationInSeconds(File file) {
		try {
			// Reads the duration in milliseconds and returns seconds; a missing value, an API
			// level below 10 or any exception gives 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				FileInputStream stream = new FileInputStream(file);
				retriever.setDataSource(stream.getFD());
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();
				stream.close();
				if (duration == null) {
					return 0.0;
				}
				return Double.parseDouble(duration) / 1000.0;
			}
			return 0.0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0.0;
		}
	}

	/**
	 * Converts an opus file to mp3 with ffmpeg and reloads it when done.
	 */
	public void convertOpus(final SoundFile.ProgressListener listener) throws Exception {
		totalTimeInSeconds = 0.0;
		mConvertProgress = 0.0;
		mFFmpeg = FFmpeg.getInstance(this);
		new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor").mkdirs();
		// Removes an older conversion output, and sets convertedToWav so the save uses a .wav
		// extension.
		new File(FileUtils.convertedPath).delete();
		totalTimeInSeconds = getDurationInSeconds(mFile);
		FileUtils.convertedToWav = true;
		// Converts the input to mp3 with libmp3lame at FileUtils.convertedPath.
		String[] command = {"-i", mFilename, "-acodec", "libmp3lame", FileUtils.convertedPath};
		mFFmpeg.execute(command, new ExecuteBinaryResponseHandler() {
			@Override
			public void onFailure(String s) {
				Log.e("Home", "Milo: onFailure " + s);
				showErrorAlert("ReadError", getResources().getText(R.string.read_error),
						new Exception("convertOpus"));
			}

			@Override
			public void onProgress(String s) {
				// Each ffmpeg output line is parsed into a fraction and sent to the loading dialog
				// through the listener.
				if (listener != null) {
					listener.reportProgress(parseProgress(s));
				}
			}

			@Override
			public void onSuccess(String s) {
				Log.e("Home", "Milo: onSuccess " + s);
			}

			@Override
			public void onFinish() {
				Log.e("Home", "Milo: onFinish");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// The converted file replaces mFilename, the input path is kept in mOriginalPath,
				// and reloadSong decodes the new file.
				mOriginalPath = mFilename;
				mFilename = FileUtils.convertedPath;
				reloadSong();
			}

			@Override
			public void onStart() {
				Log.e("Home", "Milo: onStart");
			}
		});
	}

	private void attachAdView(ViewGroup container, AdView adView) {
		if (adView != null) {
			try {
				// A view can only have one parent, so the shared ad view is detached from its
				// previous container first.
				if (adView.getParent() != null) {
					((ViewGroup) adView.getParent()).removeAllViews();
				}
				container.setVisibility(View.VISIBLE);
				container.removeAllViews();
				container.addView(adView);
			} catch (Exception e) {
			}
		}
	}

	private boolean isLargeScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// True when the screen height is at least 500 dp, e.g. 1600 px at density 3.0 is about 533
		// dp.
		return metrics.heightPixels / metrics.density >= 500.0F;
	}

	// Shows the length of the resulting file in seconds
	private void updateTimeResult() {
		try {
			switch (mEditMode) {
			case 0: {
				// Mode 0 shows the selection length in whole seconds; mode 1 shows the total
				// length minus the selection. Errors before the waveform exists are ignored.
				String text = "" + (int) mWaveformView.pixelsToSeconds(mEndPos - mStartPos);
				mTimeResult.setText(text);
				break;
			}
			case 1: {
				String text = "" + (int) mWaveformView.pixelsToSeconds(mMaxPos - (mEndPos - mStartPos));
				mTimeResult.setText(text);
				break;
			}
			default:
				break;
			}
		} catch (NullPointerException e) {
		}
	}

	private void moveFocusForWaveform(int pos) {
		switch (mEditMode) {
		case 0: {
			// Mode 0: a tap inside the selection keeps it; a tap before it moves the start there;
			// a tap after it moves the end to 10 seconds past the tap, clamped to mMaxPos.
			if (pos >= mStartPos && pos <= mEndPos) {
				return;
			}
			if (pos < mStartPos) {
				mStartPos = pos;
				break;
			}
			int endPos = pos + mWaveformView.secondsToPixels(10.0);
			mEndPos = endPos > mMaxPos ? mMaxPos : endPos;
			break;
		}
		case 1:
			// Mode 1: a tap inside the removed range moves the start 5 seconds past the tap, not
			// beyond the end marker; other taps change nothing.
			if (pos > mStartPos && pos < mEndPos) {
				if (pos > mStartPos && pos < mEndPos) {
					int startPos = pos + mWaveformView.secondsToPixels(5.0);
					mStartPos = startPos > mEndPos ? mEndPos : startPos;
				}
				break;
			}
			return;
		default:
			break;
		}
	}

	@Override
	public void onWaveformTouched() {
	}

	@Override
	public void onMarkerTouched(MarkerView marker) {
	}

	class LoadProgressListener implements SoundFile.ProgressListener {
		@Override
		public boolean reportProgress(double fractionComplete) {
			long now = System.currentTimeMillis();
			// Updates the bar at most every 100 ms and returns mLoadingKeepGoing, which
			// LoadCancelListener clears to stop the decoder.
			if (now - mLoadingLastUpdateTime > 100L) {
				mProgressDialog.setProgress((int) (100.0 * fractionComplete));
				mLoadingLastUpdateTime = now;
			}
			return mLoadingKeepGoing;
		}
	}

	class ShowEndMarker implements Runnable {
		@Override
		public void run() {
			mEndVisible = true;
			setMarkerAlpha(mEndMarker, 255.0F);
		}
	}

	class ShowStartMarker implements Runnable {
		@Override
		public void run() {
			mStartVisible = true;
			setMarkerAlpha(mStartMarker, 255.0F);
		}
	}

	class SoundFileLoader extends Thread {
		final SoundFile.ProgressListener listener;

		SoundFileLoader(SoundFile.ProgressListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				// Cleared before decoding so a stale value from an earlier load cannot redirect
				// LoadCompleteTask.
				FileUtils.convertedToWav = false;
				if (mAudioFormat.equalsIgnoreCase("opus")) {
					// The format is cleared before converting, so the reload of the converted file
					// decodes it directly instead of converting again.
					mAudioFormat = "";
					convertOpus(listener);
				} else {
					mSoundFile = SoundFile.create(mFile.getAbsolutePath(), listener, mAudioFormat);
					// A null result is reported as a read error through the UI handler.
					if (mSoundFile == null) {
						mProgressDialog.dismiss();
						String message = getResources().getString(R.string.read_error);
						mHandler.post(new UnsupportedFormatTask(message));
						return;
					}
					mProgressDialog.dismiss();
					// A cancelled load closes the screen instead of showing the waveform.
					if (mLoadingKeepGoing) {
						mHandler.post(new LoadCompleteTask());
						return;
					}
					exit();
				}
			} catch (Exception e) {
				// Decoding failures store the error flag and show the read error on the UI thread.
				SettingsHelper.setErrorFlag(RingtoneEditActivity.this, true);
				mProgressDialog.dismiss();
				mHandler.post(new ReadErrorTask(e));
			}
		}

		class LoadCompleteTask implements Runnable {
			@Override
			public void run() {
				// If convertedToWav is set after decoding, the WAV at FileUtils.tempPath is loaded
				// in place of the input; otherwise the waveform is shown.
				if (FileUtils.convertedToWav) {
					mOriginalPath = mFilename;
					mFilename = FileUtils.tempPath;
					mAudioFormat = "wav";
					FileUtils.abortFlag = false;
					reloadSong();
				} else {
					finishOpeningSong();
				}
			}
		}

		class ReadErrorTask implements Runnable {
			final Exception error;

			ReadErrorTask(Exception error) {
				this.error = error;
			}

			@Override
			public void run() {
				showErrorAlert("ReadError", getResources().getText(R.string.read_error), error);
			}
		}

		class UnsupportedFormatTask implements Runnable {
			final String message;

			UnsupportedFormatTask(String message) {
				this.message = message;
			}

			@Override
			public void run() {
				showErrorAlert("UnsupportedExtension", message, new Exception());
			}
		}
	}

	class PlayerPrepareThread extends Thread {
		@Override
		public void run() {
			try {
				// mPlayer is assigned before prepare, and reset to null on any failure so play
				// requests ignore it.
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(new FileInputStream(mFile).getFD());
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
			} catch (Exception e) {
				mPlayer = null;
			}
		}
	}

	class LoadCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Stops decoding through mLoadingKeepGoing and ends any running ffmpeg process before
			// leaving.
			FileUtils.abortFlag = false;
			mLoadingKeepGoing = false;
			if (mFFmpeg != null) {
				mFFmpeg.killRunningProcesses();
			}
			exit();
		}
	}

	class UpdateDisplayTask implements Runnable {
		@Override
		public void run() {
			updateDisplay();
		}
	}

	class ZoomDelay implements Runnable {
		final int zoomLevel;

		ZoomDelay(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}

		@Override
		public void run() {
			// Focusing the start marker centres it; the saved zoom is then applied and the heights
			// recomputed for the new layout.
			mStartMarker.requestFocus();
			markerButtonFocus(mStartMarker);
			mWaveformView.setZoomLevel(zoomLevel);
			mWaveformView.recomputeHeights(mDensity);
			updateDisplay();
		}
	}

	class ResultChoiceHandler extends Handler {
		final Uri uri;

		ResultChoiceHandler(Uri uri) {
			this.uri = uri;
		}

		@Override
		public void handleMessage(Message msg) {
			int choice = msg.arg1;
			// arg1 holds the chosen button id: the contact button opens the picker, the default
			// button sets the ringtone, anything else exits.
			if (choice != R.id.button_choose_contact) {
				if (choice != R.id.button_make_default) {
					exit();
				} else {
					try {
						RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this,
								RingtoneManager.TYPE_RINGTONE, uri);
						Toast.makeText(RingtoneEditActivity.this, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(RingtoneEditActivity.this, R.string.un_success, Toast.LENGTH_SHORT).show();
						AppLogger.logError(RingtoneEditActivity.this, "setAudioType: " + e.getMessage());
					}
					exit();
				}
			} else {
				launchContactPicker(uri);
			}
		}
	}

	class SetNotificationListener implements DialogInterface.OnClickListener {
		final Uri uri;

		SetNotificationListener(Uri uri) {
			this.uri = uri;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Sets the file as default notification sound; on failure a toast is shown, and
				// the editor exits either way.
				RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this,
						RingtoneManager.TYPE_NOTIFICATION, uri);
			} catch (Exception e) {
				Toast.makeText(RingtoneEditActivity.this, R.string.un_success, Toast.LENGTH_SHORT).show();
			}
			exit();
		}
	}

	class SaveThread extends Thread {
		final String mOutputFile;
		final int mStartFrame;
		final int mEndFrame;
		final CharSequence mTitle;
		final int mDuration;
		final int mStartFrame2;
		final int mEndFrame2;
		final int mEditMode;

		SaveThread(int editMode, String outputFile, int startFrame, int endFrame, int startFrame2, int endFrame2,
				CharSequence title, int duration) {
			mOutputFile = outputFile;
			mStartFrame = startFrame;
			mEndFrame = endFrame;
			mTitle = title;
			mDuration = duration;
			mStartFrame2 = startFrame2;
			mEndFrame2 = endFrame2;
			mEditMode = editMode;
		}

		@Override
		public void run() {
			File outFile = new File(mOutputFile);
			try {
				switch (mEditMode) {
				case 0: {
					// An empty or reversed range throws AbortException, which deletes the output
					// and reports it as too small.
					int numFrames = mEndFrame - mStartFrame;
					if (numFrames <= 0) {
						throw new AbortException();
					}
					mSoundFile.writeSegment(outFile, mStartFrame, numFrames);
					break;
				}
				case 1:
					// Mode 1 is aborted when both kept ranges together have no frames.
					if (mEndFrame + (mEndFrame2 - mStartFrame2) <= 0) {
						throw new AbortException();
					}
					mSoundFile.writeSegments(outFile, mStartFrame, mEndFrame - mStartFrame, mStartFrame2,
							mEndFrame2 - mStartFrame2);
					break;
				case 2:
					mSoundFile.writeCrossfade(outFile, mStartFrame, mEndFrame - mStartFrame, mStartFrame2,
							mEndFrame2 - mStartFrame2);
					break;
				default:
					break;
				}
				// The written file is decoded again, so a file that cannot be read back fails here
				// and goes to the error path.
				SoundFile.load(mOutputFile, new NoOpProgressListener());
				mProgressDialog.dismiss();
				mHandler.post(new SaveSuccessTask(outFile));
			} catch (AbortException e) {
				outFile.delete();
				mProgressDialog.dismiss();
				mHandler.post(new TooSmallTask());
			} catch (Exception e) {
				SettingsHelper.setErrorFlag(RingtoneEditActivity.this, true);
				outFile.delete();
				mProgressDialog.dismiss();
				CharSequence errorMessage;
				// The exception message picks the dialog text: full storage, too small, or a
				// general write error.
				if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
					errorMessage = getResources().getText(R.string.full_mem);
				} else if (e.getMessage() != null && e.getMessage().equals("File small exception")) {
					errorMessage = getResources().getText(R.string.too_small_error);
				} else {
					errorMessage = getResources().getText(R.string.write_error);
				}
				mHandler.post(new WriteErrorTask(errorMessage, e));
			}
		}

		class AbortException extends Exception {
		}

		class NoOpProgressListener implements SoundFile.ProgressListener {
			@Override
			public boolean reportProgress(double fractionComplete) {
				return true;
			}
		}

		class SaveSuccessTask implements Runnable {
			final File outFile;

			SaveSuccessTask(File outFile) {
				this.outFile = outFile;
			}

			@Override
			public void run() {
				// Records which source produced the output; mFilename may be a temporary or
				// converted path at this point.
				FileUtils.originalPaths.put(SaveThread.this.mOutputFile, mFilename);
				try {
					addToMediaLibrary(SaveThread.this.mTitle, SaveThread.this.mOutputFile, outFile,
							SaveThread.this.mDuration);
				} catch (Throwable t) {
					t.printStackTrace();
					showErrorAlert("WriteError", getResources().getText(R.string.write_error), null);
				}
			}
		}

		class TooSmallTask implements Runnable {
			@Override
			public void run() {
				new AlertDialog.Builder(RingtoneEditActivity.this)
						.setTitle(R.string.error)
						.setMessage(R.string.too_small_error)
						.setPositiveButton(android.R.string.ok, null)
						.setCancelable(false)
						.show();
			}
		}

		class WriteErrorTask implements Runnable {
			final CharSequence message;
			final Exception error;

			WriteErrorTask(CharSequence message, Exception error) {
				this.message = message;
				this.error = error;
			}

			@Override
			public void run() {
				showErrorAlert("WriteError", message, error);
			}
		}
	}
}
