/*
 * Shows a dialog with one SeekBar and +/- buttons that edits a single percentage of an InputItem,
 * chosen by mode: volume, tempo or rate. create sets the title and the bar's span from mode, loads
 * the current value from the item and shows the label. Changes stay on the bar until OK, which
 * saves the value, calls the confirm listener and dismisses. Volume and tempo map progress 0..199
 * to 1..200 percent, and rate maps 0..150 to 50..200. Call setMode and setItem before create,
 * since both are read there.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekPickDialog extends Dialog {

    /**
     * MODE_VOLUME edits volumePercent, MODE_RATE ratePercent and MODE_TEMPO tempoPercent.
     */
    public static int MODE_VOLUME = 1;
    public static int MODE_RATE = 2;
    public static int MODE_TEMPO = 3;

    public SeekPickDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {

        private Context context;
        private SeekPickDialog dialog;

        private InputItem item;
        /**
         * Defaults to volume. A value that matches no constant leaves the title and max unset,
         * loads progress 0, shows no label and saves nothing on OK.
         */
        private int mode = MODE_VOLUME;
        private DialogInterface.OnClickListener confirmListener = null;


        private TextView titleView;
        private TextView valueText;
        private TextView minusView;
        private TextView plusView;
        private Button okButton;
        private Button cancelButton;
        private SeekBar seekBar;

        public Builder(Context context){
            this.context = context;
        }


        /**
         * Inverse of readProgress: subtracts the mode's offset (1, or 50 for rate) from the stored
         * string, so a ratePercent of "75" gives progress 25. Integer.valueOf throws
         * NumberFormatException on a null or non-numeric string.
         */
        private int loadProgress(){

            int bar = 0;
            if(mode == MODE_VOLUME){
                String percent = item.volumePercent;
                bar = Integer.valueOf(percent) - 1;

            }else if(mode == MODE_TEMPO){
                String percent = item.tempoPercent;
                bar = Integer.valueOf(percent) - 1;

            } else if(mode == MODE_RATE){
                String percent = item.ratePercent;
                bar = Integer.valueOf(percent) - 50;
            }
            return bar;
        }

        /**
         * Adds the mode's offset back, so tempo progress 99 reads as 100.
         */
        private int readProgress(){
            int value = 0;
            int progress = seekBar.getProgress();
            if(mode == MODE_VOLUME){
                value = progress + 1;

            }else if(mode == MODE_TEMPO){
                value = progress + 1;

            } else if(mode == MODE_RATE){
                value = progress + 50;
            }
            return value;
        }

        /**
         * Writes only the field for the current mode, with the same offsets as readProgress; the
         * other percentages are left untouched.
         */
        private void saveValue(){

            int progress = seekBar.getProgress();
            if(mode == MODE_VOLUME){
                progress++;
                item.volumePercent = String.valueOf(progress);
            }else if(mode == MODE_TEMPO){
                progress++;
                item.tempoPercent = String.valueOf(progress);

            } else if(mode == MODE_RATE){
                progress+=50;
                item.ratePercent = String.valueOf(progress);
            }
        }

        /**
         * Volume shows just the percent; tempo and rate add the rounded 10000/value, so 125 gives
         * 80. Values start at 1 or 50, so the division never hits zero.
         */
        private void updateLabel(){
            int value = readProgress();
            if(mode == MODE_VOLUME){
                String text = value+"%";
                valueText.setText(text);

            }else if(mode == MODE_TEMPO){
                int result = Math.round(10000f/value);
                valueText.setText(value + "%" + "(" + context.getString(R.string.x) + result + ")");
            } else if(mode == MODE_RATE){
                int result = Math.round(10000f/value);
                valueText.setText(value + "%" + "(" + context.getString(R.string.fold) + result + ")");
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                updateLabel();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Max is set before progress because SeekBar clamps progress to its current max, 100 by
         * default, which would cut a stored volume of 150 to 101.
         */
        private void initBar(){
            if(mode == MODE_VOLUME){
                seekBar.setMax(199);
            }else if(mode == MODE_TEMPO){
                seekBar.setMax(199);
            }else if(mode == MODE_RATE){
                seekBar.setMax(150);
            }
            seekBar.setProgress(loadProgress());
            updateLabel();

        }

        public Builder setMode(int whichMode){
            this.mode = whichMode;
            return this;
        }

        public Builder setConfirmListener(DialogInterface.OnClickListener listener){
            this.confirmListener = listener;
            return this;
        }

        public Builder setItem(InputItem inputItem){
            this.item = inputItem;
            return  this;
        }

        public SeekPickDialog create(){
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new SeekPickDialog(context, R.style.Dialog_No_Border);
            View layout = inflater.inflate(R.layout.seek_pick_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));


        // The title comes from a string resource picked by mode, with a colon appended.
        titleView = (TextView) layout.findViewById(android.support.design.R.id.title);
            if(mode == MODE_TEMPO){
                titleView.setText(context.getString(R.string.sound_tempo) + ":");
            }else if(mode == MODE_RATE){
                titleView.setText(context.getString(R.string.video_tempo) + ":");
            }else if(mode == MODE_VOLUME){
                titleView.setText(context.getString(R.string.volume) + ":");
            }

            valueText = (TextView) layout.findViewById(R.id.rangeText);

            minusView = (TextView) layout.findViewById(R.id.minMinusButton);
            minusView.setOnClickListener(this);

            plusView = (TextView) layout.findViewById(R.id.maxPlusButton);
            plusView.setOnClickListener(this);

            okButton = (Button) layout.findViewById(R.id.dialogOkBtn);
            okButton.setOnClickListener(this);

            cancelButton = (Button) layout.findViewById(R.id.dialogCancelBtn);
            cancelButton.setOnClickListener(this);


            seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
            seekBar.setOnSeekBarChangeListener(this);

            initBar();
            dialog.setContentView(layout);
            return dialog;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id){
                // Cancel dismisses with the item left unchanged.
                case R.id.dialogCancelBtn:
                    dialog.dismiss();
                    break;
                // Saves first so the listener sees the new value, then dismisses.
                case R.id.dialogOkBtn:

                    saveValue();

                    if(confirmListener != null){
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    break;
                // The minus and plus cases step one point, clamp to 0..getMax() and refresh the
                // label themselves, since onProgressChanged skips code-driven changes.
                case R.id.minMinusButton:
                    int progress = seekBar.getProgress();
                    progress--;
                    if(progress < 0){
                        progress = 0;
                    }
                    seekBar.setProgress(progress);
                    updateLabel();
                    break;
                case R.id.maxPlusButton:
                    int progress2 = seekBar.getProgress();
                    progress2++;
                    int max = seekBar.getMax();
                    if(progress2 > max){
                        progress2 = max;
                    }
                    seekBar.setProgress(progress2);
                    updateLabel();
                    break;
                case R.id.dialogHelpBtn:
                    Utils.openFile(context, item.path);
                    break;
            }
        }
    }


}
