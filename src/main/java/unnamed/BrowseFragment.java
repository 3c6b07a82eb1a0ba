/*
 * Lets the user browse folders for audio files and pick one to edit. The view starts at a virtual
 * root that lists only the external storage root and, if set, the ringtone folder. Tapping an
 * entry goes through navigateTo, which either lists a folder's subfolders and supported audio
 * files or stores a file's path in selectedPath and offers an editor. currentDir, items and the
 * search text are shared state: each listing rebuilds items and a new adapter, and the click
 * listener reads items by position. The back button, refresh button and handleBackPress all treat
 * the two top folders as one step below the virtual root.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.EditSimpleActivity;
import com.rensavex.ringtonemp3.maker.R;
import com.rensavex.ringtonemp3.maker.RingtoneEditActivity;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseFragment extends BaseFragment {
    /**
     * Host activity; it is null when the fragment is built by the no-argument constructor, which
     * makes onCreateView close the host.
     */
    private ControlActivity activity;

    /**
     * Absolute path of the last file tapped; set in navigateTo and used as the Uri of each editor
     * intent.
     */
    private String selectedPath;
    /**
     * Entries of the list now shown; rebuilt by showRoot and showFiles, and indexed by position in
     * FileClickListener.
     */
    private List<FileItem> items;
    /**
     * Folder being listed; the value "/" stands for the virtual root built by showRoot, not the
     * real file-system root.
     */
    private File currentDir;

    private TextView currentFolderView;

    private TextView backButton;
    private ImageView refreshButton;
    private ImageView searchButton;
    private ImageView clearSearchButton;

    private EditText searchFilter;

    private ListView fileList;

    private View rootView;

    private String storageRoot;
    /**
     * May be empty, in which case the root list holds only storageRoot and the trimmed-path
     * comparisons are skipped.
     */
    private String ringtoneDirPath;
    private LinearLayout searchLayout;

    /**
     * Kept so that opening the chooser again first dismisses the one already showing.
     */
    private Dialog chooserDialog;

    public BrowseFragment(){

    }
    public BrowseFragment(ControlActivity activity){
        this.activity=activity;
        this.items=new ArrayList<FileItem>();
        this.currentDir=new File("/");
        this.storageRoot= Environment.getExternalStorageDirectory().toString();
        this.ringtoneDirPath= FileUtils.getRingtoneDir();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Without a host activity the fragment cannot work, so the hosting activity is closed with
        // no transition animation and no view is returned.
        if (activity==null){
            getActivity().finish();
            getActivity().overridePendingTransition(0,0);
            return null;
        }
        // The inflated view is reused across calls so the listing and search state survive; it is
        // detached from its old parent first because a view can have only one parent.
        if (rootView !=null ){
            if( rootView.getParent()!=null){
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        AppLogger.logEvent(getActivity(),"onCreateBrowse");
        rootView = inflater.inflate(R.layout.activity_brower, container,false);
        currentFolderView = rootView.findViewById(R.id.tv_cur_folder);

        backButton = rootView.findViewById(R.id.btn_back);
        refreshButton = rootView.findViewById(R.id.btn_refresh);
        backButton.setOnClickListener(backClickListener);
        refreshButton.setOnClickListener(refreshClickListener);
        fileList = rootView.findViewById(R.id.list_browse);

        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(searchToggleListener);

        clearSearchButton = rootView.findViewById(R.id.btn_delete_search);
        clearSearchButton.setOnClickListener(clearSearchListener);


        searchLayout = rootView.findViewById(R.id.layout_search);
        searchFilter = rootView.findViewById(R.id.search_filter_brower_ui);

        if (searchFilter != null){
            searchFilter.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // Every edit re-lists the current folder with the new text as filter; at the virtual root
        // nothing is re-listed, so the two top entries are never filtered.
        searchFilter.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!currentDir.getAbsolutePath().equals("/"))
                    navigateTo(currentDir);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (searchFilter.getText().length()>0)
                    clearSearchButton.setVisibility(View.VISIBLE);
                else
                    clearSearchButton.setVisibility(View.INVISIBLE);
            }
        });
        // showRoot fills the list and hides the back button; currentDir is "/" afterwards, whose
        // parent is null, so the check below leaves the button hidden.
        showRoot();

        currentFolderView.setText(getString(R.string.current_dir)+currentDir.getAbsolutePath());
        if(currentDir.getParent()!=null){
            backButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Refresh does nothing at the virtual root or at either top folder. The last test
            // compares against ringtoneDirPath with its last character cut off, so a stored value
            // like "/a/Ringtones/" still matches the path "/a/Ringtones" that File reports.
            if (currentDir.getAbsolutePath().equals("/") || currentDir.getAbsolutePath().equals(storageRoot) ||
                    currentDir.getAbsolutePath().equals(ringtoneDirPath) || (!ringtoneDirPath.isEmpty() &&
                    currentDir.getAbsolutePath().equals(ringtoneDirPath.substring(0,ringtoneDirPath.length()-1))))
                return;
            navigateTo(currentDir);
        }
    };

    View.OnClickListener searchToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hiding collapses the whole search row and the keyboard; showing it focuses the field
            // and toggles the keyboard on.
            if (searchFilter.isShown()) {
                searchLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0);
            } else {
                searchLayout.setVisibility(View.VISIBLE);
                searchFilter.requestFocus();
                InputMethodManager imm = (InputMethodManager) searchFilter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    View.OnClickListener clearSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Emptying the field fires the watcher, which re-lists the current folder unfiltered.
            searchFilter.setText("");
        }
    };

    /**
     * Rebuilds the virtual root: storageRoot always, the ringtone folder only when its path is
     * non-empty, both with the folder icon.
     */
    private void showRoot(){
        this.items.clear();
        this.currentDir=new File("/");
        Drawable drawable=getResources().getDrawable(R.drawable.ic_folder_2);
        currentFolderView.setText(getString(R.string.current_dir)+currentDir.getAbsolutePath());
        this.items.add(new FileItem(storageRoot,drawable));
        if (!ringtoneDirPath.isEmpty())
            this.items.add(new FileItem(ringtoneDirPath,drawable));
        Collections.sort(items);
        FileListAdapter adapter=new FileListAdapter(activity);
        adapter.setItems(items);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new FileClickListener());
        backButton.setVisibility(View.GONE);
    }

    private void goBack(){
        // From the virtual root or either top folder, back returns to the root list; elsewhere it
        // lists the parent. For example, storageRoot + "/Music/Pop" goes to storageRoot +
        // "/Music", and storageRoot goes to the root list.
        if (currentDir.getAbsolutePath().equals("/") || currentDir.getAbsolutePath().equals(storageRoot) ||
                currentDir.getAbsolutePath().equals(ringtoneDirPath) || (!ringtoneDirPath.isEmpty() &&
                currentDir.getAbsolutePath().equals(ringtoneDirPath.substring(0,ringtoneDirPath.length()-1)))) {
            showRoot();
        } else if (currentDir.getParent() != null) {
            File parent = currentDir.getParentFile();
            navigateTo(parent);
        }
    }


    /**
     * Directories become currentDir and are listed with the current search text as filter; any
     * other file counts as a pick and goes to chooseEditor.
     */
    private void navigateTo (File file){
        if (file.isDirectory()) {
            currentDir=file;
            currentFolderView.setText(getString(R.string.current_dir)+currentDir.getAbsolutePath());
            // listFiles gives null if the folder cannot be read; showFiles then shows an empty
            // list.
            File[] files = file.listFiles();
            showFiles(files, searchFilter.getText().toString());
            // showFiles only ever shows the back button, so it is hidden here when the folder has
            // no parent.
            if (currentDir.getParent() == null)
                backButton.setVisibility(View.GONE);
        } else {
            this.selectedPath=file.getAbsolutePath();
            chooseEditor();
        }
    }
    public void openRingtoneEditor(){
        try {
            // Explicit edit intent to the full editor screen within this app's package, carrying
            // selectedPath; the result returns to the hosting activity with request code 1.
            Intent myIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedPath));
            myIntent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
            getActivity().startActivityForResult(myIntent, 1);
        } catch (Exception e)
        {
        }
    }

    private void showFiles(File[] files,String filter){
        items.clear();
        if(currentDir.getParent()!=null) {
            // The back button is labelled with the current folder's name after four dots.
            this.backButton.setText("...."+currentDir.getName());
            backButton.setVisibility(View.VISIBLE);
        }
        if(files!=null) for (File file : files) {
            Drawable drawable;
            if (file.isDirectory()) {
                drawable = getResources().getDrawable(R.drawable.ic_folder_2);
            } else {
                // Files are shown only if AudioFormats accepts their name, while folders are always
                // shown.
                if (!AudioFormats.isSupported(file.getName())) {
                    continue;
                }else {
                   drawable = getResources().getDrawable(R.drawable.ic_pin_file);
                }
            }
            // Each kept entry stores its absolute path, which a later tap passes to navigateTo.
            items.add(new FileItem(file.getAbsolutePath(), drawable));
        }
        // Sorting uses FileItem's own ordering; the filter text goes to the adapter rather than
        // being applied here, so items still holds every entry.
        Collections.sort(items);
        FileListAdapter adapter=new FileListAdapter(activity);
        adapter.setItems(items);
        adapter.setFilter(filter);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new FileClickListener());

    }



    class FileClickListener implements AdapterView.OnItemClickListener {
        public FileClickListener() {
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The path is read before the search text is cleared, because clearing can make the
            // watcher rebuild items.
            String path = items.get(position).getPath();
            // A "/" entry is ignored; otherwise the search is cleared and the keyboard hidden
            // before moving, so the next folder is listed unfiltered.
            if (!path.equals("/")) {
                searchFilter.setText("");

                searchFilter.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0);

                navigateTo(new File(path));
            }
        }
    }

    /**
     * Returns true only at the virtual root, whose parent is null; anywhere else it steps back one
     * level and returns false.
     */
    public boolean handleBackPress() {
        if (currentDir.getParent()==null) {
            return true;
        }else {
            goBack();
        }
        return false;
    }

    private void openSimpleEditor() {
        try {
            // Same hand-off as openRingtoneEditor, but aimed at the simple editor screen.
            Intent myIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedPath));
            myIntent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(myIntent, 1);
        } catch (Exception ignored) {
        }
    }


    private void showEditChooser() {
        // Any earlier chooser is dismissed so that only one is on screen.
        if (chooserDialog !=null && chooserDialog.isShowing()) chooserDialog.dismiss();
        chooserDialog = new Dialog(activity, R.style.Theme_Dialog);
        chooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the dialog layout draw its own shape.
        chooserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        chooserDialog.setContentView(R.layout.dialog_choose_edit);
        TextView tvRapid = chooserDialog.findViewById(R.id.tv_rapid);
        tvRapid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice opens its editor and then closes the chooser.
                openSimpleEditor();
                chooserDialog.dismiss();
            }
        });
        TextView tvInter = chooserDialog.findViewById(R.id.tv_interface);
        tvInter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFullEditor();
                chooserDialog.dismiss();
            }
        });
        chooserDialog.show();
    }

    private void chooseEditor(){
        // Below Jelly Bean (API 16) the chooser is skipped and the full editor opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.openFullEditor();
        }else {
            showEditChooser();
        }
    }

}
