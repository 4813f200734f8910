/*
 * Builds a borderless dialog that shows four lines of text about a file and one confirm button.
 * The Builder collects the texts and the button's label and listener. create then inflates the
 * file_info_dialog layout, fills it and wires the button. Nothing appears until the caller calls
 * show on the returned dialog.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a file's name, date, size and stream information with one button.
 */
public class FileInfoDialog extends Dialog {

    public FileInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private Context context;
        private String fileName;
        private String date;
        private String size;
        private String streamInfo;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setDate(String date) {
            this.date = date;
            return this;
        }

        public Builder setSize(String size) {
            this.size = size;
            return this;
        }

        public Builder setStreamInfo(String streamInfo) {
            this.streamInfo = streamInfo;
            return this;
        }

        /**
         * The listener is called with BUTTON_POSITIVE; the dialog stays open unless it dismisses it.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public FileInfoDialog create() {
            // Declared final so the button's click handler below can pass this dialog to
            // positiveListener.
            final FileInfoDialog dialog = new FileInfoDialog(context, R.style.Dialog_No_Border);
            View layout = LayoutInflater.from(context).inflate(R.layout.file_info_dialog, null);
            ((TextView) layout.findViewById(R.id.file_info_name)).setText(fileName);
            ((TextView) layout.findViewById(R.id.file_info_date)).setText(date);
            ((TextView) layout.findViewById(R.id.file_info_size)).setText(size);
            ((TextView) layout.findViewById(R.id.file_info_stream)).setText(streamInfo);
            Button button = (Button) layout.findViewById(R.id.file_info_ok);
            button.setText(positiveText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read from the builder when the button is clicked, so one
                    // must be set by then; the dialog is passed as the DialogInterface.
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            // Fields that were never set reach setText as null, so those views show no text.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
