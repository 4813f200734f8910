/*
 * Runs speech recognition over an audio file as an Android service. onStartCommand picks a file
 * and range, either from the intent or, after a restart with no intent, from the last saved
 * result. convertAudioToWav turns that file into a mono 16-bit wav with FFmpeg or reuses a cached
 * one, and ASRAsyncTask then cuts the wav into 58-second chunks (29 for engine type 3), sends each
 * chunk to the configured engine and saves each text both in resultList and in the database.
 * Progress lives in static fields shared by the service and its task and is reported to a bound
 * client through AsrServiceCallback.
 */
package com.dortenia.avtools;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortenia.libffmpeg.ExecuteBinaryResponseHandler;
import com.dortenia.libffmpeg.FFmpeg;
import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.ArrayList;

public class AsrService extends Service {

    /**
     * Starts recognition of duration seconds from start in audioFile; retryAsrItem, when not null,
     * is the stored result to overwrite instead of appending new ones. totalDuration must already
     * be set, because the cache check and the progress reports read it. Returns the cached wav
     * path when one is reused, with the task already started; otherwise returns null, and the task
     * is started later by the conversion handler, or never if conversion reports an error.
     */
    private String convertAudioToWav(final String audioFile, final int start, final int duration, AsrResultItem retryAsrItem) {
        // The chunk rate in doInBackground matches this: 8000 Hz for the engines usesBaiduEngine
        // picks and 16000 Hz otherwise.
        int resampleFrequency = 16000;
        if (usesBaiduEngine()) {
            resampleFrequency = 8000;
        }
        Log.d(Utils.logTag, "AsrService: startAudio2Wav: start");
        // Marks a conversion in progress, which postasrAsyncTask reads to tell whether a newer job
        // has begun; each path below clears it again.
        running = true;

        String cachedWav = Utils.findCachedWav(audioFile);
        if (null != cachedWav) {
            // compare the duration of two files, if the difference is within a certain limit, use previous
            int duration2 = Utils.getDurationSeconds(cachedWav);
            // A cached wav is kept only if its length is within 180 seconds of the source. For a
            // 3600 s source, a 3500 s wav (gap 100) is reused, while a 3300 s wav (gap 300) is
            // dropped and the audio is converted again.
            if (Math.abs(totalDuration - duration2) > 60 * 3) {
                Log.d(Utils.logTag, "startAudio2Wav: audio->wav: file exist with big duration difference");
                cachedWav = null;
            }
        }
        if (null != cachedWav) {
            Log.d(Utils.logTag, "startAudio2Wav: use previous wav file");
            running = false;
            asyncTask = new ASRAsyncTask(audioFile, cachedWav, start, duration, retryAsrItem);
            asyncTask.execute();
            return cachedWav;
        } else {
            Log.d(Utils.logTag, "startAudio2Wav: audio->wav firstly");
        }

        // The output name is the source path with every slash turned into an underscore, behind a
        // dot, inside the transcode directory: /sdcard/a.mp3 becomes ._sdcard_a.mp3 there.
        final String audio2wavPath = Utils.transcodeDir + "." + audioFile.replace("/", "_");

        // Decodes the audio only (-vn) to mono 16-bit little-endian PCM wav at resampleFrequency;
        // -y lets it overwrite an earlier output.
        final String[] command_audio2wav =
                {
                        "-i",
                        audioFile,
                        "-y",
                        "-v",
                        "fatal",
                        "-stats",
                        "-threads",
                        "8",
                        "-vn",
                        "-f",
                        "wav",
                        "-acodec",
                        "pcm_s16le",
                        "-ac",
                        "1",
                        "-ar",
                        String.valueOf(resampleFrequency),
                        audio2wavPath
                };

        try {
            ffmpeg.a(command_audio2wav, new ExecuteBinaryResponseHandler() {
                // Reports msg_error and starts no task, so the job stays stopped.
                @Override
                public void a(String s) {
                    running = false;
                    if (null != callback) {
                        callback.onMessage(getString(R.string.msg_error));
                    }
                    Log.d(Utils.logTag, "startAudio2Wav: FAILED with output : " + s);
                }

                @Override
                public void b(String s) {
                    running = false;
                    asyncTask = new ASRAsyncTask(audioFile, audio2wavPath, start, duration, retryAsrItem);
                    asyncTask.execute();
                }

                @Override
                public void a() {
                    Log.d(Utils.logTag, "Started Audio2Wav");
                    if (null != callback) {
                        callback.onStatus(1, totalDuration, getString(R.string.msg_audio_convert));
                    }
                }

                @Override
                public void b() {
                    Log.d(Utils.logTag, "Finished Audio2Wav");
                }

                @Override
                public void c(String s) {
                    currentPosition = Utils.max(1, Utils.parseProgressTime(s));
                    if (null != callback) {
                        callback.onProgress(currentPosition, totalDuration, -2, getString(R.string.msg_audio_convert));
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Nothing is started, so no task runs; the error is reported.
            running = false;
            if (null != callback) {
                callback.onMessage(getString(R.string.msg_error));
            }
            Log.d(Utils.logTag, "Audio2Wav: fail with FFmpegCommandAlreadyRunningException");
        }
        Log.d(Utils.logTag, "AsrService: Audio2Wav: return");
        return null;
    }

    /**
     * Does the recognition off the main thread. Its constructor writes the service's static
     * position fields, so building a task takes over whatever job those fields described.
     * errorResId holds the string resource reported at the end, and retryItem, when set, makes
     * each result overwrite that stored item instead of adding a new one.
     */
    class ASRAsyncTask extends AsyncTask<Void, Integer, Void> {
        private int errorResId = -1;
        private AsrResultItem retryItem = null;
        private XunFeiASR xunFeiClient = null;
        private boolean responseWaiting = false;
        XunFeiASR.RecognizerCallback recognizerCallback = new XunFeiASR.RecognizerCallback() {};

        /**
         * segmentEnd is absolute: a start of 120 with a duration of 300 means positions run from
         * 120 up to 420. segmentInterval is reset to 58 here because doInBackground may lower it
         * to 29.
         */
        ASRAsyncTask(String audioFile, String wavFile, int start, int duration, AsrResultItem asrItem) {
            retryItem = asrItem;
            audioPath = audioFile; //audio file path
            wavPath = wavFile; //audio extracted and transcoded to wav
            segmentStart = start;
            currentPosition = segmentStart;
            segmentEnd = currentPosition + duration;
            segmentInterval = 58;
        }

        /**
         * Pulls the text out of the engine reply by string search: the text runs from just after
         * the first ":[" marker up to the first "],". For {"result":["hello"],"x":1}, begin is 11
         * and end is 16, which gives hello. A missing start marker means index 0 and a missing end
         * marker means the end of the reply. After len drops by one, a start at or past the last
         * character, or at or past the end marker, gives empty text.
         */
        private AsrResultItem saveResult(String segmentResult, int start, int interval) {
            String segmentText = "";
            boolean emptyResult = true;
            if (segmentResult != null && !segmentResult.isEmpty()) {
                emptyResult = false;
            }
            if (emptyResult) {
                segmentText = "";
                Log.e(Utils.logTag, "asrAsyncTask returns empty result, AsrInvervalInSActual=" + AsrIntervalInSActual);
            } else {
                final String ascii_mark = "\":[\"";
                final String ascii_mark_end = "\"],\"";
                int len = segmentResult.length();
                int begin = segmentResult.indexOf(ascii_mark);
                int end = segmentResult.indexOf(ascii_mark_end);
                if (-1 == begin) {
                    begin = 0;
                } else {
                    begin += ascii_mark.length();
                }
                if (-1 == end) {
                    end = len;
                }
                --len;
                if (begin < len && begin < end) {
                    segmentText = segmentResult.substring(begin, end);
                } else {
                    segmentText = "";
                }
                // For engine type 3 only the first of several quoted candidates is kept, so
                // hello","hullo becomes hello; a separator at index 0 leaves the text whole.
                if (segmentText.length() > 0 && usesEnglishEngine()) {
                    final String ascii_mark_end2 = "\",\"";
                    end = segmentText.indexOf(ascii_mark_end2);
                    if (end > 0) {
                        segmentText = segmentText.substring(0, end);
                    }
                }
            }

            // A retry replaces only the text of the stored item and writes start, end and text
            // back by id. A new result takes the next list index, stores interval in its end field
            // as a length, and gets its row id from insertItem.
            AsrResultItem item = null;
            if (retryItem != null) { //record this result to database
                retryItem.text = segmentText;
                dbHelper.updateItem(retryItem);
                item = retryItem;
            } else {
                item = new AsrResultItem(resultList.size(), audioPath, start, interval, segmentText);
                resultList.add(item);
                dbHelper.insertItem(item);
            }
            return item;
        }

        /**
         * Runs after both completion and cancel. It deletes the temporary pcm and wav and resets
         * the shared position state, so isRunning then reports 0. It ends by reporting errorResId.
         * A stopped task that another task, or another job's wav conversion, has replaced leaves
         * that job's state alone.
         */
        private void postasrAsyncTask() {
            if (asyncTask != this && (asyncTask != null || running)) {
                return;
            }
            Log.d(Utils.logTag, "postasrAsyncTask: start");
            File pcmFile = new File(Utils.voice2txtPcmPath);
            if (pcmFile.exists()) {
                pcmFile.delete();
            }
            File wavFile = new File(Utils.voice2txtWavPath);
            if (wavFile.exists()) {
                wavFile.delete();
            }
            audioPath = null;
            wavPath = null;
            totalDuration = 0;
            segmentStart = 0;
            currentPosition = 0;
            segmentEnd = 0;
            if (null != callback) {
                // errorResId holds whichever of msg_success, msg_error or msg_user_terminated
                // doInBackground or terminatedByUser set last.
                callback.onMessage(getString(errorResId));
            }
            asyncTask = null;
            Log.d(Utils.logTag, "postasrAsyncTask: end");
        }

        /**
         * Polled between each slow step of doInBackground; on cancel it also records
         * msg_user_terminated, which the cleanup then reports.
         */
        private boolean terminatedByUser() {
            boolean terminated = false;
            if (isCancelled()) {
                terminated = true;
                errorResId = R.string.msg_user_terminated;
            }
            return terminated;
        }

        /**
         * Loops over the range in chunks: cut a chunk from the wav into raw PCM, measure it for
         * new results, send it to the engine, save the text and advance currentPosition. A missing
         * wav, a failed token fetch or any FFmpeg failure ends with msg_error, and finishing the
         * range sets msg_success.
         */
        protected Void doInBackground(Void... params) {
            // Template for cutting one chunk. Slots 15 (rate), 17 (the -ss start) and 19 (the -t
            // length) are filled on each pass, so the indices below must follow this layout.
            String[] command_audio2pcm =
                    {
                            "-i",
                            wavPath, //audio file after extracting
                            "-y",
                            "-v",
                            "0",
                            "-threads",
                            "8",
                            "-vn",
                            "-f",
                            "u16le",
                            "-acodec",
                            "pcm_s16le",
                            "-ac",
                            "1",  //Audio Channels, 1 for mono, 2 for stereo
                            "-ar",
                            "8000",
                            "-ss",
                            "0",
                            "-t",
                            "0",
                            Utils.voice2txtPcmPath
                    };
            final int mark_index_ss = 17;
            final int mark_index_t = 19;

            // Engine type 3 uses 29-second chunks instead of 58.
            int resampleFrequency = 16000;
            if (usesBaiduEngine()) {
                resampleFrequency = 8000;
                if (usesEnglishEngine()) {
                    segmentInterval = 29;
                }
                // A token is fetched only while BaiduRestAPI.accessToken is empty; an exception
                // ends the task with msg_error before any chunk is cut.
                if (BaiduRestAPI.accessToken.isEmpty()) {
                    Log.d(Utils.logTag, "BaiduRestAPI.getToken: start");
                    try {
                        BaiduRestAPI.fetchAccessToken();
                    } catch (Exception e) {
                        Log.d(Utils.logTag, "BaiduRestAPI.getToken : exception");
                        errorResId = R.string.msg_error;
                        return null;
                    }
                    Log.d(Utils.logTag, "BaiduRestAPI.getToken end");
                }
            }

            if (!new File(wavPath).exists()) {
                errorResId = R.string.msg_error;
            } else if (!terminatedByUser()) {
                String segmentResult;
                boolean emptyResult = true;
                boolean redoFlag = false;
                // Example with start 0, duration 120 and 58-second chunks: passes run at 0, 58 and
                // 116, and the last pass asks for 58 s although only 4 remain.
                while (currentPosition < segmentEnd && !terminatedByUser()) {
                    command_audio2pcm[mark_index_ss] = String.valueOf(currentPosition);
                    command_audio2pcm[mark_index_t] = String.valueOf(segmentInterval);
                    command_audio2pcm[command_audio2pcm.length - 1] = Utils.voice2txtPcmPath;
                    command_audio2pcm[15] = String.valueOf(resampleFrequency);
                    // Blocks this background thread until the cut finishes, then checks its
                    // result.
                    if (!ffmpeg.execute(command_audio2pcm).success) {
                        errorResId = R.string.msg_error;
                        Log.d(Utils.logTag, "ASRAsyncTask: audio->pcm returns error, exit");
                        return null;
                    }
                    if (terminatedByUser()) {
                        return null;
                    }
                    // For new results the return of avtools.reworkpcm becomes the chunk length
                    // actually used. A value of zero or less saves an empty result for a full
                    // chunk and moves on without recognition. Retries always step by
                    // segmentInterval.
                    if (retryItem == null) {
                        AsrIntervalInSActual = avtools.reworkpcm(Utils.voice2txtPcmPath, resampleFrequency, 2, segmentInterval);
                        if (AsrIntervalInSActual <= 0) {
                            Log.d(Utils.logTag, "asrAsyncTask rework returns error, skip current segment");
                            AsrIntervalInSActual = segmentInterval;
                            saveResult("", currentPosition, AsrIntervalInSActual);
                            publishProgress(currentPosition, -1);
                            currentPosition += AsrIntervalInSActual;
                            if (terminatedByUser()) {
                                return null;
                            }
                            continue;
                        }
                    } else {
                        AsrIntervalInSActual = segmentInterval;
                    }
                    segmentResult = null;
                    if (terminatedByUser()) {
                        return null;
                    }
                    // Engine types 0 and 3 send the PCM chunk directly and type 2 sends it to
                    // AliYunASR; every other type first wraps the PCM in a wav at
                    // voice2txtWavPath.
                    if (usesBaiduEngine()) {
                        try {
                            segmentResult = BaiduRestAPI.recognizeFile(Utils.voice2txtPcmPath, usesEnglishEngine());
                        } catch (Exception e) {
                            Log.d(Utils.logTag, "asrAsyncTask for baidu:get exception");
                        }
                    } else if (engineType == 2) { // Aliyun
                        try {
                            segmentResult = AliYunASR.recognizeFile(Utils.voice2txtPcmPath);
                        } catch (Exception e) {
                            Log.d(Utils.logTag, "asrAsyncTask for aliyun:get exception");
                        }
                    } else {
                        // Reads the headerless chunk as raw 16-bit mono at 16000 Hz, which is the
                        // chunk rate for these engines, and copies the samples into a wav
                        // container without re-encoding.
                        final String[] command_pcm2wave =
                                {
                                        "-y",
                                        "-v",
                                        "0",
                                        "-f",
                                        "u16le",
                                        "-acodec",
                                        "pcm_s16le",
                                        "-ac",
                                        "1",
                                        "-ar",
                                        "16000",
                                        "-i",
                                        Utils.voice2txtPcmPath, //from this pcm
                                        "-f",
                                        "wav",
                                        "-acodec",
                                        "copy",
                                        Utils.voice2txtWavPath //to this wav
                                };
                        if (!ffmpeg.execute(command_pcm2wave).success) {
                            errorResId = R.string.msg_error;
                            Log.d(Utils.logTag, "ASRAsyncTask: audio->pcm returns error, exit");
                            return null;
                        }

                        if (terminatedByUser()) {
                            return null;
                        }

                        if (engineType == 1) { // UniSound
                            segmentResult = UniSoundAsrClient.recognizeSpeech(Utils.voice2txtWavPath);
                        } else if (engineType == 254) { // XunFei
                            responseWaiting = false;
                            xunFeiClient.onClick(Utils.voice2txtWavPath);
                            while (!responseWaiting) {
                                try {
                                    Thread.sleep(30);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                    if (terminatedByUser()) {
                        return null;
                    }
                    emptyResult = true;
                    if (segmentResult != null && !segmentResult.isEmpty()) {
                        emptyResult = false;
                    }
                    // An empty reply is retried once at the same position: the loop repeats
                    // without advancing and cuts the chunk again. A second empty reply is saved as
                    // empty text, and redoFlag is reset for the next chunk.
                    if (!redoFlag && emptyResult) {
                        Log.d(Utils.logTag, "ASRAsyncTask: redo " + currentPosition);
                        redoFlag = true;
                        continue;
                    }
                    saveResult(segmentResult, currentPosition, AsrIntervalInSActual);
                    // The second value tells the client which item changed: -1 for a new result,
                    // or the retry item's index.
                    if (retryItem == null) {
                        publishProgress(currentPosition, -1);
                    } else {
                        publishProgress(currentPosition, retryItem.index);
                    }
                    redoFlag = false;

                    // Advances by the length actually used, so the saved start values line up as
                    // 0, 58, 116.
                    currentPosition += AsrIntervalInSActual;
                    if (terminatedByUser()) {
                        return null;
                    }
                }
                errorResId = R.string.msg_success;
            }
            return null;
        }

        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; it reports the start position where
            // the conversion step reported 1.
            Log.d(Utils.logTag, "ASRAsyncTask: onPreExecute start at " + segmentStart + ", end at " + segmentEnd + ", total=" + totalDuration);

            if (null != callback) {
                callback.onStatus(currentPosition, totalDuration, getString(R.string.msg_asr));
            }
            Log.d(Utils.logTag, "ASRAsyncTask: onPreExecute end");
        }

        /**
         * Runs on the main thread with the pair passed to publishProgress; the local
         * currentPosition hides the static field of the same name.
         */
        protected void onProgressUpdate(Integer... values) {
            int currentPosition = values[0];
            int curSegIndex = values[1];
            int progressPercentage = Utils.max(1, currentPosition);

            if (null != callback) {
                callback.onProgress(progressPercentage, totalDuration, curSegIndex, getString(R.string.msg_asr));
            }
        }

        protected void onPostExecute(Void result) {
            postasrAsyncTask();
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel has been requested, so cleanup
         * runs on both paths.
         */
        protected void onCancelled(Void result) {
            postasrAsyncTask();
        }
    }

    //binder
    public class AsrServiceBinder extends Binder {
        public ArrayList<AsrResultItem> getResultList() {
            Log.d(Utils.logTag, "AsrService: getAsrResultList");
            return resultList;
        }

        public void updateItem(AsrResultItem item) {
            Log.d(Utils.logTag, "AsrService: updateAsrDB");
            dbHelper.updateItem(item);
        }

        public void setCallback(AsrServiceCallback cb) {
            callback = cb;
        }

        public String getFileName()
        {
            Log.d(Utils.logTag, "AsrService: getAsrFileName");
            return audioPath;
        }

        /**
         * Empties both the table and the in-memory list, so a later restart without an intent has
         * nothing to resume.
         */
        public void clearHistory() {
            Log.d(Utils.logTag, "AsrService: clearAsrDB");
            dbHelper.clearItems();
            resultList.clear();
        }

        /**
         * running is cleared and the task is dropped before the task's own cleanup runs, so the
         * guard in postasrAsyncTask lets that cleanup go ahead and reset the shared state.
         */
        public void cancelAsr() {
            Log.d(Utils.logTag, "AsrService: cancelAsr()");
            ffmpeg.a();
            running = false;
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }
            if (null != callback) {
                callback.onMessage(getString(R.string.msg_user_terminated));
            }
        }

        /**
         * Returns 2 only while a task is stored, is not cancelled and has both a file and a
         * non-zero total; otherwise it returns 0.
         */
        public int isRunning() {
            Log.d(Utils.logTag, "AsrService: asrIsRunning()");
            return (asyncTask == null || asyncTask.isCancelled() || audioPath == null || totalDuration == 0) ? 0 : 2;
        }

        public int getTotal() {
            Log.d(Utils.logTag, "AsrService: asrProgressTotal()");
            return totalDuration;
        }

        public int getCurrent() {
            Log.d(Utils.logTag, "AsrService: asrProgressCurrent()");
            return currentPosition;
        }
    }

    /**
     * onStatus gets 1 at conversion start or the start position when recognition starts, each time
     * with the total length. onProgress gets a position in seconds, the total and an item index:
     * -2 during conversion, -1 for a new segment, or a retry item's index. onMessage gets the
     * final or error text.
     */
    public interface AsrServiceCallback {
        public void onStatus(int status, int progress, String message);

        public void onProgress(int progress, int total, int itemIndex, String message);

        public void onMessage(String message);
    }

    // engine types 0 and 3 use Baidu
    private boolean usesBaiduEngine() {
        return (engineType == 0) || (engineType == 3);
    }

    private boolean usesEnglishEngine() {
        return (engineType == 3);
    }

    private FFmpeg ffmpeg = null;
    private ASRAsyncTask asyncTask = null;

    private AsrServiceBinder binder = new AsrServiceBinder();
    private AsrServiceCallback callback = null;
    private SharedPreferences prefs;
    /**
     * Read from the PARAM_ENGINE_TYPE preference on every start command, with a default of 1.
     */
    private int engineType = 0;
    private AsrDBOpenHelper dbHelper = null;
    /**
     * Loaded from the database in onCreate and appended by saveResult, so each item's index equals
     * its position in the list; the retryitem extra indexes into it.
     */
    private ArrayList<AsrResultItem> resultList = new ArrayList<AsrResultItem>();

    /**
     * Static, so these outlive this service instance and are shared by it and its task. Each new
     * ASRAsyncTask overwrites them and postasrAsyncTask zeroes them; positions and lengths are in
     * seconds.
     */
    private static boolean running = false;
    private static String audioPath = null;
    private static String wavPath = null;
    private static int totalDuration = 0;
    private static int segmentStart = 0;
    private static int currentPosition = 0;
    private static int segmentEnd = 0;
    private static int segmentInterval = 58;
    private static int AsrIntervalInSActual = 58;
    private Intent currentIntent = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(Utils.logTag, "AsrService: onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(Utils.logTag, "AsrService: onUnbind");
        callback = null;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ffmpeg = FFmpeg.getInstance(getBaseContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Utils.initWorkDirs();
        Log.d(Utils.logTag, "AsrService: onCreate: load previous result");
        dbHelper = new AsrDBOpenHelper(this);
        resultList.clear();
        dbHelper.loadItems(resultList);
        Log.d(Utils.logTag, "AsrService: onCreate done");
    }

    public void onDestroy() {
        Log.d(Utils.logTag, "AsrService: onDestroy");
        super.onDestroy();
        if (asyncTask != null) {
            // Cancelling lets the task's own cleanup run through onCancelled.
            asyncTask.cancel(true);
        }
        asyncTask = null;
    }

    /**
     * A null intent means the platform restarted this sticky service after its process ended; work
     * then resumes right after the last saved result, provided its source file still exists and is
     * not empty. Otherwise the intent names the file, the range and an optional retry index.
     * START_STICKY is returned whenever work is started, so an interrupted job gets that restart.
     */
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(Utils.logTag, "AsrService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        currentIntent = intent;
        engineType = Utils.getIntPref(prefs, "PARAM_ENGINE_TYPE", 1);

        int startMode = Service.START_NOT_STICKY;
        if (intent == null) {
            Log.d(Utils.logTag, "AsrService: onStartCommand with null intent");
            int lastItemIndex = resultList.size();
            if (lastItemIndex == 0) {
                asyncTask = null;
                startMode = Service.START_NOT_STICKY;
            } else {
                --lastItemIndex;
                AsrResultItem lastItem = resultList.get(lastItemIndex);
                String previousPath = lastItem.filename;
                File previousFile = new File(previousPath);
                if (previousFile.exists() && previousFile.length() != 0) {
                    // resume right after the last recognized segment
                    int segStart = lastItem.start;
                    // end holds the segment length, so a last item with start 116 and end 58
                    // resumes at 174 and covers totalDuration minus 174 seconds.
                    int segEnd = segStart + lastItem.end;
                    totalDuration = Utils.getDurationSeconds(previousPath);
                    convertAudioToWav(previousPath, segEnd, totalDuration - segEnd, null);
                    startMode = Service.START_STICKY;
                } else {
                    startMode = Service.START_NOT_STICKY;
                }
            }
        } else {
            Log.d(Utils.logTag, "AsrService: onStartCommand with intent");
            String addedAudio = intent.getStringExtra("filename");
            int segStart = intent.getIntExtra("start", 0);
            int duration = intent.getIntExtra("duration", 0);
            // An index into resultList; the default of -1 means new results are appended.
            int itemIndex = intent.getIntExtra("retryitem", -1);

            // Must be set before convertAudioToWav, which reads totalDuration for its cache check
            // and progress reports.
            totalDuration = Utils.getDurationSeconds(addedAudio);
            if (itemIndex != -1) { //retry
                convertAudioToWav(addedAudio, segStart, duration, resultList.get(itemIndex));
            } else {  //new
                convertAudioToWav(addedAudio, segStart, duration, null);
            }
            startMode = Service.START_STICKY;
        }
        return startMode;
    }
}
