/*
 * Turns the text in the source view into one audio file, chunk by chunk, using one of two engines
 * chosen from the selected speaker setting. startProcessing asks for a file name, then startTTS
 * picks an engine and starts one AsyncTask. Each task repeatedly calls getNextChunk, synthesizes
 * that chunk into the temporary Utils.ttsPcmPath file, and appends or merges it into outputPath.
 * The shared fields textToSpeak, totalLength, processedLength and chunkSize carry the progress
 * between the fragment and the tasks. finishTTS runs once a task ends or is cancelled: it cleans
 * up the temporary and output files, reports the result and resets that state.
 */
package com.dortenia.avtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TTSFragment extends InputFragment {

    // 用于切分文本的标点
    private final static String punctuations = "\uff0c\u3002\uff1b\uff1f\uff01,.;!?";
    /**
     * Used by getNextChunk to try each split character in turn.
     */
    private final static int PUNCTUATION_COUNT = punctuations.length();
    /**
     * Static, so it holds the last confirmed file name across fragment instances. It is set in the
     * name dialog before startTTS and read by the tasks and finishTTS.
     */
    private static String outputPath = null;

    /**
     * Snapshot of the source text taken in startTTS, so later edits to the view do not change a
     * run that is already going. It is cleared in finishTTS.
     */
    public static String textToSpeak = null;
    /**
     * Maximum characters per request: startTTS sets it to 500 for the baidu engine and 1024 for
     * the other one.
     */
    private int chunkSize = 1024;
    private int totalLength = 0;
    /**
     * Characters already synthesized. The tasks advance it by each chunk's length, and
     * getNextChunk starts reading here.
     */
    private int processedLength = 0;

    /**
     * Set to non-null only while a task of that kind has been started and not yet cancelled, so
     * cancelTasks only touches the task that exists.
     */
    private RunBaiduRestAPI baiduTask = null;
    private XunfeiTTS xunfeiTask = null;

    private TextView textView;
    private ScrollView scrollView;
    /**
     * Created in onCreateView and used by XunfeiTTS and cancelTasks.
     */
    private SpeechSynthesizer synthesizer;

//////////////////////////////////////////////////////////////////////////////////////////////////

    // 初始化
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(Utils.logTag, "InitListener init() code = " + code);
            // Only a failed init is shown to the user; success is only logged.
            if (code != ErrorCode.SUCCESS) {
                String res = "\u521d\u59cb\u5316\u5931\u8d25,\u9519\u8bef\u7801\uff1a" + code;
                Utils.showToast(getActivity(), res);
            }
        }
    };

    /**
     * Copies every byte of filePath onto the end of fs in 4 KB reads. It returns 0 after a full
     * copy, and -1 when the file is missing or a read or write throws. fs stays open for the
     * caller.
     */
    private int appendFile(FileOutputStream fs, String filePath) {
        try {
            byte[] buffer = new byte[1024 * 4];
            int byteCount;

            if ((new File(filePath)).exists()) {
                FileInputStream inputStream = new FileInputStream(filePath);
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteCount);
                }
                inputStream.close();
                return 0;
            }
        } catch (Exception e) {
            Log.d(Utils.logTag, "Open/read/write file failed");
            return -1;
        }
        return -1;
    }

    /**
     * Runs on the UI thread from onPostExecute or onCancelled. resid is the message to show, and
     * hasError says whether to discard the output.
     */
    private void finishTTS(int resid, boolean hasError) {
        Log.d(Utils.logTag, "finishTTS: start");
        releaseWakeLock();

        // The temporary per-chunk file is removed in every case, so the next run does not pick up
        // stale audio.
        File file = new File(Utils.ttsPcmPath);
        if (file.exists()) file.delete();

        // On error or cancel, a partly written output file is deleted. On success the file is
        // handed on only if it exists and is non-empty.
        file = new File(outputPath);
        if (hasError) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            // A successful run overrides resid with its own message, so the id passed in by the
            // caller only matters on the error path.
            if (file.exists() && file.length() > 0) {
                OutputFragment.receiveNewFile(outputPath);
                resid = R.string.msg_success_in_create_output_file;
            } else {
                Log.d(Utils.logTag, "finishTTS: get an emptry output file");
                resid = R.string.errmsg_emptry_return_value;
            }
        }

        // Any non-positive resid shows no message.
        if (resid > 0) {
            Utils.showToastRes(activity, resid);
        }

        progressBar.setVisibility(View.GONE);
        processButton.setText(getString(R.string.start_process));

        // Resetting these fields lets the next startTTS begin from zero.
        textToSpeak = null;
        totalLength = 0;
        processedLength = 0;

        Log.d(Utils.logTag, "finishTTS: end");
    }

    /**
     * A speaker value containing "baidu" selects the baidu engine; any other value selects the
     * other engine.
     */
    private String getEngineType() {
        String value = SettingFragment.speakerValues[SettingFragment.ttsSpeaker];
        return value.contains("baidu") ? "baidu" : "xunfei";
    }

    /**
     * Expects names shaped like "lang-region": "zh-CN" gives "zh". A name without '-' makes
     * indexOf return -1, and substring(0, -1) then throws.
     */
    private String getLanguagePart() {
        String name = SettingFragment.speakerNames[SettingFragment.ttsSpeaker];
        return name.substring(0, name.indexOf('-'));
    }

    /**
     * For "zh-CN" this gives "CN". A name without '-' returns the whole name, because indexOf
     * returns -1 and -1 + 1 = 0.
     */
    private String getRegionPart() {
        String name = SettingFragment.speakerNames[SettingFragment.ttsSpeaker];
        return name.substring(name.indexOf('-') + 1);
    }

    /**
     * Must stay in step with getEngineType: the baidu task appends the returned audio as is, while
     * the other task merges WAV segments.
     */
    private String getExtension() {
        String value = SettingFragment.speakerValues[SettingFragment.ttsSpeaker];
        return value.contains("baidu") ? ".mp3" : ".wav";
    }

    private String getSpeakerValue() {
        return SettingFragment.speakerValues[SettingFragment.ttsSpeaker];
    }

    /**
     * Called only after the name dialog has set outputPath. The button text is switched first
     * because startProcessing reads it to tell whether a run is active.
     */
    private void startTTS() {
        Log.d(Utils.logTag, "startTTS: start");
        acquireWakeLock();

        processButton.setText(getString(R.string.stop_process));

        String engine = getEngineType();
        textToSpeak = textView.getText().toString();
        totalLength = textToSpeak.length();
        processedLength = 0;

        // getEngineType returns only "baidu" or "xunfei", so this picks the baidu task, and
        // anything else runs XunfeiTTS.
        if (engine.contains("baidu")) {
            chunkSize = 500;
            baiduTask = new RunBaiduRestAPI();
            baiduTask.execute();
        } else {
            chunkSize = 1024;
            xunfeiTask = new XunfeiTTS();
            xunfeiTask.execute();
        }

        Log.d(Utils.logTag, "startTTS: end");
    }

    /**
     * Returns up to chunkSize characters from processedLength. Except for the final chunk, it cuts
     * after the last split punctuation found. Example: 1200 characters, chunkSize 500, start 0
     * gives end 500; if the latest punctuation is at index 480, the chunk is 481 characters long.
     * If no punctuation is found, all 500 characters are kept. The caller must check that
     * processedLength < totalLength first.
     */
    private String getNextChunk() {
        int end = Utils.min(processedLength + chunkSize, totalLength);
        String chunk = textToSpeak.substring(processedLength, end);
        // The final piece reaches the end of the text, so it is returned whole without trimming.
        if (end != totalLength) {
            int minp = -1;
            for (int i = 0; i < PUNCTUATION_COUNT; ++i) {
                int p = chunk.lastIndexOf(punctuations.charAt(i));
                if (p > minp) {
                    minp = p;
                }
            }
            // minp is the largest index over all the punctuation characters, so the cut happens at
            // the latest split point in the chunk.
            if (minp != -1) {
                chunk = chunk.substring(0, minp + 1);
            }
        }
        return chunk;
    }

    /**
     * Safe to call when nothing is running, because each task reference is null-checked and then
     * cleared.
     */
    private void cancelTasks() {
        if (baiduTask != null) {
            baiduTask.cancel(true);
            baiduTask = null;
        }
        if (xunfeiTask != null) {
            // The synthesizer is stopped before the task is cancelled. cancel(true) interrupts the
            // background thread, so lock.wait in XunfeiTTS ends with InterruptedException.
            synthesizer.stopSpeaking();
            xunfeiTask.cancel(true);
            xunfeiTask = null;
        }
    }

    /**
     * Choosing "yes" cancels the running task; the task's onCancelled then calls finishTTS.
     */
    public void showMessageDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.msg_stop_process))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelTasks();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public void startProcessing() {
        // The button text doubles as the run state: any text other than the start label means a
        // task is active, so the user is asked whether to stop instead of starting a second run.
        if (!processButton.getText().toString().matches(getString(R.string.start_process))) {
            showMessageDialog();
            return;
        }

        final EditText nameInput = new EditText(activity);
        String lang = getLanguagePart();
        String reg = getRegionPart();
        // Unregistered users get an extra tip placed in front of the speaker info.
        String regInfo = SettingFragment.registered ? "" : getString(R.string.msg_output_audio_shortcut_tip) + ".....";
        String message = regInfo + String.format(getString(R.string.tts_item_info_tips), lang, reg);

        // The default name is the current time plus the title string, so that repeated runs get
        // distinct names.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.ENGLISH);
        final Date date = new Date();
        String defaultOutputName = simpleDateFormat.format(date) + "-" + getString(R.string.tts_fragment_title_name);
        nameInput.setText(defaultOutputName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(nameInput);
        builder.setMessage(message);

        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = nameInput.getText().toString();
                // An empty name starts nothing.
                if (name.isEmpty()) {
                    Utils.forceShowDialog(dialog);
                } else {
                    // Colons, commas, semicolons, line breaks, spaces and the listed full-width
                    // separators all become '-' before the extension is added.
                    name = name.replaceAll(":|,|;|\uff0c|\uff1b|\n|\r| ", "-");
                    String fullPathName = Utils.getFullPath(name + getExtension());
                    if (!Utils.checkFileName(activity, fullPathName)) {
                        Utils.showToastRes(activity, R.string.errmsg_invalid_file_path_name);
                        Utils.forceHideDialog(dialog);
                    } else {
                        Utils.forceShowDialog(dialog);
                        // outputPath must be set before startTTS, since the tasks write to it.
                        outputPath = fullPathName;
                        startTTS();
                    }
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.forceShowDialog(dialog);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean validateItems() {
        boolean ok = true;

        if (textView.getText().toString().isEmpty()) {
            Utils.showToastRes(activity, R.string.errmsg_text_is_empty);
            ok = false;
        }
        return ok;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(Utils.logTag, "TTSFragment:onCreateView");

        View view = null;
        callback = null;
        showDetails = false;
        view = inflater.inflate(R.layout.tts_frame, container, false);

        super.setupView(view);

        textView = (TextView) view.findViewById(R.id.text_source);
        scrollView = (ScrollView) view.findViewById(R.id.text_source_sv);

        SpeechUtility.createUtility(getActivity(), "appid=YOUR_XUNFEI_APPID");

        // 语音合成对象
        synthesizer = SpeechSynthesizer.createSynthesizer(getActivity(), initListener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops any background synthesis that is still writing files after the
        // fragment is gone.
        cancelTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    class RunBaiduRestAPI extends AsyncTask<String, Integer, Void> {
        /**
         * Set when the token cannot be obtained or when an exception escapes the loop; read in
         * onPostExecute.
         */
        private boolean hasError = false;

        @Override
        protected Void doInBackground(String... param) {
            FileOutputStream fs = null;
            try {
                Log.d(Utils.logTag, "RunTTSAsyncTask: start doInBackground");
                hasError = false;

                // Fetches a token once if none is cached, then checks again, so a failed fetch
                // ends the run as an error before any file is opened.
                if (BaiduRestAPI.accessToken.isEmpty()) {
                    Log.d(Utils.logTag, "Token is emptry: reget it");
                    BaiduRestAPI.fetchAccessToken();
                }

                if (BaiduRestAPI.accessToken.isEmpty()) {
                    hasError = true;
                    Log.d(Utils.logTag, "Token is still emptry: error");
                    return null;
                }

                if (isCancelled()) {
                    Log.d(Utils.logTag, "TTS is canceled");
                    return null;
                }

                // Opened in append mode, so each chunk's audio is added to the end of outputPath
                // in order.
                fs = new FileOutputStream(outputPath, true);
                Log.d(Utils.logTag, "Everything okay, start TTS");

                while (true) {
                    if (isCancelled()) {
                        Log.d(Utils.logTag, "TTS is canceled");
                        break;
                    }
                    if (processedLength >= totalLength) {
                        Log.d(Utils.logTag, "All text is processed");
                        break;
                    }

                    // Each chunk is synthesized into the temporary file, which is overwritten on
                    // every call.
                    String chunk = getNextChunk();
                    Log.d(Utils.logTag, "Call the service");
                    BaiduRestAPI.synthesize(chunk, Utils.ttsPcmPath);
                    Log.d(Utils.logTag, "Call the service:return");

                    Log.d(Utils.logTag, "Processed the returned audio");
                    File audio = new File(Utils.ttsPcmPath);
                    // A chunk that returns empty audio is skipped without failing the run; its
                    // text still counts as processed below.
                    if (audio.exists() && audio.length() > 0) {
                        appendFile(fs, Utils.ttsPcmPath);
                        Log.d(Utils.logTag, "Processed the returned audio:return");
                    } else {
                        Log.d(Utils.logTag, "The returned audio is emptry!");
                    }

                    // Progress advances by the trimmed chunk's length, not by chunkSize, so the
                    // next chunk starts just after the cut punctuation.
                    processedLength += chunk.length();
                    publishProgress(processedLength);

                    if (isCancelled()) {
                        Log.d(Utils.logTag, "TTS is canceled");
                        break;
                    }
                }

                // Reached both after the last chunk and after a cancel break. In the cancel case,
                // onCancelled runs instead of onPostExecute.
                fs.flush();
                fs.close();
                Log.d(Utils.logTag, "RunTTSAsyncTask: end doInBackground");
            } catch (Exception e) {
                // Any exception marks the run as failed, so finishTTS deletes the partial output.
                hasError = true;
                Log.d(Utils.logTag, "RunTTSAsyncTask: exception");
                try {
                    if (fs != null) fs.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(1);
            progressBar.setMax(totalLength);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (processedLength >= totalLength) {
                progressBar.setProgress(processedLength - 2);
            } else {
                progressBar.setProgress(processedLength);
            }
        }

        @Override
        protected void onPostExecute(Void results) {
            // The message ids passed here are overridden by finishTTS on the success path.
            if (hasError) {
                finishTTS(R.string.errmsg_emptry_return_value, true);
            } else {
                finishTTS(R.string.msg_success_in_create_output_file, false);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(), and discards the partial output.
         */
        @Override
        protected void onCancelled(Void results) {
            finishTTS(R.string.msg_process_cancelled, true);
        }
    }


//////////////////////////////////////////////////////////////////////////////////////////////////

    class XunfeiTTS extends AsyncTask<String, Integer, Void> {

        /**
         * Set from the background loop and from listener callbacks, and read in onPostExecute.
         */
        private boolean hasError = false;
        /**
         * Monitor used to hand control between the background loop and the listener callbacks,
         * because synthesizeToUri returns before the audio is ready.
         */
        private Object lock = new Object();
        // set under lock by releaseLock, so a release that comes before the wait is not lost
        private boolean released = false;
        /**
         * Never reassigned in this class, so doInBackground always takes the branch that matches
         * this value.
         */
        private String engineType = "cloud";

        // 合成监听器
        private SynthesizerListener listener = new SynthesizerListener() {

            @Override
            public void onSpeakBegin() {
            }

            // Progress callbacks are used only to wake the waiting loop after a cancel, so it can
            // notice isCancelled.
            @Override
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                releaseIfCancelled();
            }

            // A pause also wakes the loop, which then goes on to check the temporary file.
            @Override
            public void onSpeakPaused() {
                releaseLock();
            }

            @Override
            public void onSpeakResumed() {
            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                releaseIfCancelled();
            }

            // The normal wake-up for each chunk. An error also marks the run failed and shows the
            // stop dialog.
            @Override
            public void onCompleted(SpeechError error) {
                if (error != null) {
                    hasError = true;
                    showMessageDialog();
                }
                releaseLock();
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        };

        /**
         * Sets released before notify, under the same monitor, so the loop still sees the signal
         * when it comes before lock.wait starts.
         */
        private void releaseLock() {
            synchronized (lock) {
                released = true;
                lock.notify();
            }
        }

        /**
         * Wakes the loop only once cancel() has been called, so ordinary progress callbacks leave
         * it waiting.
         */
        private void releaseIfCancelled() {
            if (isCancelled()) {
                releaseLock();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // With no synthesizer, the run is marked as failed without starting.
            if (synthesizer != null) {

                // Clears earlier parameters before the new ones are set.
                synthesizer.setParameter(SpeechConstant.PARAMS, null);

                // Setting values are scaled by 10: for example ttsSpeed 5 is sent as "50".
                if (engineType.equals(SpeechConstant.TYPE_CLOUD)) {
                    // 设置引擎类型
                    synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
                    // 设置发音人
                    synthesizer.setParameter(SpeechConstant.VOICE_NAME, getSpeakerValue());
                    // 设置合成语速
                    synthesizer.setParameter(SpeechConstant.SPEED, String.valueOf(SettingFragment.ttsSpeed * 10));
                    // 设置合成音调
                    synthesizer.setParameter(SpeechConstant.PITCH, String.valueOf(SettingFragment.ttsTone * 10));
                    // 设置合成音量
                    synthesizer.setParameter(SpeechConstant.VOLUME, String.valueOf(SettingFragment.ttsVolume * 10));
                } else {
                    // 设置引擎类型
                    synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
                    // 设置发音人
                    synthesizer.setParameter(SpeechConstant.VOICE_NAME, "");
                }

                // 设置播放器音频流类型
                synthesizer.setParameter(SpeechConstant.STREAM_TYPE, "3");
                // 设置播放合成音频打断音乐播放
                synthesizer.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");
                // 设置音频格式和保存路径
                synthesizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
                // The engine writes each chunk's WAV to the same temporary path that the loop
                // reads after each wake-up.
                synthesizer.setParameter(SpeechConstant.TTS_AUDIO_PATH, Utils.ttsPcmPath);

                // True only for the first merged chunk, and passed to WavMergeUtils.mergeWav.
                boolean isFirstSegment = true;
                while (true) {
                    if (isCancelled()) {
                        Log.d(Utils.logTag, "TTS is canceled");
                        break;
                    }
                    // Returns rather than breaks, because once all text is done there is nothing
                    // left to do after the loop.
                    if (processedLength >= totalLength) {
                        Log.d(Utils.logTag, "All text is processed");
                        return null;
                    }

                    String chunk = getNextChunk();
                    // Shows progress halfway into the pending chunk while waiting: with 2048 done
                    // and chunkSize 1024, this gives 2560, capped at totalLength.
                    int processedPercent = processedLength + (chunkSize / 2);
                    int progress = Utils.min(totalLength, processedPercent);
                    publishProgress(progress);

                    // A non-zero return ends the run as an error without waiting.
                    int returnValue = synthesizer.synthesizeToUri(chunk, Utils.ttsPcmPath, listener);
                    if (returnValue != 0) {
                        hasError = true;
                        break;
                    } else {
                        try {
                            synchronized (lock) {
                                // Waits until a callback calls releaseLock, then resets released
                                // so the next chunk waits for its own signal.
                                while (!released) {
                                    lock.wait();
                                }
                                released = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            hasError = true;
                            break;
                        }
                    }
                    // Checked after waking, since a cancel or a failed onCompleted is the reason
                    // the wait ended.
                    if (isCancelled() || hasError) {
                        Log.d(Utils.logTag, "TTS is canceled or failed");
                        break;
                    }

                    Log.d(Utils.logTag, "Processed the returned audio");
                    try {
                        File audio = new File(Utils.ttsPcmPath);
                        // Unlike the baidu loop, an empty or missing segment here fails the whole
                        // run.
                        if (!audio.exists() || audio.length() <= 0) {
                            Log.d(Utils.logTag, "The returned audio is emptry!");
                            hasError = true;
                            break;
                        }

                        // Merges the new segment into outputPath before progress advances, so a
                        // failed merge leaves processedLength on this chunk.
                        WavMergeUtils.mergeWav(Utils.ttsPcmPath, outputPath, isFirstSegment);
                        Log.d(Utils.logTag, "Processed the returned audio:return");
                    } catch (Exception e) {
                        hasError = true;
                        Log.d(Utils.logTag, "XunfeiTTS: create output file name exception");
                        break;
                    }

                    // Advances by the trimmed chunk's length, so the next getNextChunk starts just
                    // after the cut point.
                    processedLength += chunk.length();
                    isFirstSegment = false;
                    publishProgress(processedLength);
                }
            } else {
                // 合成失败
                hasError = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(1);
            progressBar.setMax(totalLength);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Uses the value passed in, which is either the midpoint estimate or the real
         * processedLength.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void results) {
            if (hasError) {
                finishTTS(R.string.errmsg_emptry_return_value, true);
            } else {
                finishTTS(R.string.msg_success_in_create_output_file, false);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(), and deletes the partial output.
         */
        @Override
        protected void onCancelled(Void results) {
            finishTTS(R.string.msg_process_cancelled, true);
        }
    }
}
