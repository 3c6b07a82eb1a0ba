/*
 * Lists the audio files in the external media store whose paths end in a supported extension and
 * contain the root path, and offers preview playback, search and a per-row menu for each file. A
 * background task builds the first cursor and creates the adapter, so refreshList does nothing
 * until that has finished. Taps on a row's menu, play or edit view store that row's list position
 * in selectedPosition, and every menu action moves the adapter cursor to that position before
 * reading columns. Playback progress comes from a loop on handler: progressUpdater reposts itself
 * every 300 ms until a stop path removes it. Setting a file as ringtone, alarm or notification
 * rewrites its media store flags and then the matching system default.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavex.ringtonemp3.maker.ChooseContactActivity;
import com.rensavex.ringtonemp3.maker.EditSimpleActivity;
import com.rensavex.ringtonemp3.maker.R;
import com.rensavex.ringtonemp3.maker.RingtoneEditActivity;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SdCardFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    public static final String[] INTERNAL_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
    };
    /**
     * Used by queryAudio when the display-name setting is on. The quoted collection URI entry adds
     * a column that holds that URI text on every row, and findDataColumn finds it by name.
     * getEditUri and deleteSelected join it with _ID to address a single item.
     */
    public static final String[] EXTERNAL_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME,
    };
    /**
     * Used when the display-name setting is off, which refreshList also forces after an
     * IllegalArgumentException. It has no ARTIST or ALBUM columns but keeps the quoted URI entry
     * and DISPLAY_NAME, so showItemMenu and findDataColumn work with either projection.
     */
    public static final String[] SHORT_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME,
    };
    /**
     * Audio type codes shared by setAudioAs, showSetAsDialog and the flag mapping in
     * showActionDialog. MUSIC_AUDIO is 0, which is also the value a row with no flag set maps to.
     */
    private static final int MUSIC_AUDIO = 0;
    private static final int ALARM_AUDIO = 1;
    private static final int NOTIFICATION_AUDIO = 2;
    private static final int RINGTONE_AUDIO = 3;
    /**
     * Ids passed to showActionDialog to choose between the set-as dialog and the file information
     * dialog.
     */
    private static final int RINGTONE_DIALOG = 21;
    private static final int INFO_DIALOG = 22;
    /**
     * Set only by the one-argument constructor. When it is null, onCreateView closes the host
     * activity instead of building a view.
     */
    private ControlActivity activity;
    private View rootView;
    private SdCardCursorAdapter adapter;
    private ListView listView;
    private Dialog ringtoneDialog;
    /**
     * Left package-visible. The menu listeners dismiss it before they act, and the delete
     * confirmation dismisses it again after deleting.
     */
    Dialog menuDialog;
    private Dialog editChoiceDialog;
    /**
     * List position of the row whose menu, play or edit view was tapped last. A plain row tap in
     * ItemClickListener plays that row but leaves this value unchanged.
     */
    private int selectedPosition;
    /**
     * An empty value stops onCreateView from loading and makes refreshList return early. Otherwise
     * buildSearchQuery matches it anywhere inside a file path.
     */
    private String rootPath;
    private TextView noRecordsText;
    private TextView pleaseText;
    private Dialog infoDialog;
    private EditText searchEdit;
    private ImageView searchIcon;
    private ImageView clearSearchButton;
    /**
     * Holds the radio choice of the open set-as dialog and is read when its OK button is pressed.
     */
    private int selectedAudioType;
    /**
     * Lets the first onResume skip refreshList, because onCreateView has just started the initial
     * load.
     */
    private boolean firstLaunch = true;
    private AlertDialog alertDialog;
    private TextView scanText;
    /**
     * Set when a simple or full editor is launched from here. The next onResume reads it once
     * through sendFeedbackIfNeeded.
     */
    private boolean needsFeedback;
    /**
     * handler and progressUpdater form the progress loop. Each code path that starts playback
     * removes pending callbacks before it calls updateVisibleProgress, so only one chain of 300 ms
     * reposts runs at a time.
     */
    private Handler handler;
    private Runnable progressUpdater;
    /**
     * Shows the information dialog for the selected row.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showActionDialog(INFO_DIALOG);
        }
    };
    /**
     * Opens the set-as dialog preloaded with the selected row's current type.
     */
    View.OnClickListener ringtoneSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showActionDialog(RINGTONE_DIALOG);
        }
    };
    View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                // Returns before dismissing the menu, so the menu stays open while permissions are
                // missing.
                if(!PermissionHelper.checkPermissions(getActivity())) {
                    return;
                }
                menuDialog.dismiss();
                Cursor cursor = adapter.getCursor();
                // An empty list has no row to read, so the tap is ignored.
                if (cursor == null || cursor.getCount() < 1) {
                    return;
                }
                cursor.moveToPosition(getSelectedPosition());
                String filepath = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                ContentValues values = new ContentValues();
                // The collection URI is derived from the file path. The row is then looked up by
                // exact DATA match, so only a file the media store already knows gets its flags
                // changed.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(filepath);

                String[] fileArry = new String[]{filepath};
                String where = MediaStore.MediaColumns.DATA + "=?";
                Cursor c = activity.getContentResolver().query(uri, null, where, fileArry, null);
                if (c.moveToFirst() && c.getCount() > 0) {
                    // Flags the file as a ringtone in the media store and clears the other three
                    // flags. The system default is not changed here; the contact screen opened
                    // below receives the file instead.
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    activity.getContentResolver().update(uri, values, where, new String[]{filepath});
                    if (adapter.getCursor().isFirst()) {
                        adapter.getCursor().moveToNext();
                    }
                }
                c.close();
                // Runs whether or not a matching row was found. The URI it passes comes from
                // getEditUri, which reads the selected row again.
                chooseContact(null);
        }
    };
    /**
     * Sets the selected file as the default notification sound through setAudioAs, shows a toast
     * and requeries the list.
     */
    View.OnClickListener setNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), NOTIFICATION_AUDIO);
                Toast.makeText(activity, R.string.changed_noti_toast, Toast.LENGTH_SHORT).show();
                refreshList();
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                AppLogger.logError(activity, "setAudioType: " + e.getMessage());
            }
        }
    };
    /**
     * Same flow as the notification listener, but it sets the default ringtone.
     */
    View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), RINGTONE_AUDIO);
                Toast.makeText(activity, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
                refreshList();
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                AppLogger.logError(activity, "setAudioType: " + e.getMessage());

            }
        }
    };
    /**
     * Same flow as the notification listener, but it sets the default alarm.
     */
    View.OnClickListener setAlarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), ALARM_AUDIO);
                Toast.makeText(activity, R.string.default_alarm_success_message, Toast.LENGTH_SHORT).show();
                refreshList();
                menuDialog.dismiss();
            } catch (SecurityException e) {
                Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            } catch (Exception e) {
                menuDialog.dismiss();
                Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                AppLogger.logError(activity, "setAudioType: " + e.getMessage());
            }
        }
    };
    /**
     * Toggles preview playback for the selected row. It behaves like playItem, but it also closes
     * the menu first.
     */
    View.OnClickListener listenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            activity.preparePlayer();
            // Stops any running progress loop before playback changes, so the loop is never
            // doubled.
            handler.removeCallbacks(progressUpdater);
            try {
                Cursor c = adapter.getCursor();
                c.moveToPosition(getSelectedPosition());
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // If the selected path is already playing, the tap stops it and clears the playing
                // marker. Otherwise the marker moves to this path, playback starts and the
                // progress loop begins.
                if (adapter.getPlayingPath().equals(path)) {
                    adapter.setPlayingPath("");
                    activity.stopPlayer();
                } else {
                    adapter.setPlayingPath(path);
                    activity.playAudio(path);
                    updateVisibleProgress();
                }
            } catch (Exception e) {
                String playingPath = adapter.getPlayingPath();
                adapter.setPlayingPath("");
                if (playingPath.toLowerCase().endsWith(".m4a")) {
                    Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
            }
            // Redraws rows so the playing marker change is shown.
            listView.invalidateViews();
        }
    };
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showEditMenu();
        }
    };
    /**
     * Sends the selected file through a chooser as an audio/mpeg stream, whatever its extension.
     * FileUtils.getFileUri supplies the URI, and the grant flags pass read and write access to the
     * receiving app. Failures are only logged.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            try {
                Cursor c = adapter.getCursor();
                c.moveToPosition(getSelectedPosition());
                String selectedFile = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                File file = new File(selectedFile);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, file));
                i.setType("audio/mpeg");
                startActivity(Intent.createChooser(i, SdCardFragment.this.getResources().getString(R.string.share)));
            } catch (Exception e) {
                AppLogger.logError(getActivity(), "ShareSDCard: " + e.getMessage());
            }
        }
    };
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuDialog.dismiss();
            showDeleteMessage();
        }
    };

    /**
     * The system uses this constructor when it recreates a fragment. activity and rootPath then
     * stay null, so onCreateView closes the host activity.
     */
    public SdCardFragment() {
        adapter = null;
        ringtoneDialog = null;
        infoDialog = null;
        selectedAudioType = 0;
        handler = new Handler();
        progressUpdater = new Runnable() {
            public void run() {
                updateVisibleProgress();
            }
        };
        alertDialog = null;
        needsFeedback = false;
    }

    /**
     * Constructor used by the host. It stores the activity and reads the root path once, before
     * any view exists.
     */
    public SdCardFragment(ControlActivity act) {
        adapter = null;
        ringtoneDialog = null;
        infoDialog = null;
        selectedAudioType = 0;
        handler = new Handler();
        progressUpdater = new Runnable() {
            public void run() {
                updateVisibleProgress();
            }
        };
        alertDialog = null;
        needsFeedback = false;
        activity = act;
        rootPath = FileUtils.getRootPath();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No host reference exists after a recreation through the no-argument constructor. The
        // activity is therefore finished without a transition animation, and no view is returned.
        if (activity == null) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return null;
        }
        // The inflated view is kept across view recreations. It is detached from its old parent so
        // it can be attached again, and because of this the one-time setup and loading below run
        // only on first inflation.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        firstLaunch = true;
        rootView = inflater.inflate(R.layout.activity_sdcard, container, false);
        scanText = rootView.findViewById(R.id.tv_scan);
        // Underlines the reload link text through HTML.
        scanText.setText(Html.fromHtml("<u>" + getResources().getString(R.string.sd_reload) + "</u>"));
        scanText.setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_view);
        clearSearchButton = rootView.findViewById(R.id.btn_delete_search);
        clearSearchButton.setOnClickListener(this);
        searchIcon = rootView.findViewById(R.id.btn_search);
        searchEdit = rootView.findViewById(R.id.search_filter_main_ui);
        if (searchEdit != null) {
            // Turns off keyboard suggestions for the search field. The listener registered next
            // drives live filtering through onTextChanged and afterTextChanged.
            searchEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchEdit.addTextChangedListener(this);
        }
        noRecordsText = rootView.findViewById(R.id.text_no_records);
        TextView noteText = rootView.findViewById(R.id.tv_reload_hide);
        noteText.setText("(" + getResources().getString(R.string.reload_note) + ")");
        pleaseText = rootView.findViewById(R.id.tv_please);
        // With an empty root path nothing is loaded, adapter stays null and the list stays empty.
        if (!this.rootPath.isEmpty()) {
            startLoading();
        }
        return rootView;
    }

    /**
     * Sends pending feedback and redraws rows. On every resume except the first it also requeries,
     * so changes made in an editor or in another app are picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendFeedbackIfNeeded();
        listView.invalidateViews();
        if (firstLaunch) {
            firstLaunch = false;
        } else refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always stops playback and its update loop and clears the playing row.
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        resetPlayback();
    }

    /**
     * Loads only when external storage is mounted read-write. Any other state, including read-only
     * or shared, shows a non-cancelable error whose OK button closes the host activity.
     */
    private void startLoading() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        else if (state.equals(Environment.MEDIA_SHARED))
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        else if (state.equals(Environment.MEDIA_MOUNTED))
            new LoadCursorTask().execute();
        else
            showErrorDialog(getResources().getText(R.string.sdcard_error));
    }

    /**
     * Runs at most once per editor launch, because the flag is cleared whether or not feedback was
     * sent. Feedback is also skipped if the settings already record it as sent.
     */
    private void sendFeedbackIfNeeded() {
        if (needsFeedback)
            if (!SettingsHelper.isFeedbackSent(getActivity())) {
                String name = getResources().getString(R.string.app_name_ver28) + " ringtonemaker1";
                name += getString(R.string.name_version_code);
                FeedbackHelper.sendFeedback(activity, 1, "feedback@mail.example", name);
            }
        needsFeedback = false;
    }

    /**
     * Builds one of two dialogs for the selected row, first dismissing an earlier dialog of the
     * same kind so only one copy is open.
     */
    private void showActionDialog(int id) {
        switch (id) {
            case RINGTONE_DIALOG: {
                if (ringtoneDialog != null)
                    ringtoneDialog.dismiss();
                Cursor cursor = adapter.getCursor();
                if (cursor == null || cursor.getCount() < 1) {
                    return;
                }
                cursor.moveToPosition(getSelectedPosition());
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                int currentRingtoneType = 0;
                int isRingtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE));
                int isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
                int isNotification = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION));
                int isMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
                // Precedence is ringtone, then alarm, then notification, then music. For example,
                // a row with IS_ALARM 1 and IS_NOTIFICATION 1 maps to ALARM_AUDIO. A row with no
                // flag set keeps 0, which equals MUSIC_AUDIO.
                if (isRingtone != 0)
                    currentRingtoneType = RINGTONE_AUDIO;
                else if (isAlarm != 0)
                    currentRingtoneType = ALARM_AUDIO;
                else if (isNotification != 0)
                    currentRingtoneType = NOTIFICATION_AUDIO;
                else if (isMusic != 0)
                    currentRingtoneType = MUSIC_AUDIO;
                ringtoneDialog = showSetAsDialog(title, currentRingtoneType);
                break;
            }
            // Unlike the set-as branch, this branch has no empty-cursor check before it reads the
            // row.
            case INFO_DIALOG: {
                if (infoDialog != null)
                    infoDialog.dismiss();
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // Takes the text after the last dot. For "/music/a.mp3" this gives "mp3"; a path
                // with no dot gives lastIndexOf -1, so the whole path is used.
                String formatFile = path.substring(path.lastIndexOf(".") + 1, path.length());
                String sizeString = "0.00MB";
                File file = new File(path);
                if (file.exists()) {
                    // Divides the byte count by 1048576 (1024 × 1024). For example, 3145728 bytes
                    // becomes "3.00 M". A file missing on disk keeps the "0.00MB" text.
                    sizeString = String.format(Locale.getDefault(), "%.2f M", file.length() / 1048576.0D);
                }
                infoDialog = showInfoDialog(title, formatFile, sizeString, path);
                break;
            }
        }
    }

    /**
     * Opens the contact picker with the selected item's content URI as data and request code 2.
     * Exceptions from building or starting the intent are caught and dropped, and the method
     * returns true in every case.
     */
    private boolean chooseContact(MenuItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, getEditUri());
            intent.setClassName(activity.getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Chooses the delete confirmation text by the same flag precedence as showActionDialog, with a
     * general audio message when no flag is set.
     */
    private void showDeleteMessage() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        CharSequence message;
        int isRingtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE));
        int isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
        int isNotification = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION));
        int isMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
        if (isRingtone != 0)
            message = getResources().getText(R.string.del_ring);
        else if (isAlarm != 0)
            message = getResources().getText(R.string.del_alarm);
        else if (isNotification != 0)
            message = getResources().getText(R.string.del_noti);
        else if (isMusic != 0)
            message = getResources().getText(R.string.del_music);
        else
            message = getResources().getText(R.string.del_audio);
        showDeleteDialog(message);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the host activity. Storage
     * errors use it, and so does a delete attempted without a URI column.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getText(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Passes the file path as the data URI to the full editor. It starts through the host
     * activity's startActivityForResult with request code 1, so the result is delivered to the
     * activity. The feedback flag is set even if starting the editor fails.
     */
    public void editRingtone() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());

            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        needsFeedback = true;
    }

    /**
     * Queries the external audio collection sorted by TITLE_KEY. The display-name setting decides
     * between the full and the short projection.
     */
    private Cursor queryAudio(String where, String[] whereArgs) {
        Cursor cursor = null;
        if (SettingsHelper.isDisplayNameEnabled(getActivity()))
            cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    EXTERNAL_PROJECTION,
                    where,
                    whereArgs,
                    MediaStore.Audio.Media.TITLE_KEY);
        else
            cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    SHORT_PROJECTION,
                    where,
                    whereArgs,
                    MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }

    /**
     * Builds a selection with positional arguments. The order in which arguments are added to
     * filter must follow the order of the ? placeholders: extensions, exclusion, root path, then
     * search terms.
     */
    Cursor buildSearchQuery(String query) {
        ArrayList<String> filter = new ArrayList<String>();
        String where = "(";
        // Each extension adds one DATA LIKE placeholder with a "%.ext" argument, and the length
        // check joins all but the first with OR. With mp3 and wav the text becomes "((DATA LIKE ?)
        // OR (DATA LIKE ?)" with "%.mp3" and "%.wav".
        for (String ext : AudioFormats.getSupportedExtensions()) {
            filter.add("%." + ext);
            if (where.length() > 1) {
                where += " OR ";
            }
            where += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
        }
        where = "(" + where + ")";
        where += ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
        // Drops any path containing espeak-data/scratch. It goes in this position because its NOT
        // LIKE placeholder comes right after the extension group.
        filter.add("%espeak-data/scratch%");
        // The root path is wrapped in % on both sides, so it matches anywhere in the file path,
        // not only at the start.
        String path = "%" + rootPath + "%";
        where = "(" + where + " AND (" + MediaStore.Audio.Media.DATA + " LIKE ?))";
        filter.add(path);

        // A non-empty query is matched against display name, title, artist and album, once as
        // typed and once as an accent-free copy. Any one match keeps the row.
        if (query != null && query.length() > 0) {
            // NFD splits accented letters into a base letter plus combining marks, and removing
            // non-ASCII characters then drops the marks. For example, "Café" becomes "Cafe".
            String nquery = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll(
                    "[^\\p{ASCII}]", "");
            String likeQuery = "%" + query + "%";
            String likeNQuery = "%" + nquery + "%";
            where = where
                    + " AND ("
                    + "("
                    + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.TITLE + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.ALBUM + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.TITLE + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.ALBUM + " LIKE ?)" + ")";

            // Eight arguments for eight placeholders: the four raw patterns first, then the four
            // normalized ones, in the same column order as the clause.
            filter.add(likeQuery);
            filter.add(likeQuery);
            filter.add(likeQuery);
            filter.add(likeQuery);
            filter.add(likeNQuery);
            filter.add(likeNQuery);
            filter.add(likeNQuery);
            filter.add(likeNQuery);
        }
        return queryAudio(where, filter.toArray(new String[filter.size()]));
    }

    /**
     * Part of TextWatcher; nothing is done before a change.
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Shows the clear button while the field has text and the search icon while it is empty.
     */
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if (s == null || s.toString().isEmpty()) {
            clearSearchButton.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after every edit, so each keystroke saves the text to search history and requeries.
     * setText calls elsewhere in this class also end up here, so they save and requery too.
     */
    public void afterTextChanged(Editable s) {
        SearchHistory.saveQuery(getActivity(), searchEdit.getText()
                .toString());
        refreshList();
    }

    /**
     * Refresh list.
     */
    public void refreshList() {
        // Does nothing before the first load has created the adapter, or when no root path is set.
        // Otherwise the adapter's cursor is replaced with a new AudioCursor over the current
        // search text.
        if (adapter == null) return;
        if(rootPath.isEmpty()) return;
        try {
            adapter.changeCursor(new AudioCursor(buildSearchQuery(searchEdit.getText().toString()), true));
        } catch (Exception e) {
            // On IllegalArgumentException, and only while attached, the display-name setting is
            // turned off so queryAudio uses SHORT_PROJECTION, and the query is tried once more. A
            // second failure is logged and rethrown. Any other exception is logged and rethrown.
            if (e instanceof IllegalArgumentException) {
                if(getActivity() != null){
                                   SettingsHelper.setDisplayNameEnabled(activity, false);
                                   if (adapter == null)
                                       return;
                                   try {
                                       adapter.changeCursor(new AudioCursor(buildSearchQuery(searchEdit.getText().toString()), true));
                                   } catch (Exception ex) {
                                       AppLogger.logError(getActivity(), "SDCard:" + ex.getMessage());

                                       throw ex;
                                   }
                               }
            } else {
                AppLogger.logError(getActivity(), "SDCard2:" + e.getMessage());
                throw e;
            }
        }
        if (adapter.getCount() > 4) pleaseText.setVisibility(View.GONE);
        else pleaseText.setVisibility(View.GONE);
    }

    /**
     * Handles the two clickable views registered in onCreateView: the search clear button and the
     * reload link.
     */
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.btn_delete_search: {
                // Resets the search field, drops focus and hides the keyboard before requerying
                // with an empty filter.
                searchIcon.setVisibility(View.VISIBLE);
                searchEdit.setHint(getString(R.string.common_str_search));
                searchEdit.setText("");
                searchEdit.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        searchEdit.getWindowToken(), 0);
                refreshList();
                break;
            }
            case R.id.tv_scan: {
                // Before the first load there is no adapter, so the hint reports 0. Otherwise the
                // filter is cleared, the list requeried, and the new row count put into the hint.
                if (adapter == null)
                    searchEdit.setHint(String.format(activity.getString(R.string.sc_tv_found) + " " + activity.getString(R.string.sc_tv_music) + " " + 0));
                else {
                    searchEdit.setText("");
                    refreshList();
                    searchEdit.setHint(String.format(activity.getString(R.string.sc_tv_found) + " " + activity.getString(R.string.sc_tv_music) + " %1d ", adapter.getCount()));
                }
                break;
            }
        }
    }

    /**
     * Dismisses every dialog this fragment may have open, so none stays attached to a window that
     * is going away. rootView itself is kept for reuse by onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        if (editChoiceDialog != null) {
            editChoiceDialog.dismiss();
        }
        if (ringtoneDialog != null) {
            ringtoneDialog.dismiss();
            ringtoneDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Looks up the file's media store row by exact path. If no row matches, nothing changes and no
     * exception is thrown. For a match, the four flags are written so only the chosen type is
     * true. For ringtone, alarm and notification, the system default of that kind is then pointed
     * at the collection URI plus the row id. The flag update happens before the default is set, so
     * a SecurityException from the latter leaves the new flags in place.
     */
    private void setAudioAs(String path, int type) {
        ContentValues values = new ContentValues();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);

        String[] fileArry = new String[]{path};
        String where = MediaStore.MediaColumns.DATA + "=?";
        Cursor cursor = activity.getContentResolver().query(uri, null, where, fileArry, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            // The row id is read from column 0 of the full-row query.
            String id = cursor.getString(0);
            switch (type) {
                case MUSIC_AUDIO:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    break;
                case ALARM_AUDIO:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case NOTIFICATION_AUDIO:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case RINGTONE_AUDIO:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
            }
            activity.getContentResolver()
                    .update(uri, values, where, new String[]{path});

            // Appends the id to the collection URI. For example, id "42" in the external
            // collection gives the external audio media URI ending in "/42".
            Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
            switch (type) {
                case ALARM_AUDIO:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, newUri);
                    break;
                case NOTIFICATION_AUDIO:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
                    break;
                case RINGTONE_AUDIO:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
                    break;
            }
            if (adapter.getCursor().isFirst())
                adapter.getCursor().moveToNext();
        }
        cursor.close();
    }

    /**
     * Tries the internal URI and then the external URI, each under its bare name and then its
     * quoted name. This covers either way the projection's quoted entry may be named in the
     * result. It returns -1 when neither is present.
     */
    private int findDataColumn(Cursor c) {
        for (String dataTable : Arrays.asList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            int columnIndex = c.getColumnIndex(dataTable);
            if (columnIndex >= 0)
                return columnIndex;
            columnIndex = c.getColumnIndex("\"" + dataTable + "\"");
            if (columnIndex >= 0)
                return columnIndex;
        }
        return -1;
    }

    /**
     * Joins the URI column with _ID, for example the external media URI + "/" + "42", to address
     * one item. It returns null when no URI column exists, and chooseContact then sends a null
     * data URI.
     */
    private Uri getEditUri() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        int column = findDataColumn(cursor);
        if (column == -1) {
            return null;
        }
        return Uri.parse(cursor.getString(column) + "/" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
    }

    /**
     * The file is deleted before its provider row. A failed file delete shows an error whose OK
     * only closes it, and leaves the row. Without a URI column neither is touched.
     */
    private void deleteSelected() {
        // The path is read before the column check so the file can be found on disk. The cursor is
        // still on the selected row when _ID is read for the provider delete.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        int column = findDataColumn(cursor);
        if (column == -1) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }

        if (!new File(path).delete()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.del_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        try {
            // A failure to delete the provider row is only printed; the file is already gone at
            // this point.
            activity.getContentResolver().delete(Uri.parse(cursor.getString(column) + "/" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor.isFirst())
            cursor.moveToNext();

        // Redraws the current rows, then requeries so the deleted file drops out of the list.
        listView.invalidateViews();
        refreshList();
    }

    /**
     * menuDialog is replaced before the checks, so after an early return it holds a dialog that
     * was never shown. selectedPosition is set from the row that contains the anchor view.
     */
    private Dialog showItemMenu(View anchor) {
        if ((menuDialog != null) && (menuDialog.isShowing())) {
            menuDialog.dismiss();
        }
        menuDialog = new Dialog(activity, R.style.Theme_Dialog);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.setContentView(R.layout.dialog_menu_select_activity);
        Cursor cursor = adapter.getCursor();
        selectedPosition = listView.getPositionForView(anchor);
        // getPositionForView returns -1 when the view is not in the list. The menu is not shown
        // then, and also when the list is empty.
        if (cursor == null
                || cursor.getCount() < 1
                || (selectedPosition < 0)
                || (cursor.getCount() < selectedPosition)) {
            return null;
        }
        cursor.moveToPosition(getSelectedPosition());

        TextView title = menuDialog
                .findViewById(R.id.dialog_title);
        title.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));

        LinearLayout dialog_edit = menuDialog
                .findViewById(R.id.dialog_edit);

        LinearLayout dialog_share = menuDialog
                .findViewById(R.id.dialog_share);

        LinearLayout dialog_delete = menuDialog
                .findViewById(R.id.dialog_delete);
        LinearLayout dialog_set_ringtone = menuDialog
                .findViewById(R.id.dialog_set_ringtone);
        LinearLayout contact = menuDialog
                .findViewById(R.id.dialog_contact);
        LinearLayout dialog_set_notification = menuDialog
                .findViewById(R.id.dialog_set_notification);
        RelativeLayout ringtone_settings = menuDialog
                .findViewById(R.id.dialog_settings);

        TextView tv_name = menuDialog.findViewById(R.id.dialog_name);
        // DISPLAY_NAME is present in both projections queryAudio can use, so reading it with
        // OrThrow holds for either setting.
        tv_name.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
        LinearLayout dialog_listen = menuDialog
                .findViewById(R.id.dialog_listen);

        LinearLayout dialog_alarm = menuDialog
                .findViewById(R.id.dialog_alarm);
        TextView tv_info = menuDialog
                .findViewById(R.id.dialog_info);
        tv_info.setText(Html.fromHtml("<u>" + getResources().getString(R.string.detail) + "</u>"));
        TextView tv_type = menuDialog.findViewById(R.id.tv_type);
        tv_type.setText("(" + getString(R.string.type_music) + ", " + getString(R.string.type_ringtone) + ", " + getString(R.string.type_notification) + ", " + getString(R.string.type_alarm) + ")");
        // Each action listener reads selectedPosition when it is tapped. Every one of them depends
        // on the value stored above.
        dialog_edit.setOnClickListener(editClickListener);
        dialog_share.setOnClickListener(shareClickListener);
        dialog_delete.setOnClickListener(deleteClickListener);
        dialog_set_ringtone.setOnClickListener(setRingtoneClickListener);
        contact.setOnClickListener(contactClickListener);
        dialog_set_notification.setOnClickListener(setNotificationClickListener);
        ringtone_settings.setOnClickListener(ringtoneSettingsClickListener);
        tv_info.setOnClickListener(infoClickListener);
        dialog_listen.setOnClickListener(listenClickListener);
        dialog_alarm.setOnClickListener(setAlarmClickListener);
        menuDialog.show();
        return menuDialog;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Each label is its resource prefix followed by the value. The format is shown in upper case,
     * for example "MP3".
     */
    private Dialog showInfoDialog(final String title, final String format, final String sizeString, final String path) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_information_item);

        TextView name_file = dialog.findViewById(R.id.name_file);
        TextView type_file = dialog.findViewById(R.id.type_file);
        TextView size_file = dialog.findViewById(R.id.size_file);
        TextView path_file = dialog.findViewById(R.id.path_file);
        name_file.setText(getResources().getString(R.string.tv_title) + title);
        type_file.setText(getResources().getString(R.string.tv_format) + format.toUpperCase());
        size_file.setText(getResources().getString(R.string.tv_size) + sizeString);
        path_file.setText(getResources().getString(R.string.tv_path) + path);
        TextView close = dialog.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * OK deletes the selected file, then closes this dialog and the item menu. Cancel closes only
     * this dialog.
     */
    private Dialog showDeleteDialog(CharSequence message) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_item);
        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(message);
        TextView ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSelected();
                dialog.dismiss();
                menuDialog.dismiss();
            }
        });
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The type is preselected before the change listener is attached, and selectedAudioType is set
     * to the current type. Pressing OK without changing the choice therefore writes the current
     * type again.
     */
    private Dialog showSetAsDialog(String title, int selectedType) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_advanced_item);
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        titleView.setText(title);
        RadioGroup group = dialog.findViewById(R.id.rad_group_set_file);
        if (selectedType == ALARM_AUDIO)
            group.check(R.id.rad_button_alarm);
        else if (selectedType == NOTIFICATION_AUDIO)
            group.check(R.id.rad_button_notification);
        else if (selectedType == RINGTONE_AUDIO)
            group.check(R.id.rad_button_ringtone);
        else
            group.check(R.id.rad_button_music);
        selectedAudioType = selectedType;
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.rad_button_music)
                    selectedAudioType = MUSIC_AUDIO;
                else if (checkedId == R.id.rad_button_alarm)
                    selectedAudioType = ALARM_AUDIO;
                else if (checkedId == R.id.rad_button_notification)
                    selectedAudioType = NOTIFICATION_AUDIO;
                else if (checkedId == R.id.rad_button_ringtone)
                    selectedAudioType = RINGTONE_AUDIO;
            }
        });
        // On a SecurityException the dialog stays open after the settings permission is requested,
        // so the user can press OK again. Other failures close it and are logged.
        TextView ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Cursor cursor = adapter.getCursor();
                if (cursor == null || cursor.getCount() < 1) {
                    return;
                }
                cursor.moveToPosition(getSelectedPosition());
                try {
                    setAudioAs(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), selectedAudioType);
                    refreshList();
                    dialog.dismiss();
                } catch (SecurityException e) {
                    Toast.makeText(getActivity(), getString(R.string.txt_write_settings), Toast.LENGTH_LONG).show();
                    PermissionHelper.requestWriteSettings(getActivity());
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.un_success, Toast.LENGTH_SHORT).show();
                    AppLogger.logError(activity, "setAudioType: " + e.getMessage());
                }
            }
        });
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Toggle used for row taps and row play buttons, with the same stop-or-start logic and error
     * toasts as listenClickListener but for an explicit position. preparePlayer runs first, and
     * the pending progress loop is removed before any new one starts.
     */
    private void playItem(int position) {
        activity.preparePlayer();
        handler.removeCallbacks(progressUpdater);
        try {
            Cursor c = adapter.getCursor();
            c.moveToPosition(position);
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (adapter.getPlayingPath().equals(path)) {
                adapter.setPlayingPath("");
                activity.stopPlayer();
            } else {
                adapter.setPlayingPath(path);
                activity.playAudio(path);
                updateVisibleProgress();
            }
        } catch (Exception e) {
            String playingPath = adapter.getPlayingPath();
            adapter.setPlayingPath("");
            if (playingPath.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
            }
        }
        listView.invalidateViews();
    }

    /**
     * Full stop: ends the progress loop and the player, clears the marker and redraws.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        adapter.setPlayingPath("");
        listView.invalidateViews();
    }

    /**
     * Only clears the playing marker and redraws. It does not stop the player, so onPause calls
     * stopPlayer before it.
     */
    public void resetPlayback() {
        if (adapter != null)
            adapter.setPlayingPath("");
        listView.invalidateViews();
    }

    /**
     * Updates only while the player is playing. Progress is in milliseconds, which matches the
     * maximum that setupSeekBar sets from getDuration.
     */
    private void updateSeekBar(SeekBar seekbar) {
        if ((activity.mediaPlayer == null) || (!activity.mediaPlayer.isPlaying()))
            return;
        seekbar.setProgress(activity.mediaPlayer.getCurrentPosition());
        seekbar.invalidate();
    }

    private void updateElapsedText(TextView textview) {
        if ((activity.mediaPlayer == null) || (!activity.mediaPlayer.isPlaying()))
            return;
        // Formats the position as H:MM:SS above one hour and as MM:SS otherwise. For example,
        // 3725000 ms gives 3725 s, shown as "01:02:05", and 125000 ms is shown as "02:05".
        long elapsedSecs = activity.mediaPlayer.getCurrentPosition() / 1000;
        String elapsedText;
        if (elapsedSecs > 3600)
            elapsedText = String.format(Locale.US, "%02d:%02d:%02d", elapsedSecs / 3600, elapsedSecs / 60 % 60, elapsedSecs % 60);
        else
            elapsedText = String.format(Locale.US, "%02d:%02d", elapsedSecs / 60 % 60, elapsedSecs % 60, Locale.US);
        textview.setText(elapsedText);
        textview.invalidate();
    }

    public void updateDurationText(TextView textView) {
        if ((activity.mediaPlayer == null) || (!activity.mediaPlayer.isPlaying()))
            return;
        // Same formatting as the elapsed time, but for the whole track. For example, 245000 ms
        // gives 245 s, shown as "04:05".
        long totalSecs = activity.mediaPlayer.getDuration() / 1000;
        String durationText;
        if (totalSecs > 3600)
            durationText = String.format(Locale.US, "%02d:%02d:%02d", totalSecs / 3600, totalSecs / 60 % 60, totalSecs % 60);
        else
            durationText = String.format(Locale.US, "%02d:%02d", totalSecs / 60 % 60, totalSecs % 60, Locale.US);
        textView.setText(durationText);
        textView.invalidate();
    }

    /**
     * Updates each visible row's seek bar and timers, then reposts itself. The loop runs until
     * onPause, stopPlayback or a new play request removes progressUpdater.
     */
    private void updateVisibleProgress() {
        int firstItem = listView.getFirstVisiblePosition();
        // Child views are indexed from the first visible row. For example, first 10 and last 16
        // give 7 children, at indexes 0 to 6.
        int numShown = listView.getLastVisiblePosition() - firstItem + 1;
        for (int i = 0; i < numShown; i++) {
            View listItem = listView.getChildAt(i);
            if (listItem == null)
                continue;
            SeekBar seekbar = listItem.findViewById(R.id.seekbar_preview);
            if (seekbar != null)
                updateSeekBar(seekbar);
            TextView elapsedText = listItem.findViewById(R.id.timer_current_preview);
            if (elapsedText != null)
                updateElapsedText(elapsedText);

            TextView timerDuration = listItem.findViewById(R.id.time_size_preview);
            if (timerDuration != null) {
                updateDurationText(timerDuration);
            }
            ImageView playIndicator = listItem.findViewById(R.id.row_icon);
            // Only the row at selectedPosition has its indicator changed. While paused, its
            // visibility flips on every 300 ms pass; in any other state it is kept visible.
            int position = listView.getPositionForView(listItem);
            if ((playIndicator != null)
                    && (position == getSelectedPosition())) {
                // blink the indicator of the selected row while the player is in that state
                if (ControlActivity.playerState == ControlActivity.pausedState) {
                    if (playIndicator.isShown()) {
                        playIndicator.setVisibility(View.GONE);
                    } else playIndicator.setVisibility(View.VISIBLE);
                } else {
                    playIndicator.setVisibility(View.VISIBLE);
                }
                playIndicator.invalidate();
            }
        }

        // Reposts whether or not anything is playing. The update helpers return early when the
        // player is idle.
        handler.postDelayed(progressUpdater, 300L);
    }

    /**
     * Does nothing unless the player is playing. The maximum is the duration in milliseconds.
     * onProgressChanged ignores drags, so the player seeks only when a touch starts and again when
     * it is released.
     */
    public void setupSeekBar(SeekBar seekbar) {
        if (activity.mediaPlayer.isPlaying()) {
            seekbar.setMax(activity.mediaPlayer.getDuration());
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    activity.seekPlayerTo(seekBar.getProgress());
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    activity.seekPlayerTo(seekBar.getProgress());
                }
            });
            updateSeekBar(seekbar);
        }
    }

    /**
     * Same as editRingtone, but it opens the simple editor. The feedback flag is again set even if
     * the launch fails.
     */
    private void openEditSimple() {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());

            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
        needsFeedback = true;
    }

    /**
     * Offers the quick editor through openEditSimple or the full editor through the host. Both
     * choices close the dialog after starting. An earlier copy that is still showing is dismissed
     * first.
     */
    private void showEditChoiceDialog() {
        if ((editChoiceDialog != null) && (editChoiceDialog.isShowing())) {
            editChoiceDialog.dismiss();
        }
        editChoiceDialog = new Dialog(activity, R.style.Theme_Dialog);
        editChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editChoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editChoiceDialog.setContentView(R.layout.dialog_choose_edit);

        TextView rapid = editChoiceDialog
                .findViewById(R.id.tv_rapid);
        rapid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditSimple();
                editChoiceDialog.dismiss();
            }
        });
        TextView interf = editChoiceDialog
                .findViewById(R.id.tv_interface);
        interf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openFullEditor();
                editChoiceDialog.dismiss();
            }
        });
        editChoiceDialog.show();

    }

    /**
     * Below API 16 the choice dialog is skipped and the full editor opens directly.
     */
    private void showEditMenu() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.openFullEditor();
        } else showEditChoiceDialog();

    }

    /**
     * A plain row tap toggles playback for that row by position, without changing
     * selectedPosition.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        ItemClickListener() {
        }

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            playItem(position);
        }
    }

    /**
     * Builds the first, unfiltered cursor off the main thread and creates the adapter on it. The
     * task is started by startLoading.
     */
    class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {
        private LoadCursorTask() {
        }

        protected Cursor doInBackground(Void... params) {
            return loadCursor(params);
        }

        protected void onPostExecute(Cursor result) {
            applyCursor(result);
        }

        protected Cursor loadCursor(Void... args) {
            try {
                // Loads with an empty search so every matching file is listed. Any failure is
                // printed and yields null.
                return new AudioCursor(buildSearchQuery(""), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void applyCursor(Cursor c) {
            super.onPostExecute(c);
            // A null result leaves adapter unset, so refreshList and the reload link keep treating
            // the list as not yet loaded.
            if (c == null)
                return;
            try {
                // The adapter receives this fragment, and the list gets its item tap handler only
                // at this point.
                adapter = new SdCardCursorAdapter(
                        activity, c, 0,
                        SdCardFragment.this);
                listView.setAdapter(adapter);
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new ItemClickListener());
                if (adapter.getCount() > 4) pleaseText.setVisibility(View.GONE);
                else pleaseText.setVisibility(View.GONE);
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    /**
     * Stops playback completely and clears the playing marker.
     */
    class ReloadListener implements View.OnClickListener {
        ReloadListener() {
        }

        public void onClick(View v) {
            stopPlayback();
        }
    }

    /**
     * Holds the row view it was created for. On a tap it records that row's position as
     * selectedPosition and toggles playback for it.
     */
    class PlayListener implements View.OnClickListener {
        View anchorView;

        PlayListener(View anchorView) {
            this.anchorView = anchorView;
        }

        public void onClick(View v) {
            Cursor cursor = adapter.getCursor();
            // The position is stored before the cursor checks, so it changes even when the list is
            // empty.
            SdCardFragment.this.selectedPosition = listView.getPositionForView(anchorView);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) {
                return;
            }
            playItem(selectedPosition);
        }
    }

    /**
     * Selects the row that contains the tapped view and opens the edit menu. It uses the same
     * validity checks as showItemMenu.
     */
    class EditMenuListener implements View.OnClickListener {
        EditMenuListener() {
        }

        public void onClick(View v) {
            Cursor cursor = adapter.getCursor();
            selectedPosition = listView.getPositionForView(v);
            if (cursor == null
                    || cursor.getCount() < 1
                    || (selectedPosition < 0)
                    || (cursor.getCount() < selectedPosition)) {
                return;
            }
            cursor.moveToPosition(getSelectedPosition());
            showEditMenu();
        }
    }

    /**
     * Opens the item menu for the row that contains the tapped view.
     */
    class MenuOpenListener implements View.OnClickListener {
        MenuOpenListener() {
        }

        public void onClick(View v) {
            showItemMenu(v);
        }
    }
}
