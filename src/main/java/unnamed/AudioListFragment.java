/*
 * Lists audio files from the external media store together with hidden items kept by
 * HiddenAudioStore, filters them by the search box, and lets the user play, share, delete, edit,
 * or mark a file as ringtone, notification, alarm or music. onCreateView builds the view once and
 * starts LoadAudioTask, which builds the merged cursor off the main thread and installs an
 * AudioListAdapter. Later search edits and every resume after the first call refreshList, which
 * swaps in a newly built cursor. Row actions share selectedPosition: a row's menu, edit or play
 * control stores its list position there, and each handler moves the adapter cursor to it before
 * reading DATA, TITLE or the type flags. Playback lives in the host ControlActivity, and
 * updatePlaybackViews reposts itself every 300 ms through handler to refresh visible rows until
 * its callbacks are removed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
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
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.rensavex.ringtonemp3.maker.activitys.ScanActivity;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Acts as text watcher for the search box and as click listener for the clear and scan buttons,
 * both handled by the overrides below. Only the one-argument constructor sets activity; with the
 * empty one, onCreateView finishes the host instead of building a view.
 */
public class AudioListFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    /**
     * Column set for internal-storage audio. The last entry is the internal content URI in double
     * quotes, so each row carries that URI as a constant value in a column that findAudioColumn
     * can find by the URI text, with or without quotes.
     */
    public final static String[] internalProjection = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};

    /**
     * Eleven columns in the order that buildSearchCursor fills its MatrixCursor rows: ids, path,
     * names, the four type flags, the external content URI as a quoted constant column, and
     * DISPLAY_NAME last. queryAudio uses this set while SettingsHelper reports the display name
     * enabled.
     */
    public final static String[] externalProjection = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.DISPLAY_NAME};
    /**
     * Same as externalProjection without ARTIST and ALBUM. It is used once SettingsHelper reports
     * that the display name is disabled. The WHERE clause in buildFilteredCursor still names
     * ARTIST and ALBUM as selection columns.
     */
    public final static String[] reducedProjection = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.DISPLAY_NAME};
    private ListView listView;
    private TextView scanButton;
    /**
     * Dialogs are kept so a newer one can replace an older one of the same kind and so
     * onDestroyView can dismiss them.
     */
    private Dialog advancedDialog = null, detailDialog = null, editChoiceDialog;
    private AlertDialog alertDialog;
    private TextView noAudioText;
    /**
     * Host activity: supplies the content resolver, the media player and its controls, and the
     * full editor.
     */
    private ControlActivity activity;
    /**
     * List position of the row last acted on. showItemMenu, PlayClickListener and
     * EditMenuClickListener write it, and the menu handlers read it through getSelectedPosition
     * before moving the adapter cursor.
     */
    private int selectedPosition;
    /**
     * Null until LoadAudioTask delivers a non-null cursor; refreshList does nothing while it is
     * null.
     */
    private AudioListAdapter adapter = null;
    /**
     * Row menu from showItemMenu; the button handlers dismiss it, so they run only after it has
     * been created.
     */
    Dialog menuDialog;
    /**
     * Type picked in the advanced dialog, coded as setAudioAs expects; showAdvancedDialog seeds it
     * with the row's current type.
     */
    private int selectedAudioType = 0;
    /**
     * Root view cached across onCreateView calls, so the list, adapter and search text survive
     * view recreation.
     */
    private View mView;
    private ImageView mbtnClear;
    private ImageView mbtnSearch;
    private EditText mEditSearch;
    /**
     * Search hint, shown only while the list has four rows or fewer.
     */
    private TextView hintEditSearch;
    /**
     * The first onResume clears this; every later onResume re-queries the list.
     */
    private boolean isFirstLoad = true;
    /**
     * Shares the selected file through a chooser, with read and write URI grants on the URI from
     * FileUtils.getFileUri. The MIME type is audio/mpeg whatever the extension. Any exception,
     * including one from a missing cursor, is only logged.
     */
    View.OnClickListener onSharing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            try {
                Cursor cursor = adapter.getAudioCursor();
                cursor.moveToPosition(getSelectedPosition());
                // Get the name, path, and URI for the selected audio file
                File f = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri shareUri = FileUtils.getFileUri(activity, f);
                share.putExtra(Intent.EXTRA_STREAM, shareUri);
                share.setType("audio/mpeg");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
            } catch (Exception e) {
                AppLogger.logError(getActivity(), "ShareList: " + e.getMessage());
            }
        }
    };
    /**
     * Closes the menu before showing the confirmation; the delete runs only from that dialog's OK
     * button.
     */
    View.OnClickListener ondelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            promptDelete();
        }
    };
    /**
     * Sets type 3, ringtone, and makes the file the default ringtone. A SecurityException, such as
     * one from writing system settings without that permission, leaves the menu open and sends the
     * user to grant it. Any other failure closes the menu with an error toast and is logged.
     */
    View.OnClickListener setRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cursor cursor = adapter.getAudioCursor();
            // A missing or empty cursor means there is no row to act on, so the menu stays open.
            if (cursor == null || cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs((adapter.getAudioCursor().getString(adapter.getAudioCursor()
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))), 3);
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
     * Same flow as setRingtone with type 2, which makes the file the default notification sound.
     */
    View.OnClickListener setNotification = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cursor cursor = adapter.getAudioCursor();
            if (cursor == null || cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs((adapter.getAudioCursor().getString(adapter.getAudioCursor()
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))), 2);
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
     * Flags the file as ringtone in the media store without changing any system default, then
     * opens ChooseContactActivity for the row. When PermissionHelper.checkPermissions fails it
     * returns at once and the menu stays open.
     */
    View.OnClickListener setContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!PermissionHelper.checkPermissions(getActivity())) {
                return;
            }
            menuDialog.dismiss();
            Cursor cursor = adapter.getAudioCursor();
            if (cursor == null || cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            String filePath = adapter.getAudioCursor()
                    .getString(adapter.getAudioCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            ContentValues values = new ContentValues();

            Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(filePath);

            String[] selection1 = new String[]{filePath};
            Cursor storeCursor = activity.getContentResolver().query(ringUri, null,
                    MediaStore.Audio.Media.DATA + "=?", selection1, null);
            // The update runs only when the path has a store row. Without one no flags change, but
            // the contact picker still opens.
            if (storeCursor.moveToFirst() && storeCursor.getCount() > 0) {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                String[] selection2 = new String[]{filePath};
                activity.getContentResolver().update(ringUri, values, MediaStore.Audio.Media.DATA + "=?", selection2);
                if (adapter.getAudioCursor().isFirst()) adapter.getAudioCursor().moveToNext();
            }
            storeCursor.close();

            // chooseContact builds its URI from selectedPosition, not from its argument.
            chooseContact(null);
        }
    };
    /**
     * Opens the type-choice dialog for the selected row.
     */
    View.OnClickListener ringtoneOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            showItemDialog(advancedOptions);
        }
    };
    /**
     * Opens the file details dialog for the selected row.
     */
    View.OnClickListener detailOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            showItemDialog(showDetail);
        }
    };
    /**
     * Toggles playback of the selected file. The path already playing is stopped; any other path
     * starts and restarts the 300 ms row updates. Pending updates are removed first so only one
     * update loop runs.
     */
    View.OnClickListener listentest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            activity.preparePlayer();
            handler.removeCallbacks(progressUpdater);
            try {
                Cursor cursor = adapter.getAudioCursor();
                cursor.moveToPosition(getSelectedPosition());
                String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // The adapter's playing marker is the toggle state; an empty string means nothing
                // is playing.
                if (adapter.getPlayingFile().equals(filename)) {
                    adapter.setPlayingFile("");
                    activity.stopPlayer();
                } else {
                    adapter.setPlayingFile(filename);
                    activity.playAudio(filename);
                    updatePlaybackViews();
                }
            } catch (Exception e) {
                // The marker usually holds the path set just before playAudio threw, so its
                // extension picks the message; .m4a files get their own error text.
                if (adapter.getPlayingFile().toLowerCase().endsWith(".m4a")) {
                    Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
                adapter.setPlayingFile("");
            }
            listView.invalidateViews();
        }
    };
    /**
     * Same flow as setRingtone with type 1, which makes the file the default alarm.
     */
    View.OnClickListener setAlarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cursor cursor = adapter.getAudioCursor();
            if (cursor == null || cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioAs((adapter.getAudioCursor().getString(adapter.getAudioCursor()
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))), 1);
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
     * Set whenever an editor is opened; the next onResume runs promptFeedback, which clears it.
     */
    private boolean needsFeedback = false;
    /**
     * Bound to the looper of the thread that creates the fragment; it drives the periodic playback
     * refresh.
     */
    private Handler handler = new Handler();
    /**
     * One tick of the playback refresh. updatePlaybackViews schedules the next tick itself, so
     * removing this callback is the only way to stop the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlaybackViews();
        }
    };

    /**
     * The only constructor that sets activity. A fragment that the framework recreates through the
     * empty constructor has activity null, and onCreateView then closes the host.
     */
    public AudioListFragment(ControlActivity activity) {
        this.activity = activity;
    }

    public AudioListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing here works without the host reference, so the host is finished with no exit
        // animation and no view is returned.
        if (activity == null) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return null;
        }
        // A view built earlier is detached from its old parent and reused, so no second load
        // starts and the list keeps its state.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            return mView;
        }
        // Marks the first load, so the next onResume() call skips refreshList because loadAudio has
        // already started a query.
        isFirstLoad = true;
        AppLogger.logEvent(getActivity(), "onCreateViewList");
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.activity_list, container, false);
        listView = mView.findViewById(R.id.list_view);
        mbtnClear = mView.findViewById(R.id.btn_delete_search);
        mbtnClear.setOnClickListener(this);
        mbtnSearch = mView.findViewById(R.id.btn_search);
        mEditSearch = mView.findViewById(R.id.search_filter_main_ui);
        if (mEditSearch != null) {
            mEditSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEditSearch.addTextChangedListener(this);
        }
        scanButton = mView.findViewById(R.id.tv_scan);
        scanButton.setOnClickListener(this);
        String text = "<u>" + getResources().getString(R.string.scan_audio) + "</u>";
        scanButton.setText(Html.fromHtml(text));
        TextView textView = mView.findViewById(R.id.tv_scan_hide);
        textView.setText("(" + getResources().getString(R.string.scan_hide) + ")");
        hintEditSearch = mView.findViewById(R.id.tv_please);

        // Starts the background query; results arrive later through LoadAudioTask.onPostExecute on
        // the main thread.
        loadAudio();
        noAudioText = mView.findViewById(R.id.text_no_audio);
        return mView;
    }

    /**
     * Redraws rows so the playing state matches the adapter. After the first resume it re-queries,
     * so changes made to the media store while the fragment was away show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logEvent(getActivity(), "onResumeList");
        promptFeedback();
        listView.invalidateViews();
        if (isFirstLoad == false) {
            refreshList();
        } else {
            isFirstLoad = false;
        }
    }

    /**
     * Only a mounted, writable external storage starts the load. Read-only, shared and every other
     * state show an error dialog whose OK button finishes the host.
     */
    private void loadAudio() {
        activity.preparePlayer();
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // card is mounted read-only...
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            // media is being shared
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            new LoadAudioTask().execute();
        } else {
            showErrorDialog(getResources().getText(R.string.sdcard_error));
        }
    }

    /**
     * Runs buildFilteredCursor with an empty filter in the background and hands the wrapped result
     * to applyCursor on the main thread.
     */
    class LoadAudioTask extends AsyncTask<Void, Void, Cursor> {

        private LoadAudioTask() {
        }

        @Override
        protected Cursor doInBackground(final Void... params) {
            return loadCursor(params);
        }

        /**
         * A rejected full column set is retried once with the reduced one, as refreshList does. Any
         * other failure yields null, which leaves the list without an adapter, and refreshList then
         * does nothing.
         */
        protected Cursor loadCursor(final Void... params) {
            try {
                // An empty filter keeps only the extension, scratch-file and root-path conditions,
                // so every hidden item with an existing file is listed too.
                return new AudioCursor(buildFilteredCursor(""), true);
            } catch (Exception e) {
                // The retry runs only while the flag is set and clears it first, so it recurses at
                // most once.
                if (e instanceof IllegalArgumentException && SettingsHelper.isDisplayNameEnabled(activity)) {
                    SettingsHelper.setDisplayNameEnabled(activity, false);
                    return loadCursor(params);
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            applyCursor(cursor);
        }

        /**
         * Builds a new adapter over the result and attaches it, with row taps going to playItem.
         * The search hint shows only for four rows or fewer. SecurityException and
         * IllegalArgumentException raised during this setup are swallowed.
         */
        protected void applyCursor(Cursor result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                adapter = new AudioListAdapter(activity, result, 0, AudioListFragment.this);
                listView.setAdapter(adapter);
                if (adapter.getCount() > 4) hintEditSearch.setVisibility(View.GONE);
                else hintEditSearch.setVisibility(View.VISIBLE);
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new ItemSelectListener());
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    /**
     * Sends feedback after an editor has been opened, unless SettingsHelper records that it was
     * already sent. The flag is cleared either way, so each editor launch prompts at most once.
     */
    private void promptFeedback() {
        if (needsFeedback && SettingsHelper.isFeedbackSent(getActivity()) == false) {
            String subject = getResources().getString(R.string.app_name_ver28) + " ringtonemaker1" + getString(R.string.name_version_code);
            FeedbackHelper.sendFeedback(activity, 1, "feedback@mail.example", subject);
        }
        needsFeedback = false;
    }

    /**
     * Handles advancedOptions and showDetail; any other id does nothing. Each case dismisses an
     * older dialog of its kind before building a new one.
     */
    private void showItemDialog(int id) {
        String title;
        switch (id) {
            case advancedOptions:
                if (advancedDialog != null)
                    advancedDialog.dismiss();
                Cursor typeCursor = adapter.getAudioCursor();
                if (typeCursor == null || typeCursor.getCount() < 1) return;
                typeCursor.moveToPosition(getSelectedPosition());
                title = typeCursor.getString(typeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                // Flags are tested in the order ringtone, alarm, notification. For example, a row
                // flagged as both ringtone and alarm shows as ringtone (3), and a row with none of
                // the three maps to 0, music.
                int setAudioType = 0;
                if (typeCursor.getInt(typeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                    setAudioType = 3;
                } else if (typeCursor.getInt(typeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                    setAudioType = 1;
                } else if (typeCursor.getInt(typeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                    setAudioType = 2;
                } else {
                    typeCursor.getInt(typeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
                }
                advancedDialog = showAdvancedDialog(title, setAudioType);
                break;
            case showDetail:
                if (detailDialog != null)
                    detailDialog.dismiss();
                Cursor detailCursor = adapter.getAudioCursor();
                detailCursor.moveToPosition(getSelectedPosition());
                title = detailCursor.getString(detailCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String strPath = detailCursor.getString(detailCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // The extension is everything after the last dot. For a path with no dot,
                // lastIndexOf gives -1, so the substring starts at 0 and the whole path is shown.
                String strExtensionFile = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());
                File file = new File(strPath);
                String strSize = "0.00MB";
                if (file.exists()) {
                    // Size in mebibytes with two decimals. For example, 3,145,728 bytes gives 3072
                    // KB and prints as 3.00 M. A missing file keeps the 0.00MB text.
                    double bytes = file.length();
                    double kilobytes = (bytes / 1024);
                    double megabytes = (kilobytes / 1024);
                    strSize = String.format(Locale.getDefault(), "%.2f M", megabytes);
                }
                detailDialog = showFileInfoDialog(title, strExtensionFile, strSize, strPath);
                break;
        }
    }

    /**
     * Opens ChooseContactActivity with an edit intent on the row's content URI, under request code
     * 2. A failure to start is ignored, and the method returns true in every case.
     */
    private boolean chooseContact(MenuItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, buildAudioUri());
            intent.setClassName(activity.getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Picks the confirmation text from the type flags with the same precedence as showItemDialog:
     * ringtone, alarm, notification, music, and otherwise a general audio message.
     */
    private void promptDelete() {
        Cursor cursor = adapter.getAudioCursor();
        cursor.moveToPosition(getSelectedPosition());
        createDeleteConfirmDialog(cursor.getInt(cursor.getColumnIndexOrThrow(Media.IS_RINGTONE)) != 0 ? getResources().getText(R.string.del_ring) :
                cursor.getInt(cursor.getColumnIndexOrThrow(Media.IS_ALARM)) != 0 ? getResources().getText(R.string.del_alarm) :
                        cursor.getInt(cursor.getColumnIndexOrThrow(Media.IS_NOTIFICATION)) != 0 ? getResources().getText(R.string.del_noti) :
                                cursor.getInt(cursor.getColumnIndexOrThrow(Media.IS_MUSIC)) != 0 ? getResources().getText(R.string.del_music) :
                                        getResources().getText(R.string.del_audio));
    }

    /**
     * Non-cancelable error dialog whose only button finishes the host activity, so every caller
     * ends the screen once the user acknowledges.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getText(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface fragment, int which) {
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Starts RingtoneEditActivity on the selected path with request code 1 through the host
     * activity, so the result goes to the host rather than to this fragment. needsFeedback is set
     * even when starting fails.
     */
    public void openRingtoneEditor() {
        Cursor c = adapter.getAudioCursor();
        c.moveToPosition(getSelectedPosition());
        try {
            String path = c.getString(c.getColumnIndexOrThrow(Media.DATA));
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {

        }
        needsFeedback = true;
    }

    /**
     * Queries external audio with the full or the reduced column set, in the media store's default
     * sort order. When this throws IllegalArgumentException, the callers turn the display-name
     * flag off and build again with the reduced set.
     */
    private Cursor queryAudio(String selection, String[] selectionArgs) {
        final ContentResolver resolver = activity.getContentResolver();
        if (SettingsHelper.isDisplayNameEnabled(getActivity())) {
            return resolver.query(Media.EXTERNAL_CONTENT_URI,
                    externalProjection, selection, selectionArgs,
                    Media.DEFAULT_SORT_ORDER);
        } else {
            return resolver.query(Media.EXTERNAL_CONTENT_URI,
                    reducedProjection, selection, selectionArgs,
                    Media.DEFAULT_SORT_ORDER);
        }
    }

    /**
     * Builds a parameterised WHERE clause, queries the media store, and returns its rows followed
     * by the hidden-item rows from buildSearchCursor. SecurityException is rethrown as is; other
     * exceptions are logged and then rethrown, so loadCursor and refreshList can react.
     */
    Cursor buildFilteredCursor(String filterstring) {
        Cursor c = null;
        Cursor mirrorCursor = buildSearchCursor(filterstring);
        try {
            // Match the supported extensions and skip speech synthesizer scratch files
            final List<String> argList = new ArrayList<String>();
            String where = "(";
            String[] extensions = AudioFormats.getSupportedExtensions();
            // For example, with extensions mp3 and wav the arguments begin %.mp3, %.wav, then
            // %espeak-data/scratch%, plus %root% when a root path is set. The clause gets one LIKE
            // term per extension, joined by OR.
            for (String ext : extensions) {
                argList.add("%." + ext);
                // Until the first term is added, where holds only the opening parenthesis, so the
                // length check leaves out the OR before the first term.
                if (where.length() > 1) where += " OR ";
                where += "(_DATA LIKE ?)";
            }
            argList.add("%espeak-data/scratch%");
            where = "(" + where + ")) AND (_DATA NOT LIKE ?)";
            // Paths that contain FileUtils.getRootPath() are excluded whenever that path is
            // nonempty.
            if (FileUtils.getRootPath().isEmpty() == false) {
                where = "(" + where + " AND (_DATA NOT LIKE ?))";
                argList.add("%" + FileUtils.getRootPath() + "%");
            }
            // Each of the four name columns is matched twice: once with the raw filter and once
            // with accents stripped. For example, typing café also finds titles stored as cafe,
            // because NFD splits é into e plus a combining mark that the ASCII filter then drops.
            if (filterstring != null && filterstring.length() > 0) {
                String escaped = "";
                String escapedSimple = "";
                escapedSimple = Normalizer.normalize(filterstring, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                escaped = "%" + filterstring + "%";
                escapedSimple = "%" + escapedSimple + "%";
                where = "(" + where + " AND ((_DISPLAY_NAME LIKE ?) OR (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)"
                        + " OR (_DISPLAY_NAME LIKE ?) OR (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
                // The eight arguments follow the placeholder order: four raw patterns, then four
                // stripped ones.
                argList.add(escaped);
                argList.add(escaped);
                argList.add(escaped);
                argList.add(escaped);
                argList.add(escapedSimple);
                argList.add(escapedSimple);
                argList.add(escapedSimple);
                argList.add(escapedSimple);
            }
            // The argument array keeps argList order, which must match the order of the question
            // marks in where.
            c = queryAudio(where, argList.toArray(new String[argList.size()]));
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception e) {
            AppLogger.logError(getActivity(), "CreateCursor" + e.getMessage());
            throw e;
        }

        return mergeCursors(c, mirrorCursor);
    }

    private Cursor mergeCursors(Cursor c, Cursor mirrorCursor) {
        return new MergeCursor(new Cursor[]{c, mirrorCursor});
    }

    /**
     * Shows the clear button while the box has text, and the search icon while it is empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && !s.toString().isEmpty()) {
            mbtnClear.setVisibility(View.VISIBLE);
            mbtnSearch.setVisibility(View.GONE);
        } else {
            mbtnClear.setVisibility(View.GONE);
            mbtnSearch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every edit, including the clearing done by the clear button, saves the text to SearchHistory
     * and re-queries with it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        SearchHistory.saveQuery(getActivity(), mEditSearch.getText().toString());
        refreshList();
    }

    /**
     * Replaces the adapter's cursor with a new query for the current search text. On
     * SecurityException the old cursor stays. On IllegalArgumentException it turns the display
     * name off and retries once, rethrowing if the retry fails; with no host attached, that
     * exception is dropped without a retry. Other exceptions are logged and rethrown. The hint is
     * then updated from the row count.
     */
    public void refreshList() {
        if (adapter != null) {
            try {
                adapter.changeAudioCursor(new AudioCursor(buildFilteredCursor(mEditSearch.getText().toString()), true));
            } catch (SecurityException e) {
            } catch (Exception e) {
                if (e instanceof IllegalArgumentException) {
                    if (getActivity() != null) {
                        // Retry with the reduced column set
                        SettingsHelper.setDisplayNameEnabled(getActivity(), false);
                        try {
                            adapter.changeAudioCursor(new AudioCursor(buildFilteredCursor(mEditSearch.getText().toString()), true));
                        } catch (Exception ex) {
                            AppLogger.logError(getActivity(), "RefreshList:" + ex.getMessage());
                            throw ex;
                        }
                    }
                } else {
                    AppLogger.logError(getActivity(), "RefreshList:" + e.getMessage());
                    throw e;
                }
            }
            if (adapter.getCount() > 4) hintEditSearch.setVisibility(View.GONE);
            else hintEditSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the text triggers afterTextChanged, which refreshes the list; the scan link opens
     * ScanActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete_search:
                mEditSearch.setText("");
                break;
            case R.id.tv_scan:
                Intent intent = new Intent(activity, ScanActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Dismisses the advanced, detail and alert dialogs and clears their references, and dismisses
     * the item menu and edit choice, before calling up.
     */
    @Override
    public void onDestroyView() {
        if (advancedDialog != null) {
            advancedDialog.dismiss();
            advancedDialog = null;
        }
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        if (editChoiceDialog != null) {
            editChoiceDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Stops playback and its update loop and clears the playing marker, so no row shows as playing
     * when the fragment comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logEvent(getActivity(), "onPauseList");
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        resetSelection();
    }

    // setAudioType: 0 = music, 1 = alarm, 2 = notification, 3 = ringtone
    private void setAudioAs(String filepath, int setAudioType) {
        ContentValues values = new ContentValues();

        Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(filepath);

        String[] selection1 = new String[]{filepath};
        Cursor cursor = null;
        String newId = null;

        cursor = activity.getContentResolver().query(ringUri, null,
                MediaStore.Audio.Media.DATA + "=?", selection1, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            // The first column of the row is taken as its id and appended to ringUri below; for
            // example, id 42 gives ringUri with /42 added.
            newId = cursor.getString(0);

            switch (setAudioType) {
                case 3:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 1:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 2:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 0:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    break;
            }

            String[] selection2 = new String[]{filepath};
            activity.getContentResolver().update(ringUri, values, MediaStore.Audio.Media.DATA + "=?", selection2);
            // A non-numeric id throws NumberFormatException here; the callers catch it as a
            // general failure and show the error toast.
            Uri newUri = ContentUris.withAppendedId(ringUri, Long.valueOf(newId));
            switch (setAudioType) {
                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
                    break;
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, newUri);
                    break;
            }
            if (adapter.getAudioCursor().isFirst()) adapter.getAudioCursor().moveToNext();
        }
        cursor.close();
    }

    /**
     * Finds the column named by a content URI, trying the internal URI and then the external one,
     * each first bare and then in double quotes. Returns -1 when neither is present. Because the
     * projections add such a column, a match gives each row's base URI.
     */
    private int findAudioColumn(Cursor c) {
        List<String> columns = Arrays.asList(new String[]{
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
        });
        for (String column : columns) {
            int idx = c.getColumnIndex(column);
            if (idx >= 0) return idx;
            idx = c.getColumnIndex("\"" + column + "\"");
            if (idx >= 0) return idx;
        }
        return -1;
    }

    private Uri buildAudioUri() {
        Cursor c = adapter.getAudioCursor();
        c.moveToPosition(getSelectedPosition());
        int ppath = findAudioColumn(c);
        if (ppath == -1) return null;
        int pid = c.getColumnIndexOrThrow(Media._ID);
        String path = c.getString(ppath);
        String id = c.getString(pid);
        return Uri.parse(path + "/" + id);
    }

    /**
     * Deletes the file from disk first and only then its media store row, so a file that cannot be
     * deleted leaves the store untouched. A missing URI column aborts through showErrorDialog,
     * which also finishes the host. A failing store delete is only printed. Afterwards playback
     * stops, the marker is cleared and the list is re-queried.
     */
    private void deleteAudio() {
        boolean success = true;
        Cursor c = adapter.getAudioCursor();
        c.moveToPosition(getSelectedPosition());

        String strDel = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        int ppath = findAudioColumn(c);
        if (ppath == -1) {
            showErrorDialog(getResources().getText(R.string.del_failed));
            return;
        }
        if (success) {
            File file = new File(strDel);
            if (file.delete()) {
                success = true;
            } else {
                success = false;
                // The file stays, so its row stays too; OK only closes the message.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.del_failed)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }
        int pid = c.getColumnIndexOrThrow(Media._ID);
        String path = c.getString(ppath);
        String id = c.getString(pid);
        Uri ringUri = Uri.parse(path + "/" + id);
        try {
            activity.getContentResolver().delete(ringUri,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{strDel});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c.isFirst()) c.moveToNext();
        activity.stopPlayer();
        adapter.setPlayingFile("");
        listView.invalidateViews();
        refreshList();
    }

    /**
     * Ids handled by showItemDialog's switch; they must be distinct compile-time constants.
     */
    public final static int advancedOptions = 21;

    /**
     * Clears the playing marker when an adapter exists, then redraws the rows.
     */
    public void resetSelection() {
        if (adapter != null) {
            adapter.setPlayingFile("");
        }
        listView.invalidateViews();
    }

    public final static int showDetail = 22;
    /**
     * Closes the row menu, then offers the edit choice or the full editor, as showEditOptions
     * decides.
     */
    View.OnClickListener editClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuDialog.dismiss();
            showEditOptions();
        }
    };

    /**
     * Builds the menu for the row that contains anchorView and records its position as
     * selectedPosition. The new dialog is assigned before the position checks, so for an invalid
     * row the method returns null while menuDialog is set but never shown, and later handlers can
     * still dismiss it.
     */
    private Dialog showItemMenu(View anchorView) {
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        menuDialog = new Dialog(activity, R.style.Theme_Dialog);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.setContentView(R.layout.dialog_menu_select_activity);
        Cursor cursor = adapter.getAudioCursor();
        selectedPosition = listView.getPositionForView(anchorView);
        // getPositionForView gives -1 for a view that is not in the list; the check rejects that
        // value, as well as a missing or empty cursor.
        if (cursor == null || cursor.getCount() < 1 || selectedPosition < 0
                || cursor.getCount() < selectedPosition)
            return null;
        cursor.moveToPosition(getSelectedPosition());
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        TextView ttl = menuDialog.findViewById(R.id.dialog_title);
        ttl.setText(title);
        LinearLayout edit = menuDialog.findViewById(R.id.dialog_edit);
        LinearLayout share = menuDialog.findViewById(R.id.dialog_share);
        LinearLayout delete = menuDialog.findViewById(R.id.dialog_delete);
        LinearLayout ringtone = menuDialog.findViewById(R.id.dialog_set_ringtone);
        LinearLayout contact = menuDialog.findViewById(R.id.dialog_contact);
        LinearLayout notification = menuDialog.findViewById(R.id.dialog_set_notification);
        RelativeLayout setting = menuDialog.findViewById(R.id.dialog_settings);
        TextView name = menuDialog.findViewById(R.id.dialog_name);
        // Hidden rows carry an empty DISPLAY_NAME, so for them, and for store rows without one,
        // the title is shown instead.
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
        if (displayName == null || displayName.isEmpty()) {
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        }
        name.setText(displayName);
        LinearLayout listenTest = menuDialog.findViewById(R.id.dialog_listen);
        LinearLayout setalarm = menuDialog.findViewById(R.id.dialog_alarm);
        TextView dialog_info = menuDialog.findViewById(R.id.dialog_info);
        String text = "<u>" + getResources().getString(R.string.detail) + "</u>";
        dialog_info.setText(Html.fromHtml(text));
        TextView tvtype = menuDialog.findViewById(R.id.tv_type);
        tvtype.setText("(" + getString(R.string.type_music) + ", " + getString(R.string.type_ringtone)
                + ", " + getString(R.string.type_notification) + ", " + getString(R.string.type_alarm) + ")");
        edit.setOnClickListener(editClick);
        share.setOnClickListener(onSharing);
        delete.setOnClickListener(ondelete);
        ringtone.setOnClickListener(setRingtone);
        contact.setOnClickListener(setContact);
        notification.setOnClickListener(setNotification);
        setting.setOnClickListener(ringtoneOptions);
        dialog_info.setOnClickListener(detailOptions);
        listenTest.setOnClickListener(listentest);
        setalarm.setOnClickListener(setAlarmListener);
        String selectedPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // Hidden items can't be used as ringtone, notification, alarm or contact tone
        List<AudioItem> hiddenItems = new ArrayList<>((HiddenAudioStore.getInstance(activity).getItems()));
        for (AudioItem item : hiddenItems) {
            String filesPath = null;
            if (item == null) continue;
            // Only hidden items whose file still exists are compared, matching buildSearchCursor,
            // which lists only existing files; paths must be exactly equal strings.
            if (item.getPath() == null || new File(item.getPath()).exists() == false) continue;
            filesPath = item.getPath();
            if (selectedPath.equals(filesPath)) {
                setting.setVisibility(View.GONE);
                notification.setVisibility(View.GONE);
                ringtone.setVisibility(View.GONE);
                contact.setVisibility(View.GONE);
                setalarm.setVisibility(View.GONE);
            }
        }
        menuDialog.show();
        return menuDialog;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Shows the title, upper-cased extension, size and path, each after its label string; the
     * close button dismisses it.
     */
    private Dialog showFileInfoDialog(String title, String strExtension, String strSize, final String strPath) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_information_item);
        TextView name = dialog.findViewById(R.id.name_file);
        TextView type = dialog.findViewById(R.id.type_file);
        TextView size = dialog.findViewById(R.id.size_file);
        TextView path = dialog.findViewById(R.id.path_file);
        name.setText(getResources().getString(R.string.tv_title) + title);
        type.setText(getResources().getString(R.string.tv_format) + strExtension.toUpperCase());
        size.setText(getResources().getString(R.string.tv_size) + strSize);
        path.setText(getResources().getString(R.string.tv_path) + strPath);
        TextView dialog_cancel = dialog.findViewById(R.id.btn_close);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * OK deletes the selected file and then closes this dialog and the row menu; Cancel closes
     * only this dialog.
     */
    private Dialog createDeleteConfirmDialog(CharSequence message) {
        final Dialog dialogdelete = new Dialog(activity, R.style.Theme_Dialog);
        dialogdelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogdelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogdelete.setContentView(R.layout.dialog_delete_item);
        TextView title = dialogdelete.findViewById(R.id.dialog_title);
        title.setText(message);
        TextView dialog_ok = dialogdelete.findViewById(R.id.btn_ok);
        dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAudio();
                dialogdelete.dismiss();
                menuDialog.dismiss();
            }
        });
        TextView dialog_cancel = dialogdelete.findViewById(R.id.btn_cancel);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogdelete.dismiss();
            }
        });
        dialogdelete.show();
        return dialogdelete;
    }

    /**
     * Checks the radio button for the current type before the listener is attached, so the check
     * does not reach the listener and the field is seeded by hand. For example, a current alarm
     * (1) checks the alarm button, and OK with no change sets it as the default alarm again. A
     * SecurityException keeps the dialog open and asks for the write-settings permission.
     */
    private Dialog showAdvancedDialog(String title, int selected) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_advanced_item);
        TextView textTitle = dialog.findViewById(R.id.dialog_title);
        textTitle.setText(title);
        RadioGroup setNotification = dialog.findViewById(R.id.rad_group_set_file);
        if (selected == 1) {
            setNotification.check(R.id.rad_button_alarm);
        } else if (selected == 2) {
            setNotification.check(R.id.rad_button_notification);
        } else if (selected == 3) {
            setNotification.check(R.id.rad_button_ringtone);
        } else {
            setNotification.check(R.id.rad_button_music);
        }
        selectedAudioType = selected;
        setNotification.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rad_button_music) {
                    selectedAudioType = 0;
                } else if (checkedId == R.id.rad_button_alarm) {
                    selectedAudioType = 1;
                } else if (checkedId == R.id.rad_button_notification) {
                    selectedAudioType = 2;
                } else if (checkedId == R.id.rad_button_ringtone) {
                    selectedAudioType = 3;
                }
            }
        });
        TextView ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cursor = adapter.getAudioCursor();
                if (cursor == null || cursor.getCount() < 1) return;
                cursor.moveToPosition(getSelectedPosition());
                try {
                    setAudioAs((adapter.getAudioCursor().getString(adapter.getAudioCursor()
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))), selectedAudioType);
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
        TextView dialog_cancel = dialog.findViewById(R.id.btn_cancel);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Moves the bar to the player's position in milliseconds, matching setupSeekBar's maximum of
     * the duration in milliseconds. Does nothing unless the player is playing.
     */
    private void updateSeekBar(SeekBar sb) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            sb.setProgress(activity.mediaPlayer.getCurrentPosition());
            sb.invalidate();
        }
    }

    /**
     * Formats whole elapsed seconds as mm:ss, or as hh:mm:ss above 3600. For example, 754,000 ms
     * gives 754 s and shows 12:34, while 3,725 s shows 01:02:05.
     */
    private void updateTimerText(TextView tv) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            int time = activity.mediaPlayer.getCurrentPosition() / 1000;
            String strTimer;
            if (time > 3600) {
                strTimer = String.format(Locale.US, "%02d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60);
            } else strTimer = String.format(Locale.US, "%02d:%02d", (time / 60) % 60, time % 60, Locale.US);
            tv.setText(strTimer);
            tv.invalidate();
        }
    }

    /**
     * Formats the total length like updateTimerText. A negative player duration, such as -1 when
     * none is known, divides to 0 and falls to the middle branch, which reads the length from the
     * playing file through FileUtils.getDurationText.
     */
    public void updateDurationText(TextView tv) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            int duration = activity.mediaPlayer.getDuration() / 1000;
            String strDurations;
            if (duration > 3600) {
                strDurations = String.format(Locale.US, "%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60);
            } else if (activity.mediaPlayer.getDuration() < 0) {
                strDurations = FileUtils.getDurationText(new File(adapter.getPlayingFile()));
            } else strDurations = String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, duration % 60, Locale.US);
            tv.setText(strDurations);
            tv.invalidate();
        }
    }

    /**
     * Refreshes the seek bar, elapsed time and total time in each visible row, and blinks the
     * selected row's icon while the player is paused, then schedules itself again after 300 ms.
     * Child index i is list position firstVisibleItem plus i, which is why only visibleItems
     * children are visited.
     */
    public void updatePlaybackViews() {
        int firstVisibleItem = listView.getFirstVisiblePosition();
        // The count is inclusive; for example, positions 3 to 7 visible gives 5 children.
        int visibleItems = listView.getLastVisiblePosition() - firstVisibleItem + 1;

        for (int i = 0; i < visibleItems; i++) {
            View itemView = listView.getChildAt(i);
            if (itemView == null) continue;
            SeekBar sb = itemView.findViewById(R.id.seekbar_preview);
            if (sb != null) {
                updateSeekBar(sb);
            }

            TextView current = itemView.findViewById(R.id.timer_current_preview);
            if (current != null) {
                updateTimerText(current);
            }
            TextView total = itemView.findViewById(R.id.time_size_preview);
            if (total != null) {
                updateDurationText(total);
            }
            ImageView playPause = itemView.findViewById(R.id.row_icon);
            if (playPause != null) {
                int position = listView.getPositionForView(itemView);
                if (position == getSelectedPosition()) {
                    // Blink the icon of the selected row
                    if (ControlActivity.playerState == ControlActivity.pausedState) {
                        if (playPause.isShown()) {
                            playPause.setVisibility(View.GONE);
                        } else {
                            playPause.setVisibility(View.VISIBLE);
                        }
                    } else {
                        playPause.setVisibility(View.VISIBLE);
                    }
                    playPause.invalidate();
                }
            }
        }
        // The repost happens whether or not anything plays; the loop stops only through
        // removeCallbacks in listentest, onPause, playItem and stopPlayback.
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Makes rows for hidden items whose file exists and whose upper-cased, accent-stripped title,
     * artist or album contains the upper-cased, accent-stripped filter; an empty filter keeps all
     * of them. For example, filter Été becomes ETE and matches a title été d'or, read as ETE D'OR.
     * _ID is the item's index in HiddenAudioStore, and DISPLAY_NAME is empty.
     */
    Cursor buildSearchCursor(String filterstring) {
        Cursor c = null;
        try {

            String filter = "";
            if (filterstring != null && filterstring.length() > 0) try {
                filter = Normalizer.normalize(filterstring, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
                filter = filterstring;
            }
            // The matrix always uses the full column set, even while queryAudio uses the reduced
            // one.
            MatrixCursor mc = new MatrixCursor(externalProjection);
            // Hands the cursor to the activity's managed-cursor lifecycle.
            activity.startManagingCursor(mc);
            List<AudioItem> hiddenItems = new ArrayList<>((HiddenAudioStore.getInstance(activity).getItems()));
            for (AudioItem item : hiddenItems) {
                if (item == null) continue;
                if (new File(item.getPath()).exists() == false) continue;
                String title = item.getTitle().toUpperCase();
                String artist = item.getArtist().toUpperCase();
                String album = item.getAlbum().toUpperCase();
                try {
                    title = Normalizer.normalize(title, Normalizer.Form.NFD);
                    title = title.replaceAll("[^\\p{ASCII}]", "");
                    artist = Normalizer.normalize(artist, Normalizer.Form.NFD);
                    artist = artist.replaceAll("[^\\p{ASCII}]", "");
                    album = Normalizer.normalize(album, Normalizer.Form.NFD);
                    album = album.replaceAll("[^\\p{ASCII}]", "");
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                if (title.contains(filter.toUpperCase())
                        || artist.contains(filter.toUpperCase())
                        || album.contains(filter.toUpperCase())
                        || filter.isEmpty()) {
                    String path = item.getPath();
                    // indexOf searches the store's current list using equals, so when several
                    // items are equal, each of them gets the first one's index.
                    int _id = HiddenAudioStore.getInstance(activity).getItems().indexOf(item);
                    mc.addRow(new Object[]{_id, path, item.getTitle(), item.getArtist(), item.getAlbum(), item.getRingtoneFlag(),
                            item.getAlarmFlag(), item.getNotificationFlag(), item.getMusicFlag(), item.getContentUri(), ""});
                }
            }
            c = mc;
        } catch (Exception e) {
            AppLogger.logError(getActivity(), "CreateCursorHide" + e.getMessage());
            throw e;
        }
        return c;
    }

    /**
     * Row menu button: showItemMenu works out the row position from the clicked view.
     */
    class ItemMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showItemMenu(v);
        }
    }

    /**
     * Same toggle as listentest, but for an explicit position; row taps and the play button use
     * it.
     */
    private void playItem(int position) {
        activity.preparePlayer();
        handler.removeCallbacks(progressUpdater);
        try {
            Cursor tmpcursor = adapter.getAudioCursor();
            tmpcursor.moveToPosition(position);
            String filename = tmpcursor.getString(tmpcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (adapter.getPlayingFile().equals(filename)) {
                adapter.setPlayingFile("");
                activity.stopPlayer();
            } else {
                adapter.setPlayingFile(filename);
                activity.playAudio(filename);
                updatePlaybackViews();
            }
        } catch (Exception e) {
            // The marker is read before it is cleared, so the message can depend on the extension
            // of the file that failed.
            final String currentPlayFile = adapter.getPlayingFile();
            adapter.setPlayingFile("");
            if (currentPlayFile.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
            }
        }
        listView.invalidateViews();
    }

    /**
     * Row taps play or stop the tapped row without changing selectedPosition. The blinking icon
     * therefore stays on the last row whose menu, edit or play button was used.
     */
    class ItemSelectListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playItem(position);
        }
    }

    /**
     * Keeps the row view given at construction and resolves its position only at click time.
     * selectedPosition is written before the empty-cursor check, even when nothing plays.
     */
    class PlayClickListener implements View.OnClickListener {
        View itemView;

        PlayClickListener(View view) {
            itemView = view;
        }

        @Override
        public void onClick(View v) {
            Cursor cursor = adapter.getAudioCursor();
            selectedPosition = listView.getPositionForView(itemView);
            if (cursor == null || cursor.getCount() < 1) return;
            playItem(selectedPosition);
        }
    }

    /**
     * Same position checks as showItemMenu, then opens editing for that row.
     */
    class EditMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Cursor cursor = adapter.getAudioCursor();
            selectedPosition = listView.getPositionForView(v);
            if (cursor == null || cursor.getCount() < 1 || selectedPosition < 0
                    || cursor.getCount() < selectedPosition)
                return;
            cursor.moveToPosition(getSelectedPosition());
            showEditOptions();
        }
    }

    /**
     * Removes the update loop before stopping the player, then clears the marker so the rows
     * redraw as stopped.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        activity.stopPlayer();
        adapter.setPlayingFile("");
        listView.invalidateViews();
    }

    class StopPlaybackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            stopPlayback();
        }
    }

    /**
     * Sets the bar's range to the duration in milliseconds and seeks when a touch starts and when
     * it ends; moves during a drag do not seek. It does nothing unless playing.
     * activity.mediaPlayer must be non-null here, since it is used without the null check that
     * updateSeekBar makes.
     */
    public void setupSeekBar(SeekBar sb) {
        if (activity.mediaPlayer.isPlaying()) {
            sb.setMax(activity.mediaPlayer.getDuration());
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    activity.seekPlayerTo(bar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    activity.seekPlayerTo(bar.getProgress());
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }
            });
            updateSeekBar(sb);
        }
    }

    /**
     * Like openRingtoneEditor, but starts EditSimpleActivity; needsFeedback is set whether or not
     * starting succeeds.
     */
    private void openSimpleEditor() {
        Cursor c = adapter.getAudioCursor();
        c.moveToPosition(getSelectedPosition());
        try {
            String path = c.getString(c.getColumnIndexOrThrow(Media.DATA));
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {

        }
        needsFeedback = true;
    }

    /**
     * Replaces any choice dialog that is showing. The quick option opens the simple editor on the
     * selected row; the other asks the host to open its full editor.
     */
    private void showEditChoiceDialog() {
        if (editChoiceDialog != null && editChoiceDialog.isShowing()) {
            editChoiceDialog.dismiss();
        }
        editChoiceDialog = new Dialog(activity, R.style.Theme_Dialog);
        editChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editChoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editChoiceDialog.setContentView(R.layout.dialog_choose_edit);
        TextView rapid = editChoiceDialog.findViewById(R.id.tv_rapid);
        rapid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSimpleEditor();
                editChoiceDialog.dismiss();
            }
        });

        TextView manual = editChoiceDialog.findViewById(R.id.tv_interface);
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFullEditor();
                editChoiceDialog.dismiss();
            }
        });
        editChoiceDialog.show();
    }

    /**
     * Below Jelly Bean (API 16) only the full editor is available; from that level on, the user
     * chooses between the two editors.
     */
    private void showEditOptions() {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
            activity.openFullEditor();
        }else {
            showEditChoiceDialog();
        }
    }
}
