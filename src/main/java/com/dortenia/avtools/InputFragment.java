/*
 * Keeps an editable list of audio input files and shows it in a RecyclerView through
 * InputRecyclerViewAdapter, which works on the same ArrayList. Files come from the system content
 * picker (request code 1) or FileChooserActivity (request code 2), are resolved to file paths and
 * probed for a duration, and become InputItems whose end time is that duration. When several files
 * are picked, their paths are joined with "#" and AddNFileSyncTask adds them off the UI thread
 * behind a progress dialog. The adapter's selectedPosition decides where new items go, and each
 * add flow resets it afterwards. setupView must run before any item is added, because adding uses
 * the adapter and the add button it creates.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class InputFragment extends Fragment implements View.OnClickListener,MainActivity.ActivityListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstArgument;
    private String secondArgument;

    /**
     * Set in onCreate; the background task posts list changes to the UI thread through this
     * reference.
     */
    public Activity activity = null;

    public RecyclerView.LayoutManager layoutManager;
    /**
     * The same list object is handed to the adapter, so changes here show up once the adapter is
     * notified; setupView creates it only when it is still null.
     */
    public ArrayList<InputItem> items = null;
    public RecyclerView recyclerView;
    public InputRecyclerViewAdapter adapter;

    public ProgressBar progressBar = null;
    public Button menuButton = null;
    public Button processButton = null;

    /**
     * When true, new items are inserted after the selected row, rows get dividers, and the
     * multi-file entry of the add menu is shown. When false, the list holds at most one item and
     * each add replaces it.
     */
    public boolean showDetails = true;
    /**
     * Passed to the adapter; while it is null the adapter deletes rows itself instead of calling
     * back.
     */
    public InputRecyclerViewAdapter.SaveAllCopyAllCallback callback=null;
    public PowerManager.WakeLock wakeLock = null;


    /**
     * Shown when a picked document cannot be turned into a file path; the OK button only closes
     * the dialog.
     */
    private void showMessageDialog () {
        new AlertDialog.Builder (activity)
                .setMessage(getString(R.string.audio_file_exportfs_index_load_failed))
                .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The paths string holds "#"-separated paths; the task runs asynchronously, so true only means
     * it was started, not that any file was added.
     */
    private boolean addFilesFromPaths(String paths) {
        AddNFileSyncTask task = new AddNFileSyncTask(paths);
        task.execute();
        return true;
    }

    /**
     * Results of both request codes come back to this fragment's onActivityResult, because
     * startActivityForResult is called on the fragment.
     */
    private  void showAddMenu (View v) {
        PopupMenu popup = new PopupMenu(getActivity(),v);
        Menu menu = popup.getMenu();
        getActivity().getMenuInflater().inflate(R.menu.menu_add_file, menu);
        // In single-item mode, picking several files from the file manager would only keep the
        // last one added, so that entry is hidden.
        if (showDetails==false)
            menu.findItem(R.id.menu_item_add_files_from_fm).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_add_files:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);

                        startActivityForResult(intent, 1);
                        handled = true;
                        break;
                    case R.id.menu_item_add_file_from_fm:
                        handled = addFromFileManager(false);
                        break;
                    case R.id.menu_item_add_files_from_fm:
                        handled = addFromFileManager(true);
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });
        popup.show();
    }


    /**
     * The view must contain recycler_view, progress, button_process and button_add. The adapter
     * receives menuButton so it can show it again when the last row is deleted.
     */
    public View setupView(View view) {
        Log.d(Utils.logTag,"AudioFragment:onCreateView");
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        if (showDetails==true) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Keeps a list that was already set, so a rebuilt view still shows the existing items.
        if (items==null) {
            items = new ArrayList<InputItem>();
        }

        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        processButton = (Button)view.findViewById(R.id.button_process);
        processButton.setOnClickListener(this);
        processButton.setAllCaps(false);


        menuButton = (Button)view.findViewById(R.id.button_add);
        menuButton.setOnClickListener(this);
        menuButton.setAllCaps(false);
        adapter = new InputRecyclerViewAdapter(getActivity(),items,showDetails,callback, menuButton);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return view;
    }

    public void addItem(String path, String endTime) {
        addItemMaybeRefresh(path, endTime, true);
    }

    /**
     * Example in detail mode: if the user tapped the add icon on row 2, selectedPosition is 2 and
     * the item is inserted at index 3. With NO_POSITION it is appended. Passing refresh as false
     * leaves the notify to the caller, as the batch task does.
     */
    public void addItemMaybeRefresh(String path, String endTime, boolean refresh) {
        InputItem item = new InputItem(path, endTime);
        if (showDetails) {
            if (adapter.selectedPosition != RecyclerView.NO_POSITION) {
                items.add(adapter.selectedPosition + 1, item);
            } else {
                items.add(item);
            }
        } else {
            if (items.size() == 0)
                items.add(item);
            else
                items.set(0, item);
        }

        // A non-empty list no longer needs the stand-alone add button, since each row has its own
        // add icon.
        if (refresh) {
            menuButton.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Both add paths call this before adding an item; here it accepts every file.
     */
    public boolean canAddItem (String path, int durationSeconds) {
        return true;
    }

    /**
     * The "multifile" extra tells FileChooserActivity whether more than one file may be chosen.
     */
    public boolean addFromFileManager(boolean multiple) {
        Log.d(Utils.logTag, "addFromFm");
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        intent.putExtra("multifile",multiple);
        startActivityForResult(intent,2);
        return true;
    }

    /**
     * Left empty here; onClick calls it only after validateItems succeeds.
     */
    public void startProcessing() {}

    /**
     * Sums end minus start over items whose file exists and is not empty, counting only positive
     * spans. Example: one item spanning 00:00:00 to 00:03:20 plus one missing file gives 200
     * seconds, which is valid. The check fails, with a toast, on an empty list or a total of 0.
     * Trimmed and selection times are not consulted.
     */
    public boolean validateItems () {
        boolean ret = true;
        int length = items.size();

        if (length<1) {ret = false; Utils.showToastRes(getActivity(), R.string.audio_file_error_no_file);}
        else {
            int totalSeconds = 0;
            for (int index = 0; index < length; index++) {
                InputItem inputItem = items.get(index);
                String inputFilePath = inputItem.path;
                File inputFile = new File(inputFilePath);

                if (inputFile.exists() && inputFile.length() != 0) {
                    int inSeconds = inputItem.getStartSeconds();
                    int outSeconds = inputItem.getEndSeconds();
                    int duration = (outSeconds - inSeconds);
                    if (duration > 0) {
                        totalSeconds = totalSeconds + duration;
                    }
                }
            }

            if (totalSeconds == 0) {
                ret = false; Utils.showToastRes(getActivity(), R.string.audio_file_error_invalid_duration);
            }
        }

        return ret;
    }

    /**
     * The lock is tagged with the runtime class name; pair each call with releaseWakeLock.
     */
    public void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    /**
     * Clears the field even when no lock was held, so it can be called when nothing was acquired.
     */
    public void releaseWakeLock() {
        if (wakeLock!=null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock=null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d(Utils.logTag,"InputFragment:onActivityResult"+resultCode);
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 1) {
                    Uri uri = resultData.getData();
                    ClipData clip = resultData.getClipData();
                    // Several files picked at once come as clip data and are added as a batch.
                    if (uri == null && clip != null) {
                        String paths = "";
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            // Example: three picked URIs become "p1#p2#p3", which AddNFileSyncTask
                            // splits again.
                            paths += (i == 0 ? "" : "#") + Utils.getValidFilePath(getActivity(), clip.getItemAt(i).getUri());
                        }
                        addFilesFromPaths(paths);
                        return;
                    }
                    if (uri == null) {
                        showMessageDialog();
                        return;
                    }

                    String filePath = Utils.getValidFilePath(getActivity(), uri);
                    Log.d(Utils.logTag, "Get audio file=" + uri + ", file path=" + filePath);
                    if (filePath == null) {
                        showMessageDialog();
                        return;
                    }

                    // -1 marks a file whose duration could not be read. Otherwise the duration
                    // becomes the end time, for example 3725 seconds gives "01:02:05".
                    int durationSeconds = Utils.getDurationSeconds(filePath);
                    if (durationSeconds == -1) {Utils.showToastRes(getActivity(), R.string.audio_file_invalid);}
                    else if (canAddItem(filePath,durationSeconds)) addItem(filePath, InputItem.formatSeconds(durationSeconds));

                } else if (requestCode == 2) {
                    String filePath = resultData.getStringExtra("filechoose-file");
                    // This flag says the file extra holds "#"-joined paths rather than a single
                    // path.
                    Boolean isNFile = resultData.getBooleanExtra("filechoose-nfile",false);

                    Log.d(Utils.logTag,"Multiple file:"+isNFile.toString()+", File:"+filePath);

                    if (isNFile) {
                        addFilesFromPaths(filePath);
                        return;
                    }

                    int durationSeconds = Utils.getDurationSeconds(filePath);
                    if (durationSeconds == -1) { Utils.showToastRes(getActivity(), R.string.audio_file_invalid);}
                    else if (canAddItem(filePath,durationSeconds)) addItem(filePath, InputItem.formatSeconds(durationSeconds));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.selectedPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id==R.id.button_add && Utils.isAudioBusy()) {
            Utils.showToastRes(getActivity(), R.string.audio_busy_toast);
        } else
            switch (id) {
                case R.id.button_add:
                    showAddMenu(v);
                    break;
                case R.id.button_process:
                    boolean valid = validateItems(); //Must show warning
                    if (valid) startProcessing();
                    break;
            }
    }

    public InputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arguments are read into fields when present.
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_PARAM1);
            secondArgument = getArguments().getString(ARG_PARAM2);
        }
        // Cached here for AddNFileSyncTask, whose background thread needs the activity to post UI
        // work.
        activity = getActivity();
        Log.d(Utils.logTag,"AudioFragment:onCreate");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(Utils.logTag,"InputFragement: onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tracks whether this fragment is in MainActivity's listener list, so removal happens only
     * after a matching add.
     */
    private boolean registered = false;
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        // Registers as a listener whenever the fragment becomes visible. The cast requires the
        // host activity to be a MainActivity.
        if (visible)
        {
            ((MainActivity)getActivity()).addListener(this);
            registered = true;
        }
        else if (registered)
        {
            ((MainActivity)getActivity()).removeListener(this);
            registered = false;
        }
    }


    /**
     * Adds each path from a "#"-joined string. onPreExecute shows a dialog with one step per path.
     * doInBackground sorts and filters the files and posts each accepted one to the UI thread.
     * onProgressUpdate refreshes the list, and onPostExecute reports the count and clears the
     * selection.
     */
    class AddNFileSyncTask extends AsyncTask<String, Integer, Void>{
        private String[] paths;
        private ProgressDialog progressDialog = null;
        /**
         * Written on the background thread and read in onProgressUpdate and onPostExecute.
         */
        private int addedCount = 0;

        AddNFileSyncTask(String paths) {
            this.paths = paths.split("#");
        }

        @Override
        protected Void doInBackground(String... params) {
            File[] files = new File[paths.length];
            int index = 0;
            for (String path : paths) {
                files[index++] = new File(path);
            }

            // sortModeIndex 0 sorts by last-modified time, oldest first, and 1 sorts by file name
            // using case-sensitive String order. Any other value keeps the order the paths arrived
            // in.
            if (SettingFragment.sortModeIndex==0) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        int ret = Long.compare(o1.lastModified(), o2.lastModified());
                        if(ret != 0) {
                            ret = ret > 0 ? 1 : -1;
                        }
                        return ret;
                    }
                });
            } else if (SettingFragment.sortModeIndex==1) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        String fn1 = o1.getName();
                        String fn2 = o2.getName();
                        int ret =  fn1.compareTo(fn2);
                        if(ret != 0) {
                            ret = ret > 0 ? 1 : -1;
                        }
                        return ret;
                    }
                });
            }

            // Progress is published for every path, whether it is skipped or added, so the dialog
            // advances through the whole list.
            for(int i=0;i<paths.length;i++) {
                final String path = files[i].getAbsolutePath();
                File fileItem = new File(path);
                if (!fileItem.exists()) {
                    publishProgress(i);
                    continue;
                }

                // Files without an audio stream, probed with MainActivity.ffmpeg, are skipped
                // along with missing files.
                boolean hasAudioStream = Utils.hasAudioStream(path,MainActivity.ffmpeg);
                if (!hasAudioStream) {
                    publishProgress(i);
                    continue;
                }

                final int durationSeconds = Utils.getDurationSeconds(path);
                // A duration of 0 or -1 leaves the file out.
                if (durationSeconds > 0 && canAddItem(path,durationSeconds)) {
                    // The list is changed on the UI thread, before this file's progress is shown;
                    // refresh false leaves the notify to onProgressUpdate.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addItemMaybeRefresh(path,InputItem.formatSeconds(durationSeconds),false);
                            // Moving the selection forward keeps the batch in sorted order after
                            // the chosen row. Example: with row 2 selected, the first file goes to
                            // index 3 and the selection becomes 3, so the next file goes to index
                            // 4.
                            if (adapter.selectedPosition != RecyclerView.NO_POSITION)
                                adapter.selectedPosition++;
                        }
                    });
                    // Counted only when the file is added.
                    addedCount++;
                }
                publishProgress(i);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the list cannot be edited while files are still
            // being inserted.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.add_files_from_fm_waiting));
            progressDialog.setCancelable(false);
            progressDialog.setMax(paths.length);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) progressDialog.dismiss();
            // The added count is formatted into the success message; zero added shows the failure
            // toast instead.
            if (addedCount > 0)
                Utils.showToast(getActivity(),String.format(getString(R.string.add_files_succeed), addedCount));
            else
                Utils.showToastRes(getActivity(), R.string.add_files_failed);
            adapter.selectedPosition = RecyclerView.NO_POSITION;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Once any file has been added, the list is non-empty and the stand-alone add button
            // is hidden.
            if (addedCount>0) menuButton.setVisibility(View.GONE);
            progressDialog.setProgress(progress[0]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled(Void result) {
            // Cancellation also clears the selection, so later adds append.
            adapter.selectedPosition = RecyclerView.NO_POSITION;
        }
    }
}
