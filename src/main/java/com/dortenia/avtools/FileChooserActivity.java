/*
 * Lets the user walk external storage folder by folder and return the chosen file paths to the
 * caller. onCreate reads the mode and opens the storage root. showFolder refills the shared
 * entries list, and the adapter builds its rows from entries, hasParent and selectedPaths. A
 * folder click calls showFolder again, and a file click either finishes at once or toggles that
 * file in selectedPaths. OK and Cancel end the activity through finishWith or a cancelled result.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Browses external storage and picks one file, or several when started with the boolean extra
 * "multifile". The result carries "filechoose-file" (the paths joined by '#') and
 * "filechoose-nfile" (true when more than one path is returned).
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Read once in onCreate; decides what a file click does and whether the OK button and the
     * check-box rows exist.
     */
    private boolean multiFile;
    // When the current folder has a parent, entry 0 is that parent, shown as "..".
    private boolean hasParent;
    /**
     * Rows in display order; the adapter reads positions straight from here, so every change must
     * be followed by notifyDataSetChanged.
     */
    private List<File> entries = new ArrayList<File>();
    // Kept across folders, in the order the files were checked.
    private Set<String> selectedPaths = new LinkedHashSet<String>();
    private TextView pathText;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);
        multiFile = getIntent().getBooleanExtra("multifile", false);

        pathText = (TextView) findViewById(R.id.chooser_path);
        ListView listView = (ListView) findViewById(R.id.chooser_list);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.chooser_cancel).setOnClickListener(this);
        View okButton = findViewById(R.id.chooser_ok);
        okButton.setOnClickListener(this);
        // In single-file mode a file click finishes the activity, so only Cancel is needed.
        if (!multiFile) okButton.setVisibility(View.GONE);

        // showFolder uses pathText and adapter, so it can only run after both are set above.
        showFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the folder: folders first, then files, each by name.
     */
    private void showFolder(File folder) {
        entries.clear();
        File parent = folder.getParentFile();
        // At the filesystem root getParentFile gives null, so no ".." row is added and file rows
        // start at position 0.
        hasParent = parent != null;
        if (hasParent) entries.add(parent);
        // listFiles gives null for an unreadable folder; the list then holds only the parent row,
        // if there is one.
        File[] files = folder.listFiles();
        if (files != null) {
            List<File> children = new ArrayList<File>(Arrays.asList(files));
            Collections.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Example: folder "Music" sorts before file "a.mp3" because folders come
                    // first; of files "B.wav" and "a.wav", the case-blind compare puts "a.wav"
                    // first.
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entries.addAll(children);
        }
        pathText.setText(folder.getPath());
        adapter.notifyDataSetChanged();
    }

    private boolean isFolder(int position) {
        // The parent row is recognised by its position, not by isDirectory.
        return (hasParent && position == 0) || entries.get(position).isDirectory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (isFolder(position)) {
            showFolder(file);
        } else if (!multiFile) {
            finishWith(Collections.singletonList(file.getPath()));
        } else {
            String path = file.getPath();
            // remove returns false when the path was not checked, so one click adds it and the
            // next removes it; a path checked again goes to the end of the order.
            if (!selectedPaths.remove(path)) selectedPaths.add(path);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // OK with nothing checked falls through to the cancelled result, as does the Cancel
        // button.
        if (v.getId() == R.id.chooser_ok && !selectedPaths.isEmpty()) {
            finishWith(selectedPaths);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void finishWith(Collection<String> paths) {
        Intent data = new Intent();
        // Example: checking /s/p.wav and then /s/q.wav gives "/s/p.wav#/s/q.wav".
        data.putExtra("filechoose-file", TextUtils.join("#", paths));
        // True only for two or more paths, so the caller can tell one file from a batch.
        data.putExtra("filechoose-nfile", paths.size() > 1);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Folders are plain rows; in multifile mode files are rows with a check box.
     */
    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds, so a recycled convertView always has the layout its row needs;
            // getView relies on this and inflates only when convertView is null.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (multiFile && !isFolder(position)) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = entries.get(position);
            if (convertView == null) {
                int layout = getItemViewType(position) == 1
                        ? android.R.layout.simple_list_item_multiple_choice
                        : android.R.layout.simple_list_item_1;
                convertView = getLayoutInflater().inflate(layout, parent, false);
            }
            // Both built-in layouts have a TextView as their root, which this cast depends on.
            TextView text = (TextView) convertView;
            if (hasParent && position == 0) {
                text.setText("..");
            } else if (file.isDirectory()) {
                text.setText(file.getName() + "/");
            } else {
                text.setText(file.getName());
            }
            // Only type-1 rows have a CheckedTextView root. Their check mark follows
            // selectedPaths, so a file checked earlier shows as checked when its folder is opened
            // again.
            if (convertView instanceof CheckedTextView) {
                ((CheckedTextView) convertView).setChecked(selectedPaths.contains(file.getPath()));
            }
            return convertView;
        }
    }
}
