/*
 * Shows the shared list Utils.recordingPaths in a RecyclerView, newest first, and lets the user
 * play, open, rename, delete, move, share or inspect each listed file. The static receiveNewFile
 * adds a path from elsewhere and refreshes the list through the static adapter. It also registers
 * files that are neither text nor under the root dir in the MediaStore audio table. In-app
 * playback uses one static MediaPlayer, and playingPosition records the playing row so icons can
 * be restored when rows scroll back into view. Dialogs and MoveFileTask change the file on disk
 * first, then the list entry, then notify the adapter. onCreateView must run before onResume,
 * because onResume uses the adapter without a null check.
 */
package com.dortenia.avtools;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class OutputFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared by every instance of the fragment. It is stopped and reset before each new source is
     * set, and stopped again when the fragment pauses.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Adapter position of the row the MediaPlayer is playing, or -1 when nothing plays.
     * resetPlayingItem and the completion listener set it back to -1.
     */
    private int playingPosition = -1;
    private String firstArg;
    private String secondArg;

    private RecyclerView.LayoutManager layoutManager;

    private Activity activity;
    private Button clearAllButton;

    private RecyclerView recyclerView;
    /**
     * Static so receiveNewFile can notify it without a fragment instance. It stays null until
     * onCreateView creates it, which receiveNewFile checks before notifying.
     */
    private static RecyclerView.Adapter adapter;

    public OutputFragment() {
        // Required empty public constructor
    }

    /**
     * Returns false for a missing or empty file and true otherwise. A duplicate path, matched by
     * exact string through compareTo, is not listed twice, but its MediaStore step below still
     * runs. For example, "/x/a.txt" is listed and returns true without touching MediaStore.
     */
    public static boolean receiveNewFile(String fullFilePath) {
        Activity activity = MainActivity.instance;
        final File file = new File(fullFilePath);
        // One branch covers both failures; the inner exists check makes sure only an empty file
        // that is really present gets deleted.
        if (!file.exists() || file.length() == 0) {
            if (file.exists()) {
                file.delete();
            }
            Log.d(Utils.logTag,"receiveNewFile: file is not existing, or empty file!");
            return false;
        }

        // skip adding if the path is already listed.
        boolean foundInList = false;
        for (int i = 0; i < Utils.recordingPaths.size(); i++) {
            if (fullFilePath.compareTo(Utils.recordingPaths.get(i)) == 0) {
                foundInList = true;
                break;
            }
        }

        if (!foundInList) {
            // New entries go to index 0, so every listed entry moves down by one; this is why
            // MoveFileTask looks its entry up again instead of trusting its stored position.
            Utils.recordingPaths.add(0, fullFilePath);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Text files and files under the root dir are listed but never registered with MediaStore.
        if (fullFilePath.endsWith(".txt")) {
            return true;
        }
        if (Utils.isInRootDir(fullFilePath)) {
            return true;
        }

        // The MediaStore row gets a fixed title, DATE_ADDED in seconds (millis / 1000) and the
        // absolute path as DATA; the Uri returned by insert is not used.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "AvtoolsAudio");
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        ContentResolver contentResolver = activity.getContentResolver();

        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        contentResolver.insert(base, values);

        return true;
    }

    /**
     * The caller passes the position that is playing. findViewHolderForAdapterPosition returns
     * null for rows not laid out, so an off-screen row's icon is fixed later by the attach
     * listener in onCreateView.
     */
    private void resetPlayingItem(int clickingPosition) {
        mediaPlayer.stop();
        playingPosition = -1;
        VideoViewHolder oldHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(clickingPosition);
        if (oldHolder != null) {
            oldHolder.playIcon.setImageResource(R.drawable.play);
        }
    }

    /**
     * Open OR PLAY A file
     * @param position - which position is playing/opening
     */
    private void playOrOpenItem(final int position) {
        // Tapping the row that is playing only stops it, which makes the play icon a toggle.
        // Tapping another row stops the old one first. In-app playback happens only when
        // SettingFragment.registered is false and the file is under the root dir; every other case
        // hands the file to another app with ACTION_VIEW.
        final String path = Utils.recordingPaths.get(position);
        boolean isAudio = Utils.isInRootDir(path);
        // Computed before resetPlayingItem clears playingPosition to -1; comparing afterwards
        // would never match, and the toggle would restart the same file.
        boolean oldPlaying = (playingPosition == position);

        if (playingPosition != -1) {
            resetPlayingItem(playingPosition);
            if (oldPlaying) {
                return;
            }
        }
        if (SettingFragment.registered == false && isAudio) {
            // stop and reset bring the player back to its idle state, the only state in which
            // MediaPlayer accepts setDataSource.
            mediaPlayer.stop();
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // On a prepare failure the method returns with playingPosition still -1 and the
                // icon still showing play.
                return;
            }

            // The listener captures this position, so when playback ends it is the icon at this
            // index that is reset.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetIconIfVisible(position);
                    playingPosition = -1;
                }
            });
            mediaPlayer.start();
            // This is only reached from a tap on this row's play icon, so the row is on screen.
            VideoViewHolder oldHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            oldHolder.playIcon.setImageResource(R.drawable.stop);
            playingPosition = position;
        } else {
            String type = "audio/*";
            if (path.contains(".txt")) {
                type = "text/plain";
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK lets the viewer start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri;
                if (isAudio) {
                    contentUri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.dortenia.avtools.fileprovider",
                        new File(path));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    contentUri = Uri.fromFile(new File(path));
                }
                intent.setDataAndType(contentUri, type);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(
                    activity,
                    getString(R.string.msg_activity_not_found),
                    Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Prefills the base name and keeps the extension separately, splitting at the last dot. For
     * example, "take 1.wav" shows "take 1" and keeps ".wav". The name is expected to contain a
     * dot, since the split relies on lastIndexOf finding one.
     */
    private void showRenameDialog(final int position) {
        final EditText input = new EditText(activity);
        final String path = Utils.recordingPaths.get(position);
        final boolean isAudio = Utils.isInRootDir(path);
        File f = new File(path);
        final String name = f.getName();
        int ofs = name.lastIndexOf(".");
        final String newName = name.substring(0, ofs);
        final String extName = name.substring(ofs);
        input.setText(newName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(input);
        builder.setMessage(getString(R.string.msg_define_file_name));
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final String enteredName = input.getText().toString();
                // An empty or unchanged name skips the rename entirely.
                if (!enteredName.isEmpty() && !enteredName.equals(newName)) {
                    // Colons, commas, semicolons (ASCII and full-width), CR, LF and spaces become
                    // "-". For example, "my take, 2" plus ".wav" gives "my-take--2.wav".
                    String temp = enteredName.replaceAll(":|,|;|，|；|\n|\r| ", "-");
                    temp = temp + extName;

                    File file;
                    String tempPathName;
                    // Files from the root dir are renamed into rootDir, and all other files into
                    // workDir, whichever directory they were in before.
                    if (!isAudio) {
                        tempPathName = Utils.workDir + "/" +temp;
                    } else {
                        tempPathName = Utils.rootDir + "/" +temp;
                    }
                    file = new File(tempPathName);
                    try {
                        // createNewFile works as a probe: it returns false when the name is taken
                        // and throws when the path cannot be created. On success the empty probe
                        // is deleted so renameTo can use the name.
                        if (file.createNewFile()) {
                            file.delete();
                        } else {
                            Log.d(Utils.logTag, "dialogRenamePdfFile: invalid filename " + tempPathName);
                            Utils.showToastRes(activity, R.string.msg_failed_to_save);
                            Utils.forceHideDialog(dialog);
                            return;
                        }
                    } catch (IOException e) {
                        Log.d(Utils.logTag, "dialogRenamePdfFile: invalid filename " + tempPathName);
                        Utils.showToastRes(activity, R.string.msg_failed_to_save);
                        Utils.forceHideDialog(dialog);
                        return;
                    }

                    File oldFile = new File(path);
                    // The list entry is changed only when the source file still exists and is renamed.
                    if (oldFile.exists() && oldFile.renameTo(file)) {
                        // The list stores the new absolute path; only this row is redrawn.
                        Utils.recordingPaths.set(position, file.getAbsolutePath());
                        adapter.notifyItemChanged(position);
                    }
                    Utils.forceShowDialog(dialog);
                } else {
                    Utils.forceShowDialog(dialog);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.forceShowDialog(dialog);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On confirm, the entry is removed from the list only if the file existed at that moment; the
     * result of delete is not checked.
     */
    private void showDeleteDialog(final int position) {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.are_you_sure_to_delete))
                .setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final File file = new File(Utils.recordingPaths.get(position));
                if (file.exists()) {
                    file.delete();
                    Utils.recordingPaths.remove(position);
                    adapter.notifyItemRemoved(position);
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Works like the rename dialog, but the target is always in workDir and the copy runs off the
     * UI thread in MoveFileTask. An empty or unchanged name is not rejected here; an empty entry
     * yields a file named only by the extension, such as ".wav".
     */
    private void showMoveDialog(final int position) {
        final EditText input = new EditText(activity);
        final String sourcePath = Utils.recordingPaths.get(position);
        final boolean isAudio = Utils.isInRootDir(sourcePath);
        File f = new File(sourcePath);
        final String name = f.getName();
        int ofs = name.lastIndexOf(".");
        final String newName = name.substring(0, ofs);
        final String extName = name.substring(ofs);
        input.setText(newName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(input);
        builder.setMessage(getString(R.string.msg_move_to_local));
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // This newName shadows the prefilled one in the outer method.
                final String newName = input.getText().toString();
                String temp = newName.replaceAll(":|,|;|，|；|\n|\r| ", "-");
                temp = temp + extName;

                File file;
                String tempPathName;
                tempPathName = Utils.workDir + "/" + temp;
                file = new File(tempPathName);
                try {
                    if (file.createNewFile()) {
                        file.delete();
                    } else {
                        Log.d(Utils.logTag, "dialogRenamePdfFile: invalid filename " + tempPathName);
                        Utils.showToastRes(activity, R.string.msg_failed_to_save);
                        Utils.forceHideDialog(dialog);
                        return;
                    }
                } catch (IOException e) {
                    Log.d(Utils.logTag, "dialogRenamePdfFile: invalid filename " + tempPathName);
                    Utils.showToastRes(activity, R.string.msg_failed_to_save);
                    Utils.forceHideDialog(dialog);
                    return;
                }

                File oldFile = new File(sourcePath);
                if (oldFile.exists()) {
                    // The list entry is not touched here; MoveFileTask updates it when the copy
                    // has finished.
                    new MoveFileTask(sourcePath, tempPathName, position).execute(new Void[0]);
                }
                Utils.forceShowDialog(dialog);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.forceShowDialog(dialog);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called from the player's completion listener, which may fire after the row has scrolled
     * away. The holder is used only when the position lies inside the visible range, where
     * findViewHolderForAdapterPosition finds a holder.
     */
    public void resetIconIfVisible(int position) {
        VideoViewHolder oldHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        final RecyclerView.LayoutManager man = recyclerView.getLayoutManager();
        if (man instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) man;
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                oldHolder.playIcon.setImageResource(R.drawable.play);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_clear) {
            // On confirm, every file listed by then is deleted from disk, not only from the list,
            // and then the list is emptied.
            final int count = Utils.recordingPaths.size();
            // With an empty list, no dialog is shown.
            if (count > 0) {
                new AlertDialog.Builder(activity).setMessage(getString(R.string.are_you_sure_to_remove))
                        .setPositiveButton(getString(R.string.msg_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the list size at confirmation time, not the count taken
                                // when the dialog opened, so entries added meanwhile are deleted
                                // too.
                                for (int i = 0; i < Utils.recordingPaths.size(); i++) {
                                    String path = Utils.recordingPaths.get(i);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                Utils.recordingPaths.clear();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(getString(R.string.clear_all_cancel), null)
                        .show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
        // Cached once here for the dialogs, toasts and intents; receiveNewFile uses
        // MainActivity.instance instead because it is static.
        activity = getActivity();
        Log.d(Utils.logTag, "OutputFragment:onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(Utils.logTag, "OutputFragment:onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_output, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.audio_recycler_view);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Replaces the static adapter, so receiveNewFile always notifies the adapter of the most
        // recently created view.
        adapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(adapter);

        // onBindViewHolder never sets the play icon, and recycled holders may still show another
        // row's stop icon. The icon is therefore set here, from playingPosition, each time a row
        // is attached.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.LayoutParams params=(RecyclerView.LayoutParams)view.getLayoutParams();
                int position = params.getViewAdapterPosition();
                VideoViewHolder oldHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (oldHolder != null) {
                    if (playingPosition == position) {
                        oldHolder.playIcon.setImageResource(R.drawable.stop);
                    } else {
                        oldHolder.playIcon.setImageResource(R.drawable.play);
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        clearAllButton = (Button) view.findViewById(R.id.button_clear);
        clearAllButton.setOnClickListener(this);
        clearAllButton.setAllCaps(false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment stops any in-app playback and restores the row's icon.
        if (playingPosition != -1) {
            resetPlayingItem(playingPosition);
        }
        Log.d(Utils.logTag, "Unregister exportReceiver");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared list may have changed while the fragment was paused, so the whole list is
        // redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * One row of the list. isAudioFile is set by onBindViewHolder and decides whether export is
     * shown and how the file is shared.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public ImageView playIcon, menuButton;

        public boolean isAudioFile;

        public VideoViewHolder(View view) {
            super(view);

            LayoutTransition itemLayoutTransition;
            itemLayoutTransition = new LayoutTransition();
            itemLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

            nameView = (TextView) view.findViewById(R.id.output_text);
            playIcon = (ImageView) view.findViewById(R.id.play_icon);
            menuButton = (ImageView) view.findViewById(R.id.more_button);

            playIcon.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            // The whole row gets this listener too, but its id falls into the default case and
            // does nothing.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, after any inserts that moved the row.
            final int position = getAdapterPosition();

            switch(v.getId()) {
                case R.id.play_icon:
                {
                    playOrOpenItem(position);
                }
                break;
                case R.id.more_button:
                    final PopupMenu popup = new PopupMenu(activity, v);
                    final Menu menu = popup.getMenu();
                    getActivity().getMenuInflater().inflate(R.menu.output_item_menu, menu);
                    MenuItem export = menu.findItem(R.id.action_export);
                    // Export, which runs the move dialog, is offered only to registered users and
                    // only for files under the root dir.
                    if (SettingFragment.registered && isAudioFile) {
                        export.setVisible(true);
                    } else {
                        export.setVisible(false);
                    }

                    // The path is fixed when the menu opens; each action below checks that file.
                    final String path = Utils.recordingPaths.get(position);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            File file = new File(path);
                            // Every action needs the file to still exist and be non-empty;
                            // otherwise only a toast is shown.
                            if (file.exists() && file.length() != 0) {
                                switch(item.getItemId()) {
                                    case R.id.info:
                                        // Media info comes from ffmpeg unless the path contains
                                        // ".txt" or Utils reports the audio as busy; those cases
                                        // fall back to plain file info.
                                        if (!path.contains(".txt") && !Utils.isAudioBusy()) {
                                            Utils.showMediaInfo(MainActivity.ffmpeg, activity, path);
                                        } else {
                                            Utils.showFileInfo(activity, path, "");
                                        }
                                        break;
                                    case R.id.action_rename:
                                        showRenameDialog(position);
                                        break;
                                    case R.id.action_delete:
                                        showDeleteDialog(position);
                                        break;
                                    case R.id.action_export:
                                        showMoveDialog(position);
                                        break;
                                    case R.id.action_share:
                                        if (SettingFragment.registered == false) {
                                            Utils.showToastRes(activity, R.string.msg_purchase_to_save);
                                        } else {
                                            Utils.shareFile(activity, path, isAudioFile);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                Utils.showToastRes(MainActivity.instance, R.string.msg_file_not_exists);
                            }
                            // Returning false leaves the click unconsumed after the action has
                            // been handled.
                            return false;
                        }
                    });

                    popup.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies a file in the background, deletes the source once the copy succeeds, and then swaps
     * the list entry on the main thread.
     */
    class MoveFileTask extends AsyncTask<Void, Void, Void> {
        String sourcePath;
        String targetPath;
        int position;

        MoveFileTask(String sourcePath, String targetPath, int position) {
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.position = position;
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            // The source is kept when the copy fails.
            if (Utils.copyFile(sourcePath, targetPath, false)) {
                new File(sourcePath).delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The entry is found again, as new files may have been listed above it meanwhile.
            position = Utils.recordingPaths.indexOf(sourcePath);
            // A missing entry (-1) or a source that is still present, which happens when the copy
            // failed, leaves the list unchanged.
            if (position >= 0 && !new File(sourcePath).exists()) {
                Utils.recordingPaths.set(position, targetPath);
                adapter.notifyItemChanged(position);
            }
        }
    }
    /**
     * Reads Utils.recordingPaths directly and keeps no copy, so every change to that list must be
     * followed by a notify call.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (Utils.recordingPaths == null) ? 0 : Utils.recordingPaths.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.output_item, parent, false);
            VideoViewHolder videoViewHolder = new VideoViewHolder(view);
            return videoViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            final String path = Utils.recordingPaths.get(position);
            File file = new File(path);
            // Names are cut to 32 characters. Files under the root dir are drawn in orange and all
            // others in black.
            if (file.exists()) {
                String name = file.getName();
                videoViewHolder.nameView.setText(Utils.ellipsize(name, 32));
                videoViewHolder.isAudioFile = Utils.isInRootDir(path);
                if (videoViewHolder.isAudioFile) {
                    videoViewHolder.nameView.setTextColor(Color.rgb(0xf6, 0x84, 0x5c));
                } else {
                    videoViewHolder.nameView.setTextColor(Color.rgb(0x0, 0x0, 0x0));
                }
            } else {
                // A file removed meanwhile still shows its own name, in black, as no audio file.
                videoViewHolder.nameView.setText(Utils.ellipsize(file.getName(), 32));
                videoViewHolder.nameView.setTextColor(Color.rgb(0x0, 0x0, 0x0));
                videoViewHolder.isAudioFile = false;
            }
        }
    }
}
