/*
 * Binds the InputItem list shared with InputFragment to rows that each have an add icon, a delete
 * icon and a more icon. The add icon records selectedPosition and opens the add menu. That menu
 * starts the pickers through the host Activity with request codes 1 and 2, so their results return
 * to the Activity. The more menu opens edit dialogs that change the InputItem in place, and
 * confirming refreshes that row. Most row actions are refused while Utils.isAudioBusy() is true.
 */
package com.dortenia.avtools;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class InputRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<InputItem> items = null;
    /**
     * Index of the row whose add icon was tapped; InputFragment inserts new items after it and
     * resets it to NO_POSITION, which means append.
     */
    public  int selectedPosition=RecyclerView.NO_POSITION;
    /**
     * While null, the delete icon removes the row here; otherwise removal is left to onRemoveItem.
     */
    private SaveAllCopyAllCallback callback=null;
    private boolean showDetails=false;

    /**
     * Shown again when the last row is deleted locally.
     */
    private Button menuButton;
    private Activity activity;
    /**
     * Lets anonymous listeners reach the adapter, where this would refer to the listener.
     */
    private InputRecyclerViewAdapter selfAdapter;

    public InputRecyclerViewAdapter(Activity activity, ArrayList<InputItem> items, boolean showDetails,
                                    SaveAllCopyAllCallback callback, Button menuButton) {
        this.activity=activity;
        this.items = items;
        this.showDetails = showDetails;
        this.callback = callback;
        this.menuButton=menuButton;
        this.selfAdapter = this;

    }

    /**
     * Uses the same menu and request codes as InputFragment.showAddMenu, but launches through the
     * activity.
     */
    private  void showAddMenu (View v) {
        PopupMenu popup = new PopupMenu(activity,v);
        Menu menu = popup.getMenu();
        activity.getMenuInflater().inflate(R.menu.menu_add_file, menu);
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

                        activity.startActivityForResult(intent, 1);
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
     * The path is captured when the menu opens. Every choice is refused with a toast if the file
     * is missing or empty, and the listener always returns false.
     */
    private void showItemMenu (View v, final int position) {
        PopupMenu popup = new PopupMenu(activity,v);
        final Menu menu = popup.getMenu();

        MenuInflater menuInflater = activity.getMenuInflater();
        if (showDetails==true)
            menuInflater.inflate(R.menu.menu_file_details, menu);
        else
            menuInflater.inflate(R.menu.menu_file, menu);

        final String path = items.get(position).path;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem menuItem) {
                File file = new File(path);
                if (!file.exists()||file.length()==0) {Utils.showToastRes(MainActivity.instance,R.string.audio_file_error_invalid_duration); return false;}

                int itemId = menuItem.getItemId();
                // The range, duration and volume editors are blocked while audio is busy; the
                // other entries still run.
                if ((itemId==R.id.text_range || itemId==R.id.text_duration
                        || itemId==R.id.text_volume) && Utils.isAudioBusy()) {
                    Utils.showToastRes(activity, R.string.audio_busy_toast); return false;
                }

                switch (menuItem.getItemId()) {
                    case R.id.info:
                        // While busy, plain file info is shown instead of an ffmpeg media probe.
                        if (Utils.isAudioBusy())
                            Utils.showFileInfo(activity,path,"");
                        else
                            Utils.showMediaInfo(MainActivity.ffmpeg,activity,path);
                        break;
                    case R.id.text_range:
                        showRangePickDialog (items.get(position),position);
                        break;
                    case R.id.action_shareto:
                        Utils.shareFile(activity, path,false);
                        break;
                    case R.id.action_open:
                        Utils.openFile(activity, path);
                        break;
                    case R.id.action_copy_all:
                        callback.onSaveAll();
                        break;
                    case R.id.action_save_all:
                        callback.onCopyAll();
                        break;
                    case R.id.text_volume:
                        showSeekPickDialog(items.get(position),position,SeekPickDialog.MODE_VOLUME);
                        break;
                    case R.id.text_tempo_rate:
                        showRateTempoDialog(items.get(position),position);
                        break;
                    case R.id.text_duration:
                        showRangeDurationDialog(items.get(position),position);
                        break;
                }
                return false;
            }
        });
        popup.show();
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items==null)?0:items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        if (showDetails==true)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_input_details, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_input, viewGroup, false);
        InputViewHolder vh = new InputViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        InputViewHolder mViewHolder = (InputViewHolder)viewHolder;
        InputItem item = items.get(i);
        String path = item.path;
        String filename=new File(path).getName();

        mViewHolder.titleText.setText(Utils.ellipsize(filename, 24));
        mViewHolder.rangeText.setText(activity.getString(R.string.menu_find_location)+": "+item.getStartTimeDisplay()+"-"+item.getEndTimeDisplay());
        if (showDetails==true) {
            mViewHolder.durationText.setText(activity.getString(R.string.output_file_duration)+": "+item.getTrimmedStartDisplay()+"/"+item.getTrimmedEndDisplay());
            mViewHolder.volumeText.setText(activity.getString(R.string.action_menu_item_volume)+": "+item.volumePercent+"%");
            mViewHolder.tempoText.setText(activity.getString(R.string.tempo_prompt_rate)+" "+item.tempoPercent+"%/"+item.ratePercent+"%");
        }
    }

    /**
     * The dialog edits the item directly; confirming rebinds the row at the position captured when
     * the menu opened.
     */
    public void showRangePickDialog (final InputItem item,final int position) {
        RangePickDialog.Builder mBuilder = new RangePickDialog.Builder(activity);
        mBuilder.setMode(RangePickDialog.MODE_RANGE);
        mBuilder.setItem(item);
        mBuilder.setConfirmListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selfAdapter.notifyItemChanged(position);
            }
        });
        mBuilder.setTitle(activity.getString(R.string.menu_find_location));
        mBuilder.create().show();
    }

    public void showSeekPickDialog (final InputItem item, final int position, int mode) {
        SeekPickDialog.Builder mBuilder = new SeekPickDialog.Builder(activity);
        mBuilder.setItem(item);
        mBuilder.setMode(mode);
        mBuilder.setConfirmListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //set ui text
                selfAdapter.notifyItemChanged(position);
            }
        });
        mBuilder.create().show();
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setItems(ArrayList<InputItem> mItems) {
        items = mItems;
        this.notifyDataSetChanged();
    }

    /**
     * Same chooser launch as InputFragment's, sent through the activity with request code 2.
     */
    public boolean addFromFileManager(boolean multiple) {
        Log.d(Utils.logTag, "addFromFm");
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("multifile",multiple);
        activity.startActivityForResult(intent, 2);
        return true;
    }

    public void showRangeDurationDialog (final InputItem item,final int position) {
        RangePickDialog.Builder mBuilder = new RangePickDialog.Builder(activity);
        mBuilder.setMode(RangePickDialog.MODE_DURATION);
        mBuilder.setItem(item);
        mBuilder.setTitle(activity.getString(R.string.output_file_duration));
        mBuilder.setConfirmListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selfAdapter.notifyItemChanged(position);
            }
        });
        mBuilder.create().show();
    }

    public void showRateTempoDialog (final InputItem item,final int position) {
        RateTempoDialog.Builder mBuilder = new RateTempoDialog.Builder(activity);
        mBuilder.setItem(item);
        mBuilder.setConfirmListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selfAdapter.notifyItemChanged(position);
            }
        });
        mBuilder.create().show();
    }

    /**
     * The duration, volume and tempo views are looked up only in detail mode and stay null
     * otherwise, matching onBindViewHolder.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText;
        public TextView durationText;
        public TextView rangeText;
        public TextView volumeText;
        public TextView tempoText;

        public ImageView menuIcon, deleteIcon, itemMenuIcon;

        public InputViewHolder(View v) {
            super(v);

            LayoutTransition l = new LayoutTransition();
            l.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0); //this time not matters

            titleText = (TextView) v.findViewById(R.id.text_input_title);
            rangeText = (TextView) v.findViewById(R.id.text_range);
            if (showDetails==true) {
                durationText = (TextView) v.findViewById(R.id.text_duration);
                volumeText = (TextView) v.findViewById(R.id.text_volume);
                tempoText = (TextView) v.findViewById(R.id.text_tempo_rate);
            }
            menuIcon = (ImageView) v.findViewById(R.id.icon_add);
            deleteIcon = (ImageView) v.findViewById(R.id.icon_delete);
            itemMenuIcon = (ImageView) v.findViewById(R.id.icon_more_input);

            menuIcon.setOnClickListener(this);
            deleteIcon.setOnClickListener(this);
            itemMenuIcon.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            // The more icon is exempt because its menu applies its own busy checks per entry.
            if (v.getId()!=R.id.icon_more_input && Utils.isAudioBusy()) {
                Utils.showToastRes(activity, R.string.audio_busy_toast); return;
            }

            switch (v.getId()) {
                case R.id.icon_add:
                    // Recorded before the menu opens so the later add can insert after this row.
                    selectedPosition = position;
                    showAddMenu(v);
                    break;
                case R.id.icon_delete:
                    // With no callback the row is removed here, and emptying the list brings back
                    // the stand-alone add button.
                    if (callback==null) {
                        items.remove(position);
                        selfAdapter.notifyItemRangeRemoved(position, 1);
                        if (items.size()==0) menuButton.setVisibility(View.VISIBLE);
                    } else {
                        callback.onRemoveItem(position);
                    }
                    break;
                case R.id.icon_more_input:
                    showItemMenu(v,position);
                    break;
            }
        }
    }

    /**
     * Implemented by the list's owner; onRemoveItem takes over row deletion from the adapter.
     */
    public interface SaveAllCopyAllCallback {
        void onSaveAll();
        void onCopyAll();
        void onRemoveItem(int position);
    }
}
