/*
 * Shows a dialog with two SeekBars that set an InputItem's rate and tempo percentages, each also
 * adjustable one point at a time with +/- buttons. create inflates the layout and registers the
 * Builder as listener for the controls. initBars then sets each bar's span, loads its position
 * from the item and fills both labels. Bar position and percent differ by a fixed offset: the rate
 * bar covers 1 to 200 (progress plus 1) and the tempo bar covers 50 to 200 (progress plus 50).
 * Nothing is written to the item until OK, which saves both values, calls the confirm listener and
 * dismisses.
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

public class RateTempoDialog extends Dialog {

    /**
     * Selectors that tell loadProgress and getValue which bar and offset to use.
     */
    private static int MODE_RATE = 1;
    private static int MODE_TEMPO = 2;

    public RateTempoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {

        private Context context;
        private RateTempoDialog dialog;

        /**
         * Must be set before create; its ratePercent and tempoPercent strings must hold integers,
         * since they are parsed with Integer.valueOf.
         */
        private InputItem item;
        private DialogInterface.OnClickListener confirmListener = null;

        private TextView rateText;
        private TextView tempoText;
        private TextView rateMinusView;
        private TextView ratePlusView;
        private TextView tempoMinusView;
        private TextView tempoPlusView;
        private Button okButton;
        private Button cancelButton;
        private SeekBar rateBar;
        private SeekBar tempoBar;

        public Builder(Context context){
            this.context = context;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                updateLabels();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Inverse of getValue: turns a stored percent string into bar progress. The rate bar is
         * loaded from item.tempoPercent minus 1 and the tempo bar from item.ratePercent minus 50,
         * the same pairing saveValues writes back, so values round-trip unchanged. Integer.valueOf
         * throws NumberFormatException on a null or non-numeric string.
         */
        private int loadProgress(int mode){
            int bar = 0;
            if(mode == MODE_RATE){
                String percent = item.tempoPercent;
                bar = Integer.valueOf(percent) - 1;

            }else if(mode == MODE_TEMPO){
                String percent = item.ratePercent;
                bar = Integer.valueOf(percent) - 50;
            }
            return bar;
        }

        /**
         * Adds the offset back to the current progress, so tempo progress 30 gives 80; any other
         * mode returns 0.
         */
        private int getValue(int mode){
            int value = 0;
            if(mode == MODE_RATE){
                int progress = rateBar.getProgress();
                value = progress + 1;
            }else if(mode == MODE_TEMPO){
                int progress = tempoBar.getProgress();
                value = progress + 50;
            }
            return value;
        }

        /**
         * Writes both bars back with the same field pairing and offsets as loadProgress, so rate
         * progress 99 stores "100".
         */
        private void saveValues(){
            int rateValue = rateBar.getProgress() + 1;
            item.tempoPercent = String.valueOf(rateValue);

            int tempoValue = tempoBar.getProgress() + 50;
            item.ratePercent = String.valueOf(tempoValue);
        }

        /**
         * Each label shows the percent followed by its rounded reciprocal scaled by 10000: tempo
         * 80 gives 10000/80 = 125 and rate 200 gives 50. The smallest values are 1 and 50, so the
         * division never hits zero; the tempo label uses the R.string.x text and the rate label
         * uses R.string.fold.
         */
        private void updateLabels(){
            int tempoValue = getValue(MODE_TEMPO);
            int rateValue = getValue(MODE_RATE);
            int rateCache = Math.round(10000f/rateValue);
            int tempoCache = Math.round(10000f/tempoValue);

            String tempoInfo = tempoValue + "%" + "(" + context.getString(R.string.x)
                    +  tempoCache + ")";
            tempoText.setText(tempoInfo);

            String rateInfo = rateValue + "%" + "(" + context.getString(R.string.fold)
                    + rateCache + ")";
            rateText.setText(rateInfo);
        }

        /**
         * Max must be set before progress, because SeekBar clamps progress to its current max,
         * which is 100 by default; a stored tempo of 200 needs progress 150. setProgress clamps
         * any out-of-range stored value into 0..max, and the labels are filled here because
         * onProgressChanged skips code-driven changes.
         */
        private void initBars(){
            rateBar.setMax(199);
            rateBar.setProgress(loadProgress(MODE_RATE));
            tempoBar.setMax(150);
            tempoBar.setProgress(loadProgress(MODE_TEMPO));

            updateLabels();

        }

        public Builder setConfirmListener(DialogInterface.OnClickListener listener){
            this.confirmListener = listener;
            return this;
        }

        public Builder setItem(InputItem inputItem){
            this.item = inputItem;
            return  this;
        }

        /**
         * Must follow setItem, since initBars reads item.
         */
        public RateTempoDialog create(){
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new RateTempoDialog(context, R.style.Dialog_No_Border);
            View layout = inflater.inflate(R.layout.rate_tempo_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));


            tempoText = (TextView) layout.findViewById(R.id.valueTempo);
            rateText = (TextView) layout.findViewById(R.id.valueRate);

            rateMinusView = (TextView) layout.findViewById(R.id.rateMinusBtn);
            rateMinusView.setOnClickListener(this);
            ratePlusView = (TextView) layout.findViewById(R.id.ratePlusBtn);
            ratePlusView.setOnClickListener(this);

            tempoMinusView = (TextView) layout.findViewById(R.id.tempoMinusBtn);
            tempoMinusView.setOnClickListener(this);
            tempoPlusView = (TextView) layout.findViewById(R.id.tempoPlusBtn);
            tempoPlusView.setOnClickListener(this);

            okButton = (Button) layout.findViewById(R.id.dialogOkBtn);
            okButton.setOnClickListener(this);
            cancelButton = (Button) layout.findViewById(R.id.dialogCancelBtn);
            cancelButton.setOnClickListener(this);

            rateBar = (SeekBar) layout.findViewById(R.id.rateBar);
            rateBar.setOnSeekBarChangeListener(this);
            tempoBar = (SeekBar) layout.findViewById(R.id.tempoBar);
            tempoBar.setOnSeekBarChangeListener(this);

            initBars();
            dialog.setContentView(layout);
            return dialog;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id){
                // The minus and plus cases each step one point, clamp to 0..getMax() and refresh
                // the labels, because onProgressChanged ignores changes made in code.
                case R.id.tempoMinusBtn:
                    int progress = tempoBar.getProgress();
                    progress --;
                    if(progress < 0){
                        progress = 0;
                    }
                    tempoBar.setProgress(progress);
                    updateLabels();
                    break;

                case R.id.tempoPlusBtn:
                    int progress2 = tempoBar.getProgress();
                    progress2++;
                    int max2 = tempoBar.getMax();
                    if(progress2 > max2){
                        progress2 = max2;
                    }
                    tempoBar.setProgress(progress2);
                    updateLabels();
                    break;

                case R.id.rateMinusBtn:
                    int progress3 = rateBar.getProgress();
                    progress3 --;
                    if(progress3 < 0){
                        progress3 = 0;
                    }
                    rateBar.setProgress(progress3);
                    updateLabels();
                    break;

                case R.id.ratePlusBtn:
                    int progress4 = rateBar.getProgress();
                    progress4++;
                    int max4 = rateBar.getMax();
                    if(progress4 > max4){
                        progress4 = max4;
                    }
                    rateBar.setProgress(progress4);
                    updateLabels();
                    break;

                // Cancel dismisses with the item left unchanged.
                case R.id.dialogCancelBtn:
                    dialog.dismiss();
                    break;

                case R.id.dialogHelpBtn:
                    Utils.openFile(context, item.path);
                    break;

                // Saves before notifying, so the listener sees the new values, then dismisses.
                case R.id.dialogOkBtn:
                    saveValues();
                    if(confirmListener != null){
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    break;
            }
        }
    }




}
