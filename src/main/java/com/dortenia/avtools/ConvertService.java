/*
 * Turns one or more audio or video inputs into a single audio file. It builds ffmpeg argument
 * arrays and hands them to the FFmpeg instance one step at a time, and each step's handler starts
 * the next. A client binds, passes the inputs, output path, codec, preset, mode and loop flag
 * through the binder, and then sends a start request that runs startTranscode. Each input is first
 * transcoded to a PCM scratch file under Utils.transcodeDir. The files are then joined end to end
 * and encoded, or mixed one by one onto the longest input; a single input whose format Utils
 * reports is instead stream-copied straight to the output. Job state and progress live in static
 * fields, the running flag gates the chained steps, and finishTranscode resets everything and
 * reports the result through the callback.
 */
package com.dortenia.avtools;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dortenia.libffmpeg.ExecuteBinaryResponseHandler;
import com.dortenia.libffmpeg.FFmpeg;
import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ConvertService extends Service {
    /**
     * The bound client registers this through the binder. onStarted receives progressTotal as its
     * second argument, onProgress receives overall progress and that total, and onMessage receives
     * the localized result string from finishTranscode.
     */
    public interface ConvertServiceCallback {
        void onStarted(int id, int total);
        void onMessage(String msg);
        void onProgress(int progress, int total);
    }
    private ConvertServiceBinder binder = new ConvertServiceBinder();
    /**
     * Null while no client is bound. Every use checks for null, and onUnbind resets it.
     */
    private ConvertServiceCallback callback = null;

    /**
     * These job fields are static, so every instance of the class shares them, and finishTranscode
     * resets them. The chained steps check running before going on, so a cancel stops the chain.
     */
    private static boolean running = false;
    /**
     * Index of the input with the greatest positive duration; it is the base of every mix. It is
     * -1 when idle or when no input has a positive duration.
     */
    private static int longestInputIndex = 0;
    /**
     * progressTotal is the expected work computed in startTranscode. progressDone sums the
     * finished steps, and progressCurrent is the latest position reported within the running step.
     */
    private static int progressTotal = 0;
    private static int progressDone = 0;
    private static int progressCurrent = 0;
    /**
     * The final file. startTranscode may swap its extension, and the last mix or the final encode
     * writes here.
     */
    private static String outputPath = null;
    /**
     * Each preset family has six entries, indexed 0 to 5, and each ARGS string is paired with the
     * CHANNELS and RATES entries at the same index. Those entries repeat its -ac and -ar values
     * for the PCM scratch steps. Bitrates fall as the index rises, except in PCM, whose six
     * entries are identical.
     */
    private static final String[] AAC_ARGS = {
            "-acodec aac -strict experimental -ac 2 -ar 48000 -ab 192k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 44100 -ab 128k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 24000 -ab 64k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 16000 -ab 32k -f mp4",
            "-acodec aac -strict experimental -ac 1 -ar 12000 -ab 16k -f mp4",
            "-acodec aac -strict experimental -ac 1 -ar 8000 -ab 8k -f mp4",
    };
    private static final int[] AAC_CHANNELS = {2, 2, 2, 2, 1, 1};
    private static final int[] AAC_RATES = {48000, 44100, 24000, 16000, 12000, 8000};
    private static final String[] MP3_ARGS = {
            "-acodec libmp3lame -ac 2 -ar 48000 -ab 192k",
            "-acodec libmp3lame -ac 2 -ar 44100 -ab 128k",
            "-acodec libmp3lame -ac 2 -ar 24000 -ab 64k",
            "-acodec libmp3lame -ac 2 -ar 16000 -ab 32k",
            "-acodec libmp3lame -ac 1 -ar 12000 -ab 16k",
            "-acodec libmp3lame -ac 1 -ar 8000 -ab 8k",
    };
    private static final int[] MP3_CHANNELS = {2, 2, 2, 2, 1, 1};
    private static final int[] MP3_RATES = {48000, 44100, 24000, 16000, 12000, 8000};
    private static final String[] AMR_ARGS = {
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 12.2k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 10.2k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 7.4k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 6.7k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 5.9k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 4.75k",
    };
    private static final int[] AMR_CHANNELS = {1, 1, 1, 1, 1, 1};
    private static final int[] AMR_RATES = {8000, 8000, 8000, 8000, 8000, 8000};
    private static final String[] PCM_ARGS = {
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
    };
    private static final int[] PCM_CHANNELS = {1, 1, 1, 1, 1, 1};
    private static final int[] PCM_RATES = {16000, 16000, 16000, 16000, 16000, 16000};
    /**
     * Set by setConvertInput. codecArgs, channelArg and rateArg come from applyPreset, and
     * outputExtension is non-null only on the stream-copy path.
     */
    private ArrayList<InputItem> inputs = null;
    private String codecArgs = null;
    private String channelArg;
    private String rateArg;
    private String outputExtension = null;
    private int codecType;
    /**
     * Mode 1 with more than one input selects mixing; any other case transcodes to raw PCM for
     * joining or for a single encode.
     */
    private int mode;
    private boolean loop;
    private int presetIndex;
    
    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    private FFmpeg ffmpeg = null;

    /**
     * Mixes scratch file wavIndex onto the longest input's scratch file, one overlay per call.
     * convertInputIndex counts mix steps from 1, and the step where it equals wavTotal-1 is the
     * last. Non-last steps write to wavTotal.wav and chain the next step; the last encodes to
     * outputPath. Example with 3 inputs and longest index 1: mixInput(0,1,3) writes 3.wav,
     * replaceFile makes it the new 1.wav, the next index 1 is the base so it becomes 2, and
     * mixInput(2,2,3) encodes to outputPath.
     */
    private int mixInput(final int wavIndex, final int convertInputIndex, final int wavTotal) {
        Log.d(Utils.logTag, "mixInput: start on wav file "+String.valueOf(wavIndex)+".wav...");
        final String amovie = Utils.transcodeDir+String.valueOf(wavIndex)+".wav";
        final String longest = Utils.transcodeDir+String.valueOf(longestInputIndex)+".wav";
        final String output = Utils.transcodeDir+String.valueOf(wavTotal)+".wav";
        // Input [0] is the longest file, and amovie loads the overlay as [s]. The code passes
        // loop=0 when looping is on, which repeats the overlay without end, and loop=1 otherwise.
        // duration=first cuts the mix to the longest file's length.
        String amix = "-y -v fatal -stats -threads 8 -i "+longest+
                " -filter_complex amovie="+amovie+":loop="+String.valueOf(loop?0:1)+"[s];[0][s]amix=duration=first";
        String cmd = amix;
        // Intermediate mixes stay wav PCM at the preset channels and rate, so the next mix step
        // can read them as its base.
        if (!isLastInput(convertInputIndex, wavTotal))
            cmd += (" -f wav -acodec pcm_s16le "+channelRateArgs()+" "+output);
        else
            cmd += (" "+codecArgs+" output");
        String[] acmd = cmd.split(" ");
        if (isLastInput(convertInputIndex, wavTotal)) {
            acmd[acmd.length-1] = outputPath;
        }
        try {
            ffmpeg.a(acmd , new ExecuteBinaryResponseHandler() {
                @Override
                public void a() {
                    Log.d(Utils.logTag, "Started AudioTranscode");
                }

                @Override
                public void b() {
                    Log.d(Utils.logTag, "Finished AudioTranscode");

                    // Skipped after a cancel, which has already cleaned up.
                    if (running) {
                        if (!isLastInput(convertInputIndex, wavTotal)) {
                            // Adds the finished mix to the done work before the next step starts
                            // reporting.
                            progressDone += progressCurrent;
                            // Drops the overlay and puts the mix result under the longest input's
                            // name, so the next step mixes onto the accumulated result.
                            replaceFile(amovie, longest, output);
                            int nextIndex = wavIndex + 1;
                            // the longest input is the mix base, so it is skipped
                            if (longestInputIndex == nextIndex) {
                                nextIndex += 1;
                            }
                            mixInput(nextIndex, convertInputIndex+1, wavTotal);
                        } else {
                            finishTranscode(R.string.txtConverted, false);
                        }
                    }
                }

                @Override
                public void b(String s) {
                    Log.d(Utils.logTag, "SUCCESS on AudioTranscode");
                }

                @Override
                public void a(String m) {
                    // This override ends the job as failed and deletes the partial output and
                    // scratch files.
                    Log.d(Utils.logTag, "FAILED with output : " + m);
                    finishTranscode(R.string.txtConvertFailed, true);
                }

                @Override
                public void c(String l) {
                    parseProgress(l);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // On FFmpegCommandAlreadyRunningException the job also ends as failed.
            Log.d(Utils.logTag, "convertInput: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.txtConvertFailed, true);
        }
        Log.d(Utils.logTag, "convertInput: return");
        return 0;
    }

    /**
     * Builds one comma-separated -af chain in the fixed order volume, fade, tempo, rate. seq
     * counts the filters added so far and decides whether a comma is needed. Returns null when no
     * filter applies, so transcodeInput can leave -af out.
     */
    private String buildFilter(InputItem item) {
        StringBuffer cmd = new StringBuffer();
        int seq = 0;

        // matches needs the whole string to equal 100. For example, "50" gives volume=0.5.
        if (!item.volumePercent.matches("100")) {
            cmd.append("volume="+String.valueOf(Float.valueOf(item.volumePercent)/100.0f));
            seq ++;
        }

        String fade;
        // Fade lengths are whole seconds measured from startTime. With startTime 10, trimmedStart
        // 13, trimmedEnd 40 and endTime 45, fadein is 3, fadefrom is 30 and fadeout is 5, which
        // gives afade=t=in:ss=0:d=3,afade=t=out:st=30:d=5.
        int fadein = InputItem.parseTimeToSeconds(item.trimmedStart)-InputItem.parseTimeToSeconds(item.startTime);
        int fadefrom = InputItem.parseTimeToSeconds(item.trimmedEnd)-InputItem.parseTimeToSeconds(item.startTime);
        int fadeout = InputItem.parseTimeToSeconds(item.endTime)-InputItem.parseTimeToSeconds(item.trimmedEnd);
        // A zero or negative length means no fade on that side.
        if (fadein > 0 && fadeout > 0) {
            fade = String.format("afade=t=in:ss=0:d=%1$d,afade=t=out:st=%2$d:d=%3$d", fadein, fadefrom, fadeout);
        } else if (fadein > 0) {
            fade = String.format("afade=t=in:ss=0:d=%1$d", fadein);
        } else if (fadeout > 0) {
            fade = String.format("afade=t=out:st=%1$d:d=%2$d", fadefrom, fadeout);
        } else {
            fade = "";
        }
        if (!fade.isEmpty()) {
            if (seq > 0)
                cmd.append(",");
            cmd.append(fade);
            seq++;
        }

        if (!item.tempoPercent.matches("100")) {
            // Tempo is clamped from below at 0.5, so "25" becomes atempo=0.5.
            float tempo = Float.valueOf(item.tempoPercent)/100.0f;
            if (tempo < 0.5f)
                tempo = 0.5f;
            if (seq > 0)
                cmd.append(",");
            cmd.append("atempo="+String.valueOf(tempo));
            seq ++;
        }
        if (!item.ratePercent.matches("100")) {
            // asetrate relabels the sample rate reported by Utils.getAudioSampleRate, which
            // changes pitch and speed together. A 44100 Hz source at "110" gives asetrate=48510;
            // the later -ar option resamples the result to the preset rate.
            float pitch = Float.valueOf(item.ratePercent)/100.0f;
            int rate = Utils.getAudioSampleRate(item.path, ffmpeg);
            int newRate = (int) (rate*pitch);
            if (seq > 0)
                cmd.append(",");
            cmd.append("asetrate="+String.valueOf(newRate));
            seq ++;
        }

        String filter = seq > 0?cmd.toString():null;

        return filter;
    }

    /**
     * Fills codecArgs, channelArg and rateArg from the tables. Any other type leaves them
     * unchanged, and an index outside 0 to 5 makes the array access throw.
     */
    private void applyPreset(int type, int index) {
        switch (type) {
            case 0: // mp3
                codecArgs = MP3_ARGS[index];
                channelArg = String.valueOf(MP3_CHANNELS[index]);
                rateArg = String.valueOf(MP3_RATES[index]);
                break;
            case 1: // aac
                codecArgs = AAC_ARGS[index];
                channelArg = String.valueOf(AAC_CHANNELS[index]);
                rateArg = String.valueOf(AAC_RATES[index]);
                break;
            case 2: // amr
                codecArgs = AMR_ARGS[index];
                channelArg = String.valueOf(AMR_CHANNELS[index]);
                rateArg = String.valueOf(AMR_RATES[index]);
                break;
            case 3: // pcm
                codecArgs = PCM_ARGS[index];
                channelArg = String.valueOf(PCM_CHANNELS[index]);
                rateArg = String.valueOf(PCM_RATES[index]);
                break;
        }
    }

    /**
     * Copies the given input's audio stream to outputPath without re-encoding, trimmed by the
     * item's start and duration. The container is mp4 for an m4a extension and mp3 otherwise. This
     * is the only step of the stream-copy path, and it ends the job from b(String) rather than
     * chaining.
     */
    private void extractAudio(int input, int inputTotal, boolean debug) {
        Log.d(Utils.logTag, "extractAudio: enter");
        InputItem item = inputs.get(input);
        Log.d(Utils.logTag, "Exact audio from file "+item.path+"...");
        String[] cmd = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()), "-t", String.valueOf(item.getDurationSeconds()),
                "-i", item.path, "-y", "-vn", "-v", "fatal", "-stats", "-threads", "8",
                "-acodec", "copy", "-f",
                ( outputExtension.matches("m4a") ? "mp4" : "mp3"), outputPath
        };



        try {
            ffmpeg.a(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void a() {
                    Log.d(Utils.logTag, "Started extractAudio");
                }

                @Override
                public void b() {
                    Log.d(Utils.logTag, "Finished extractAudio");
                }

                @Override
                public void b(String s) {
                    Log.d(Utils.logTag, "SUCCESS on extractAudio");
                    finishTranscode(R.string.txtConverted, false);
                }

                @Override
                public void a(String m) {
                    Log.d(Utils.logTag, "FAILED with output : " + m);
                    finishTranscode(R.string.txtConvertFailed, true);
                }

                @Override
                public void c(String l) {
                    parseProgress(l);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "extractAudio: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.txtConvertFailed, true);
        }
        Log.d(Utils.logTag, "extractAudio: return");
    }

    /**
     * Final step for success, failure and cancel. The flag removes the partial file at outputPath.
     * Once an earlier call has cleared inputs, only 0.wav is left to remove.
     */
    private void finishTranscode(int resultId, boolean shouldDeleteInputs) {
        Log.d(Utils.logTag, "finishTranscode:start");
        if (shouldDeleteInputs && outputPath != null) {
            File oldFile = new File(outputPath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        // Scratch files run from 0.wav to wavTotal.wav inclusive, because a mix writes its
        // intermediate result one index past the inputs.
        int wavTotal = inputs == null ? 0 : inputs.size();
        for (int n = 0; n <= wavTotal; n++) {
            String scratchWav = Utils.transcodeDir + String.valueOf(n) + ".wav";
            File file = new File(scratchWav);
            if (file.exists()) {
                file.delete();
            }
        }

        // The client gets the result string before the fields are cleared.
        if (this.callback != null) {
            this.callback.onMessage(getString(resultId));
        }
        // Clearing running here stops any pending step that checks it, and the static fields are
        // then ready for the next job.
        progressTotal = 0;
        progressCurrent = 0;
        progressDone = 0;
        longestInputIndex = -1;
        running = false;
        outputPath = null;
        outputExtension = null;
        inputs = null;
        Log.d(Utils.logTag, "finishTranscode:end");
    }

    /**
     * Deletes tempFileName and src, then renames dst to src. Deleting src first frees the name for
     * the rename, and missing files are skipped.
     */
    private void replaceFile(String tempFileName, String src, String dst) {
        File oldFile = new File(tempFileName);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        oldFile = new File(src);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        oldFile = new File(dst);
        if (oldFile.exists()) {
            oldFile.renameTo(new File(src));
        }
    }

    /**
     * Appends 1.wav through (wavTotal-1).wav, in index order, onto 0.wav and deletes each one
     * after copying. The result plays the inputs end to end because the transcode step wrote them
     * as headerless raw PCM. Returns 0, the index of the joined file, or -1 on any exception.
     */
    private int concatWavFiles(int wavTotal) {
        int result = -1;
        String outWav = Utils.transcodeDir + "0.wav";
        // Append mode keeps the first input's samples at the start.
        try (FileOutputStream ostream = new FileOutputStream(outWav, true)) { // append mode
            int count;
            byte[] buf = new byte[4096];
            for (int n = 1; n < wavTotal; n++) {
                String inWav = Utils.transcodeDir+n+".wav";
                File infile = new File(inWav);
                // A missing scratch file is skipped instead of failing the join.
                if (!infile.exists()) {
                    continue;
                }
                try (FileInputStream istream = new FileInputStream(inWav)) {
                    while ((count = istream.read(buf)) != -1) {
                        // Only the count bytes just read are written, so the last partial buffer
                        // adds no padding.
                        ostream.write(buf, 0, count);
                    }
                }
                infile.delete();
            }
            result = 0;
        } catch (Exception e) {
            Log.d(Utils.logTag, "Open/read/write file failed");
            result = -1;
        }
        return result;
    }

    /**
     * Transcodes one input to a PCM scratch file named by its index, trimmed by the item's start
     * and duration and set to the preset channels and rate. The handler then chains to the next
     * input. After the last input it starts the mix (wav scratch files) or the join (raw files); a
     * single input goes straight to convertOutput(0).
     */
    private void transcodeInput(final int inputIndex, final int inputTotal, final boolean transcodeToWav) {
        Log.d(Utils.logTag, "convertInput: start");
        InputItem item = inputs.get(inputIndex);
        Log.d(Utils.logTag, "Transcode file "+item.path+"...");
        String audioFilters = buildFilter(item);
        String[] cmd = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()), "-t", String.valueOf(item.getDurationSeconds()),
                "-i", inputs.get(inputIndex).path, "-y", "-v", "fatal", "-stats", "-threads", "8",
                "-vn", "-f", (transcodeToWav ? "wav" : "u16le"), "-acodec", "pcm_s16le", "-ac",
                channelArg, "-ar", rateArg, Utils.transcodeDir+inputIndex+".wav"
        };
        String[] cmdf = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()), "-t", String.valueOf(item.getDurationSeconds()),
                "-i", inputs.get(inputIndex).path, "-y", "-v", "fatal", "-stats", "-threads", "8",
                "-vn", "-f", (transcodeToWav ? "wav" : "u16le"), "-acodec", "pcm_s16le", "-ac",
                channelArg, "-ar", rateArg, "-af", audioFilters, Utils.transcodeDir+inputIndex+".wav"
        };
        // The two arrays differ only by -af and its filter string.
        String[] acmd = audioFilters!= null ? cmdf : cmd;

        try {
            ffmpeg.a(acmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void a() {
                    Log.d(Utils.logTag, "Started AudioTranscode");
                }

                @Override
                public void b() {
                    Log.d(Utils.logTag, "Finished AudioTranscode");
                    if (running) {
                        // progressCurrent now holds this input's last reported position, which
                        // becomes finished work.
                        progressDone += progressCurrent;
                        if (inputTotal == 1) {
                            convertOutput(0);
                        } else {
                            if (inputIndex+1 < inputTotal) {
                                transcodeInput(inputIndex + 1, inputTotal, transcodeToWav);
                            } else {
                                if (transcodeToWav) {
                                    Log.d(Utils.logTag, "Finished all input files wav convert, now do the mix");
                                    // The first overlay is index 0 unless index 0 is the longest
                                    // input, since that input is the base.
                                    int mixidx = longestInputIndex == 0 ? 1:0;
                                    mixInput(mixidx, 1, inputTotal);
                                } else {
                                    Log.d(Utils.logTag, "Finished all input files wav convert, now do the concat");
                                    // doInBackground does the byte copying on a background thread,
                                    // and onPostExecute then continues the job.
                                    new ConcatInputAsyncTask(inputTotal).execute(new String[0]);
                                }
                            }
                        }
                    }
                }

                @Override
                public void b(String s) {
                    Log.d(Utils.logTag, "SUCCESS on AudioTranscode");
                }

                @Override
                public void a(String m) {
                    Log.d(Utils.logTag, "FAILED with output : " + m);
                    finishTranscode(R.string.txtConvertFailed, true);
                }

                @Override
                public void c(String l) {
                    parseProgress(l);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "convertInput: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.txtConvertFailed, true);
        }
        Log.d(Utils.logTag, "convertInput: return");
    }

    /**
     * result doubles as the wav index for convertOutput, with -1 meaning failure.
     */
    public class ConcatInputAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * doInBackground fills result and onPostExecute reads it; fileCount is the number of
         * inputs.
         */
        private int result = 0;
        private int fileCount = 0;
        public ConcatInputAsyncTask(int fileCount) {
            this.fileCount = fileCount;
        }

        @Override
        protected String doInBackground(String... params) {
            result = 0;
            Log.d(Utils.logTag, "ConcatInputAsyncTask: doInBackground:start");
            result = concatWavFiles(fileCount);
            Log.d(Utils.logTag, "ConcatInputAsyncTask: doInBackground:end");
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.d(Utils.logTag, "ConcatInputAsyncTask: onPostExecute: outWav="+result);
            // A cancel during the join stops here, before any encode starts.
            if (!running) {
                return;
            }
            if (result >= 0) {
                convertOutput(result);
            } else {
                finishTranscode(R.string.txtConvertFailed, true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Turns a progress line into overall progress. A nonzero value from Utils.parseProgressTime
     * becomes progressCurrent and is added to progressDone. The sum is held at progressTotal-2
     * once it reaches the total, so the client never sees completion before finishTranscode.
     * Example: total 150, done 110 and a line value of 45 give 155, which is reported as 148. A
     * value of 0 is ignored.
     */
    private void parseProgress(String line) {
        int progress = Utils.parseProgressTime(line);
        if (progress != 0) {
            progressCurrent = progress;
            progress += progressDone;
            if (progress >= progressTotal && progressTotal > 2) {
                progress = progressTotal-2; // never reach finish;
            }
            if (callback != null) {
                callback.onProgress(progress, progressTotal);
            }
        }
    }

    /**
     * mixInput passes its mix step count here, so with n inputs the step numbered n-1 is the last.
     */
    private boolean isLastInput(int inputIndex, int inputTotal) {
        return inputIndex == inputTotal-1;
    }

    /**
     * Encodes scratch file wavIndex to outputPath with the preset codec. A negative index means
     * the join failed, and the job ends without deleting outputPath. The input side names the
     * format, codec, channels and rate because the raw scratch file carries no header describing
     * them.
     */
    private void convertOutput(int wavIndex) {
        Log.d(Utils.logTag, "convertOutput: start");
        if (wavIndex < 0) {
            finishTranscode(R.string.txtConvertFailed, false);
            Log.d(Utils.logTag, "combineInput: fail");
        } else {
            String cmd = "-y -v fatal -stats -f u16le -acodec pcm_s16le " + channelRateArgs() + " -i " +
                    Utils.transcodeDir + wavIndex + ".wav " + codecArgs + " output";
            String[] acmd = cmd.split(" ");
            // The same placeholder swap as in mixInput keeps outputPath a single argument.
            acmd[acmd.length - 1] = outputPath;
            try {
                ffmpeg.a(acmd, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void a() {
                        Log.d(Utils.logTag, "Started AudioTranscode");
                    }

                    @Override
                    public void b() {
                        Log.d(Utils.logTag, "Finished AudioTranscode");
                    }

                    @Override
                    public void b(String s) {
                        Log.d(Utils.logTag, "convertOutput: SUCCESS");
                        finishTranscode(R.string.txtConverted, false);
                    }

                    @Override
                    public void a(String m) {
                        Log.d(Utils.logTag, "convertOutput: FAILED with output : " + m);
                        finishTranscode(R.string.txtConvertFailed, true);
                    }

                    @Override
                    public void c(String l) {
                        parseProgress(l);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                Log.d(Utils.logTag, "combineInput: fail with FFmpegCommandAlreadyRunningException");
                finishTranscode(R.string.txtConvertFailed, false);
            }
            Log.d(Utils.logTag, "combineInput: return");
        }
    }


    /**
     * For example, mp3 preset 1 gives "-ac 2 -ar 44100". Both the mix output and the raw input of
     * convertOutput use this, so the two sides agree.
     */
    private String channelRateArgs() {
        return "-ac "+channelArg+" -ar "+rateArg;
    }

    /**
     * Requires setConvertInput to have run, since this reads inputs, outputPath and the preset
     * fields. Finds the longest input and the total duration, skipping items whose duration is not
     * positive, then sets progressTotal and starts the first step.
     */
    private void startTranscode() {
        Log.d(Utils.logTag, "startAudioTranscodeMain: start");
        int inputTotal = inputs.size();
        longestInputIndex = -1;
        outputExtension = null;
        int longest = 0;
        int duration = 0;
        for (int n = 0; n < inputTotal; n++) {
            InputItem item = inputs.get(n);
            int length = item.getDurationSeconds();
            if (length <= 0) {
                continue;
            }
            // Only a single input is probed with Utils.getAudioFormat, and a non-null result
            // selects the stream-copy path.
            if (inputTotal == 1) {
                outputExtension = Utils.getAudioFormat(item.path, ffmpeg);
            }
            if (longest < length) {
                longest = length;
                longestInputIndex = n;
            }
            duration += length;
        }
        // For stream copy, progress covers one pass and the output's extension is swapped:
        // song.mp3 with format m4a becomes song.m4a. outputPath needs a '.' here.
        if (outputExtension != null) {
            progressTotal = duration;
            int dot = outputPath.lastIndexOf('.');
            outputPath = outputPath.substring(0, dot)+"."+outputExtension;
        } else if (mode == 0) {
            progressTotal = 2 * duration;
        } else {
            // Mix path: one pass over every input, plus each of the inputTotal-1 mix steps running
            // for the longest input's length. Durations 10, 40 and 20 give 2*40+70 = 150.
            progressTotal = Utils.max(1, inputTotal-1) *longest + duration;
        }
        progressCurrent = 0;
        running = true;
        if (callback != null) {
            callback.onStarted(1, progressTotal);
        }
        if (outputExtension != null) {
            extractAudio(0, inputTotal, false);
        } else {
            // Wav scratch files are used only when mixing more than one input.
            transcodeInput(0, inputTotal, mode==1 && inputTotal>1);
        }
    }

    public ConvertService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(Utils.logTag, "ConvertService: onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every step uses this instance.
        ffmpeg = FFmpeg.getInstance(getBaseContext());
        Log.d(Utils.logTag, "ConvertService: onCreate done");
    }

    @Override
    public void onDestroy() {
        Log.d(Utils.logTag, "AsrService: onDestroy");
        super.onDestroy();
        // Clears scratch files 0.wav through 15.wav, whatever the number of inputs in the last
        // job.
        for (int i=0; i <= 15; i++) {
            File testFile = new File(Utils.transcodeDir+String.valueOf(i)+".wav");
            if (testFile.exists()) {
                testFile.delete();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Utils.logTag,"ConvertService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Each start request starts a job from the fields set through the binder. START_NOT_STICKY
        // tells the system not to recreate the service after it is killed.
        startTranscode();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(Utils.logTag,"ConvertService: onUnbind");
        // Dropping the callback stops progress and result messages; returning true asks for
        // onRebind on the next bind.
        callback = null;
        return true;
    }

    /**
     * The handle that onBind returns; its methods read and write the service fields directly.
     */
    public class ConvertServiceBinder extends Binder {
        public ArrayList<InputItem> getInputList() {
            Log.d(Utils.logTag,"ConvertService: getInputList()");
            // Returns the service's own list, not a copy, and null once a job has finished.
            return inputs;
        }

        public void setCallback(ConvertServiceCallback aCallback) {
            callback = aCallback;
        }
        /**
         * Must be called before the start request. The preset is applied at once, so code and
         * preset must match the tables.
         */
        public void setConvertInput(ArrayList<InputItem> list, String fname, int code, int preset, int aMode, boolean aLoop) {
            Log.d(Utils.logTag,"ConvertService: setConvertInput()");
            inputs = list;
            outputPath = fname;
            codecType = code;
            mode = aMode;
            loop = aLoop;
            presetIndex = preset;
            applyPreset(codecType, presetIndex);
        }

        public String getOutputPath() {
            Log.d(Utils.logTag,"ConvertService: getOutputFname()");
            return outputPath;
        }

        public void cancelConvert()
        {
            Log.d(Utils.logTag,"ConvertService: cancelConvert()");
            // running is cleared first so the chained steps that check it stop. finishTranscode
            // then deletes the partial output and reports the cancel.
            running = false;
            FFmpeg.a();
            finishTranscode(R.string.txtConvertCancelled, true);
        }

        public boolean isConverting() {
            Log.d(Utils.logTag,"ConvertService: convertIsRunning()");
            return running;
        }

        public int getProgressTotal()
        {
            Log.d(Utils.logTag,"ConvertService: convertProgressTotal()");
            return progressTotal;
        }

        public int getProgressCurrent()
        {
            Log.d(Utils.logTag,"ConvertService: convertProgressCurrent()");
            // Progress within the current step only; overall progress would also add progressDone.
            return progressCurrent;
        }

    }
}
