/*
 * Runs audio conversion of the fragment's item list through ConvertService. onCreate binds the
 * service. On connection the binder is stored in a static field and given convertCallback, whose
 * events redraw the progress bar and switch the process button between its cancel and process
 * labels. startProcessing reads that label to either confirm cancellation or ask for an output
 * name; startConversion then hands the items and current settings to the binder before starting
 * the service. If a conversion is already running when the binding arrives,
 * UpdateConvertActivityUIASyncTask restores the list and progress once the views exist.
 */
package com.dortenia.avtools;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioFragment extends InputFragment {

    /**
     * Stays null until onServiceConnected runs, and startConversion and the cancel dialog call it
     * without a check, so both need the binding to have completed first.
     */
    public static ConvertService.ConvertServiceBinder convertBinder=null;

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            convertBinder=(ConvertService.ConvertServiceBinder)service;
            convertBinder.setCallback(convertCallback);
            // The service may still be converting from an earlier fragment instance; the task
            // waits for this fragment's views before copying the service's state into them.
            if(convertBinder.isConverting())  //Show current status
            {
                new UpdateConvertActivityUIASyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    /**
     * While a conversion runs the button shows the cancel label, which startProcessing uses as its
     * only record of whether work is in progress.
     */
    private ConvertService.ConvertServiceCallback convertCallback=new ConvertService.ConvertServiceCallback(){
        @Override
        public void onStarted(int progress,int total){
            // Max is set before progress so the new progress is not clamped to the previous
            // maximum, for example progress 150 against an old max of 100.
            progressBar.setMax(total);
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            processButton.setText(getString(R.string.cancel));
        }
        @Override
        public void onMessage(String message){
            progressBar.setVisibility(View.GONE);
            processButton.setText(getString(R.string.process));
            Utils.showToastShort(activity,message);
            // A null output path means there is no new file to pass on to the output list.
            String fileName=convertBinder.getOutputPath();
            if(fileName!=null) {
                OutputFragment.receiveNewFile(fileName);
            }
        }
        @Override
        public void onProgress(int progress,int total){
            // Reuses onStarted so every progress event also keeps the bar visible and the button
            // on its cancel label.
            onStarted(progress,total);
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        }
    };

    private void startConversion(String outputPath) {
        int presetIndex=SettingFragment.compressLevel;
        int codecIndex=SettingFragment.acodecIndex;
        int combineMode=SettingFragment.combineMode;
        // The binder must hold the input list and settings before startService, because the
        // started service is given nothing through the intent.
        convertBinder.setConvertInput(items,outputPath,codecIndex,presetIndex,combineMode,true);
        Intent intent=new Intent();
        intent.setClass(activity,ConvertService.class);
        activity.startService(intent);
    }

    public void showMessageDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.message_stop_recording))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    convertBinder.cancelConvert();
                                }
                            }
                 )
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public void startProcessing() {
        // The label is compared with matches, so the cancel string is read as a regular
        // expression, not compared literally.
        if(processButton.getText().toString().matches(getString(R.string.cancel))) //Prompt cancel dlg
        {
            showMessageDialog();
        } else {
            // Only one audio conversion may run at once; a busy state shows a toast and no dialog.
            if (Utils.isAudioBusy())
            {
                Utils.showToastRes(activity, R.string.message_audio_converting);
                return;
            }
            // When not registered, the reminder text and dots are put before the filename prompt.
            String caption = (SettingFragment.registered?"":getString(R.string.reminder)+".....")+activity.getString(R.string.prompt_new_filename);
            final EditText input = new EditText(activity);
            SimpleDateFormat ft=new SimpleDateFormat ("yyyy-MM-dd-HH_mm_ss", Locale.ENGLISH);
            if (items.size()>0) {
                // Math.random()*10000 truncated gives 0 to 9999, so a first item named song gets a
                // default such as song-<audio label>-1234.
                int number=(int)(Math.random()*10000);
                input.setText(Utils.getBaseName(items.get(0).path)+"-"+getString(R.string.audio)+"-"+String.valueOf(number));
            } else
                input.setText(ft.format(new Date())+"-"+getString(R.string.audio));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(input);
            builder.setMessage(caption);
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    String filename = input.getText().toString();
                    // An empty name returns before any path is built, so no conversion starts.
                    if (filename.isEmpty()) {
                        Utils.forceShowDialog(di);
                        return;
                    }
                    // Colons, commas, semicolons (ASCII and full-width), newlines, carriage
                    // returns and spaces each become a dash; with mp3 as the selected codec name,
                    // my song,1 gives my-song-1.mp3 before getFullPath.
                    final String outputPath = Utils.getFullPath(filename.replaceAll(":|,|;|，|；|\n|\r| ", "-") + "." + SettingFragment.acodecNames[SettingFragment.acodecIndex]); //Replace separators and whitespace with -
                    // When checkFileName rejects the path, a conflict toast is shown and
                    // startConversion is not reached.
                    if (!Utils.checkFileName(activity, outputPath)) {
                        Utils.showToastRes(activity, R.string.entry_data_overwrite_conflict);
                        Utils.forceHideDialog(di);
                        return;
                    }
                    Utils.forceShowDialog(di);
                      startConversion(outputPath);
                } //OnClick
            });
            builder.setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    Utils.forceShowDialog(di);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    } //startProcessing

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    } //onActivityResult

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one has to
     * exist.
     */
    public AudioFragment(){
        super();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=new Intent(getActivity(),ConvertService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        getActivity().bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE); //If no service created, create.
    } // AudioFragment OnCreate

    /**
     * The service can connect before onCreateView has built the views, so doInBackground polls
     * once a second, for at most 60 seconds, until the progress bar, button and adapter all exist.
     * onPostExecute then runs on the UI thread and still null-checks each view in case the wait
     * timed out.
     */
    public class UpdateConvertActivityUIASyncTask extends AsyncTask<Void, Void, Void> {
        public UpdateConvertActivityUIASyncTask() {
        }
        @Override
        protected Void doInBackground(Void... params) {

            for (int i=60;i>0
                    &&(progressBar==null||processButton==null||adapter==null);i--)
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The fragment's items are replaced by the service's input list so the display matches
            // the conversion actually running.
            items=convertBinder.getInputList();
            if (items!=null&&items.size()>0&&menuButton!=null) menuButton.setVisibility(View.GONE);
            if(adapter!=null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
            if(progressBar!=null) {
                int  t=convertBinder.getProgressTotal();
                int  i=convertBinder.getProgressCurrent();
                progressBar.setMax(t);
                progressBar.setProgress(i);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (processButton!=null)  processButton.setText(getString(R.string.cancel));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Utils.logTag,"AudioFragment:onCreateView");
        showDetails=true;callback=null;
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        setupView(view);
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(Utils.logTag, "AudioFragement: onPause");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate; a service also started with startService keeps
        // running after the unbind.
        activity.unbindService(serviceConnection);
        Log.d(Utils.logTag, "AudioFragement: onDestroy");
    }
}
