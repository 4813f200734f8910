/*
 * Shows a dialog in which the user narrows a time window of an InputItem with a two-thumb
 * RangeSeekBar and fine-step buttons. Builder.create inflates the layout and makes the Builder the
 * listener for every control. restoreSelection then bounds the bar by item.selectionStart and
 * selectionEnd and places the thumbs from the field pair that mode selects. Drags and button
 * presses only move the thumbs and refresh the label. The item is written only when OK is pressed,
 * after which the confirm listener runs and the dialog closes. setItem, and setMode if wanted,
 * must be called before create because create reads both.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class RangePickDialog extends Dialog {

    /**
     * Picks which pair of InputItem fields the dialog edits. MODE_DURATION uses
     * trimmedStart/trimmedEnd; any other value uses startTime/endTime.
     */
    public static int MODE_RANGE = 1;
    public static int MODE_DURATION = 2;

    public RangePickDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds the configuration and, after create, the inflated views; it is also the click and
     * range listener for those views, so the dialog it returns keeps working on this Builder's
     * state.
     */
    public static class Builder implements View.OnClickListener,
            RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

        private Context context;
        private RangePickDialog dialog;

        private String title;
        private InputItem item;
        /**
         * Defaults to 1, the value of MODE_RANGE, so the startTime/endTime pair is edited unless
         * setMode picks MODE_DURATION.
         */
        private int mode = 1;
        /**
         * Seconds added or removed per +/- press; the step button cycles it through 1, 5 and 30
         * and back to 1.
         */
        private int step = 1;
        /**
         * Optional; when null, OK just saves into the item and closes.
         */
        private DialogInterface.OnClickListener confirmListener = null;

        private TextView titleView;
        private TextView rangeText;
        private TextView minMinusView;
        private TextView minPlusView;
        private TextView maxMinusView;
        private TextView maxPlusView;
        private Button okButton;
        private Button cancelButton;
        private RangeSeekBar<Integer> rangeBar;
        private Button helpButton;
        private TextView stepView;

        public Builder(Context context){
            this.context = context;
        }

        /**
         * Reads both thumbs as whole seconds, formats each with InputItem.formatSeconds and joins
         * them with a dash. Both ends are trimmed with the same second argument,
         * item.selectionEnd, so neither end's trimming depends on its own thumb value alone.
         */
        private void updateRangeText(){
            int leftValue = rangeBar.getSelectedMinValue();
            int rightValue = rangeBar.getSelectedMaxValue();
            String left = InputItem.formatSeconds(leftValue);
            String right = InputItem.formatSeconds(rightValue);

            String leftTruncated = InputItem.trimLeadingZeroHours(left, item.selectionEnd);
            String rightTruncated = InputItem.trimLeadingZeroHours(right, item.selectionEnd);
            String info = leftTruncated + "-" + rightTruncated;
            rangeText.setText(info);
        }

        /**
         * The bar's bounds come from the whole selection and are set before the thumbs, so the
         * thumb values are placed inside the new range rather than inside the bar's previous one.
         */
        private void restoreSelection(){
            int minimum = InputItem.parseTimeToSeconds(item.selectionStart);
            int maximum = InputItem.parseTimeToSeconds(item.selectionEnd);
            rangeBar.setRangeValues(minimum ,maximum);
            int left;
            int right;
            // Mode picks the stored pair the thumbs start from; the OK case in onClick writes back
            // to the same pair, so the two branches must stay in step.
            if(mode == MODE_DURATION){
                left = InputItem.parseTimeToSeconds(item.trimmedStart);
                right = InputItem.parseTimeToSeconds(item.trimmedEnd);
            }else{
                left = InputItem.parseTimeToSeconds(item.startTime);
                right = InputItem.parseTimeToSeconds(item.endTime);
            }
            rangeBar.setSelectedMinValue(left);
            rangeBar.setSelectedMaxValue(right);
            // The label is refreshed directly here, as in every button case, instead of relying on
            // the change listener.
            updateRangeText();
        }

        /**
         * Keeps the label in sync while the thumbs are dragged; the values passed in are ignored
         * because updateRangeText reads the bar itself.
         */
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                Integer minValue, Integer maxValue) {
            updateRangeText();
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

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        /**
         * Must run after setItem, since restoreSelection dereferences item. The title is read only
         * here, so setTitle after create leaves the shown text unchanged; mode is read here and
         * again when OK is pressed.
         */
        public RangePickDialog create(){
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new RangePickDialog(context, R.style.Dialog_No_Border);
            View layout = inflater.inflate(R.layout.range_pick_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            titleView = (TextView) layout.findViewById(android.support.design.R.id.title);
            // A null title shows as "null:" because of string concatenation.
            titleView.setText(title + ":");

            rangeText = (TextView) layout.findViewById(R.id.rangeText);

            minMinusView = (TextView) layout.findViewById(R.id.minMinusButton);
            minMinusView.setOnClickListener(this);

            minPlusView = (TextView) layout.findViewById(R.id.minPlusButton);
            minPlusView.setOnClickListener(this);

            stepView = (TextView) layout.findViewById(R.id.stepButton);
            // Pads the step count with four spaces on each side and appends the R.string.s text;
            // the stepButton case rebuilds the label the same way.
            String stepString = "    " + step + context.getString(R.string.s) + "    ";
            stepView.setText(stepString);
            stepView.setOnClickListener(this);

            maxMinusView = (TextView) layout.findViewById(R.id.maxMinusButton);
            maxMinusView.setOnClickListener(this);

            maxPlusView = (TextView) layout.findViewById(R.id.maxPlusButton);
            maxPlusView.setOnClickListener(this);

            okButton = (Button) layout.findViewById(R.id.dialogOkBtn);
            okButton.setOnClickListener(this);

            cancelButton = (Button) layout.findViewById(R.id.dialogCancelBtn);
            cancelButton.setOnClickListener(this);

            helpButton = (Button) layout.findViewById(R.id.dialogHelpBtn);
            helpButton.setOnClickListener(this);

            rangeBar = (RangeSeekBar<Integer>) layout.findViewById(R.id.rangeBar);
            rangeBar.setOnRangeSeekBarChangeListener(this);

            // Thumbs and label are set only after rangeBar has been found and its listener
            // attached.
            restoreSelection();
            dialog.setContentView(layout);
            return dialog;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id){
                // Cancel closes without touching item, so its stored times stay as they were.
                case R.id.dialogCancelBtn:
                    dialog.dismiss();
                    break;
                // Saves the thumbs as formatted times into the pair chosen by mode, then calls the
                // listener with BUTTON_POSITIVE before dismissing, so the listener sees the
                // updated item.
                case R.id.dialogOkBtn:

                    int leftValue = rangeBar.getSelectedMinValue();
                    int rightValue = rangeBar.getSelectedMaxValue();
                    if(mode == MODE_DURATION){
                        item.trimmedStart = InputItem.formatSeconds(leftValue);
                        item.trimmedEnd = InputItem.formatSeconds(rightValue);
                    }else {
                        item.startTime = InputItem.formatSeconds(leftValue);
                        item.endTime = InputItem.formatSeconds(rightValue);
                    }

                    if(confirmListener != null){
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    break;
                // Moves the start thumb back by step with a floor of 0: start 12 with step 5 gives
                // 7, while start 3 gives -2, which becomes 0.
                case R.id.minMinusButton:
                    int leftValue1 = rangeBar.getSelectedMinValue();
                    leftValue1 -= step;
                    if(leftValue1 < 0){
                        leftValue1 = 0;
                    }
                    rangeBar.setSelectedMinValue(leftValue1);
                    updateRangeText();
                    break;
                // Moves the start thumb forward but never past the end thumb: start 58, end 60 and
                // step 5 give 63, which is capped to 60, so the thumbs can meet but not cross.
                case R.id.minPlusButton:
                    int rightValue2 = rangeBar.getSelectedMaxValue();
                    int leftValue2 = rangeBar.getSelectedMinValue();
                    leftValue2 += step;
                    if(leftValue2 > rightValue2){
                        leftValue2 = rightValue2;
                    }
                    rangeBar.setSelectedMinValue(leftValue2);
                    updateRangeText();
                    break;
                // Moves the end thumb back but not below the start thumb: start 40, end 42 and
                // step 30 give 12, which is raised to 40.
                case R.id.maxMinusButton:
                    int leftValue3 = rangeBar.getSelectedMinValue();
                    int rightValue3 = rangeBar.getSelectedMaxValue();
                    rightValue3 -= step;
                    if(leftValue3 > rightValue3){
                        rightValue3 = leftValue3;
                    }
                    rangeBar.setSelectedMaxValue(rightValue3);
                    updateRangeText();
                    break;
                // Moves the end thumb forward, capped at item.getSelectionEndSeconds(): end 95
                // with step 30 and a cap of 110 gives 125, which is cut to 110.
                case R.id.maxPlusButton:
                    int rightValue4 = rangeBar.getSelectedMaxValue();
                    rightValue4 += step;
                    int maxValue = item.getSelectionEndSeconds();
                    if(rightValue4 > maxValue){
                        rightValue4 = maxValue;
                    }
                    rangeBar.setSelectedMaxValue(rightValue4);
                    updateRangeText();
                    break;
                // Cycles the step through 1, 5 and 30 and back to 1, then rewrites the label in
                // the same padded format that create uses.
                case R.id.stepButton:
                    switch (step){
                        case 1:
                            step = 5;
                            break;
                        case 5:
                            step = 30;
                            break;
                        case 30:
                            step = 1;
                            break;
                    }
                    stepView.setText("    " + step + context.getString(R.string.s) + "    ");
                    break;
                case R.id.dialogHelpBtn:
                    Utils.openFile(context, item.path);
                    break;
            }
        }
    }
}
