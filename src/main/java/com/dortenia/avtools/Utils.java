/*
 * Static helpers for an audio tool: shared directory paths and a recording list held in public
 * static fields, mapping of Android URIs to file paths, FFmpeg probing by running "-i" and
 * scanning its text output, wav conversion with a cache, preferences, toasts, dialogs and sharing.
 * initWorkDirs fills workDir, transcodeDir and the fixed voice paths, which are null until then,
 * and most file methods build on them. audioToWav first asks findCachedWav for a cached
 * conversion, which also prunes the transcode directory, then checks the cache against
 * getDurationSeconds before running FFmpeg. The probe methods only read streams once the output
 * contains "Duration".
 */
package com.dortenia.avtools;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.dortenia.libffmpeg.CommandResult;
import com.dortenia.libffmpeg.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    static public String logTag = "avtools";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    static public int maxFileSize = 5 * 1024 * 1024;

    static public String logPath = null;

    /**
     * Nothing in this class assigns it; getFullPath uses it as the save folder when not
     * registered, and refreshFileList lists it alongside workDir.
     */
    static public String rootDir = null;

    /**
     * Cleared by initWorkDirs when the external storage root is missing or not writable.
     */
    static public boolean storageAvailable = true;

    /**
     * Set by initWorkDirs with a trailing slash, so paths built from it with another '/' contain
     * "//".
     */
    static public String workDir = null;

    /**
     * Holds cached wav conversions and the fixed voice files; findCachedWav deletes anything else
     * found here.
     */
    static public String transcodeDir = null;

    static public String voice2txtPcmPath = null;

    static public String voice2txtWavPath = null;

    static public String ttsPcmPath = null;

    static public String voice2playWavPath = null;

    /**
     * Rebuilt by refreshFileList, ordered newest first.
     */
    static public ArrayList<String> recordingPaths = new ArrayList<>();

    static public int max(int a, int b) {
        if (a > b) {
            return  a;
        } else {
            return b;
        }
    }

    /**
     * Finds the first "Stream #...: Audio: ... Hz" line in FFmpeg's probe output and reads the
     * number between the first ", " and " Hz, " of a 64-character slice, e.g. "Stream #0:0: Audio:
     * mp3, 44100 Hz, stereo" gives 44100. Any failure keeps the default 44100.
     */
    static public int getAudioSampleRate(String filePath, FFmpeg ffmpeg) {
        String audioInfo = "";
        int sampleRate = 44100;

        CommandResult output = FFmpeg.execute(new String[]{"-i", filePath},true);

        String outputStr = output.output;
        if (outputStr != null) {
            if (outputStr.indexOf("Duration") != -1) {
                try {
                    Pattern pattern = Pattern.compile("Stream #.*: Audio: .*Hz");
                    Matcher matcher =  pattern.matcher(outputStr);
                    if (matcher.find()) {
                        int nIndex = matcher.start();
                        // If the match starts fewer than 64 characters before the end, substring
                        // throws and the catch leaves 44100 in place.
                        audioInfo = outputStr.substring(nIndex,nIndex + 64);
                        int nIndex1 = audioInfo.indexOf(", ");
                        if (nIndex1 >= 0) {
                            int nIndex2 = audioInfo.indexOf(" Hz, ");
                            if (nIndex2 >= 0) {
                                String strtmp = audioInfo.substring(nIndex1 + 2, nIndex2);
                                sampleRate = Integer.valueOf(strtmp);
                            }
                         }
                    }

                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        return sampleRate;
    }

    /**
     * Returns null unless resolvePath yields a path to a file that exists and is longer than zero
     * bytes.
     */
    static public String getValidFilePath(Context context, Uri uri) {
        String filePath = resolvePath(context, uri);

        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);

        if (file.exists() && file.length() > 0) {
            return filePath;
        } else {
            return null;
        }

    }


    /**
     * Reads the "_data" column of the first row only; null when the query returns no cursor or no
     * rows, and the cursor is closed in every case.
     */
    static public String getDataColumn(Context context, Uri uri, String selection,
                                     String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor == null) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            final int column_index = cursor.getColumnIndexOrThrow(column);

            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Maps a document, content or file uri to a file system path
    static public String resolvePath(Context context, Uri uri) {
        String path = null;

        // Document URIs exist only from API 19, so the version test short-circuits before
        // DocumentsContract is called on older devices.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageUri(uri)) {
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // An id such as "primary:Music/a.mp3" becomes the external storage root plus
                // "/Music/a.mp3"; ids on other volumes leave path null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id holds the path itself; a numeric one is a row id. Others leave path null.
                if (id.startsWith("raw:")) {
                    path = id.substring(4);
                } else if (id.matches("\\d+")) {
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(context, contentUri, null, null);
                }
            } else if (isMediaDocument(uri)) {
                // An id such as "audio:1234" selects the audio table and queries the row whose _id
                // is 1234.
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // For a type other than image, video or audio, contentUri stays null and so does path.
                if (contentUri != null) {
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // The last path segment is returned as the path.
                path = uri.getLastPathSegment();
            } else {
                // Any other content URI is queried for its _data column directly.
                path = getDataColumn(context, uri, null, null);
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    static public boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    static public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    static public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    static public boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    static public String getRegKey(SharedPreferences pref) {
        String key = pref.getString("PARAM_REGKEY", "");

        return key;
    }

    static public void putRegKey(SharedPreferences pref, String key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PARAM_REGKEY", key);
        editor.commit();
    }

    /**
     * SettingFragment.registered chooses the folder; since workDir already ends in '/', "a.wav"
     * becomes ".../avtools//a.wav".
     */
    static public String getFullPath(String basename) {
        if (SettingFragment.registered) {
            return workDir + '/' + basename;
        } else {
            return rootDir + '/' + basename;
        }
    }

    static public boolean isInRootDir(String fullPathFileName) {
        // A substring test, not a prefix test: a path containing rootDir anywhere counts as inside
        // it.
        return fullPathFileName.contains(rootDir);
    }

    /**
     * Counts each character outside 0x00-0xff as two columns. For "abcdefghijkl" with max 10 the
     * width 12 is too long; the loop stops at i = 6, when the width reaches 7 and passes max - 4 =
     * 6, giving "abcdef" + "..." + "jkl".
     */
    static public String ellipsize(String text, int max) {
        if (text.replaceAll("[^\\x00-\\xff]", "**").length() <= max)
            return text;
        int len = text.length();
        int i = 0, textLen = 0;
        String c;
        for (i = 0; i < len; i++) {
            c = text.substring(i, i+1);
            if (c.matches("[^\\x00-\\xff]"))
                textLen += 2;
            else
                textLen += 1;

            if (textLen > max - 4) {
                break;
            }
        }
        String ellipsized = text.substring(0, i) + "..." + text.substring(len - 3);
        return ellipsized;
    }

    static public byte[] readFileBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // The buffer is sized from the file length, and the loop reads until it is full or the
        // stream ends; a short read throws below.
        byte[] bytes = new byte[(int)file.length()];

        int offset = 0;
        int numRead = 0;

        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file "+file.getName());
        }

        is.close();

        return bytes;
    }

    /**
     * Drops the last four characters, assuming a dot plus a three-letter extension: "song.mp3"
     * gives "song", "track.flac" gives "track.", and names of four characters or fewer come back
     * whole.
     */
    static public String getBaseName(String fullPathFileName) {
        String filename = new File(fullPathFileName).getName();
        String baseName;

        int nameLen = filename.length();
        if (nameLen > 4) {
            nameLen -= 4;
        }
        baseName = filename.substring(0, nameLen);
        return baseName;
    }

    static public void removePref(SharedPreferences sharedPref, String key) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    static public void putIntPref(SharedPreferences sharedPref, String key, int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    // A stored value of the wrong type is removed and the default returned
    static public int getIntPref(SharedPreferences sharedPref, String key, int defValue) {
        int value = defValue;
        try {
            value = sharedPref.getInt(key, defValue);
        } catch (Exception e) {
            removePref(sharedPref, key);
        }
        return value;
    }

    /**
     * Reuses a cached conversion only when cacheEnable is set and its duration is within 180
     * seconds of the source's; a failed duration read counts as -1 in that difference.
     * findCachedWav runs even when caching is off, so the pruning always happens.
     */
    static public String audioToWav(String audioFile, FFmpeg ffmpeg, int sampleRate, boolean cacheEnable) {
        String wavFile = findCachedWav(audioFile);
        if (wavFile != null && cacheEnable) {
            int wavDuration = getDurationSeconds(wavFile);
            if (Math.abs(getDurationSeconds(audioFile) - wavDuration) > 180) {
                Log.d(logTag, "audio2Wav: audio->wav: file exist with big duration difference");
                wavFile = null;
            }
        }

        if (wavFile != null) {
            Log.d(logTag, "audio2Wav: use previous wav file");
        } else {
            Log.d(logTag, "audio2Wav: audio->wav firstly");
            // The cache name is "." plus the full source path with '/' turned into '_', e.g.
            // "/sdcard/a.mp3" gives "._sdcard_a.mp3" in transcodeDir; it keeps the source
            // extension, which is why the command forces "-f wav".
            wavFile = transcodeDir + "." + audioFile.replace("/", "_");
            // Output is mono 16-bit PCM wav, and -y overwrites any stale file.
            String[] cmd = {"-i", audioFile, "-y", "-v", "quiet", "-nostats", "-threads", "8",
                    "-vn", "-f", "wav", "-acodec", "pcm_s16le",
                    "-ac", "1", "-ar", String.valueOf(sampleRate), wavFile};

            CommandResult output = FFmpeg.execute(cmd);

            // A failed conversion returns null, and the caller must handle that.
            if (!output.success) {
                wavFile = null;
                Log.d(logTag, "audio2Wav: audio->wav returns error");
            }
        }

        return wavFile;
    }

    static public void showToastRes(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }

    static public void showToastShort(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    static public void showToast(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists workDir and rootDir, joins the lists, sorts them newest first, and keeps non-empty
     * regular files with the listed extensions in recordingPaths. A missing folder or a failed
     * listing counts as an empty list.
     */
    static public void refreshFileList() {
        File[] file1 = null;
        File tempFile = new File(workDir);
        if (tempFile.exists()) {
            file1 = tempFile.listFiles();
        }

        File[] file2 = null;
        tempFile = new File(Utils.rootDir);
        if (tempFile.exists()) {
            file2  = tempFile.listFiles();
        }

        recordingPaths.clear();
        File[] files = Utils.concatFiles(file1, file2);
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    int ret;
                    // The comparison is inverted so later lastModified times sort first; equal
                    // times keep 0.
                    ret = Long.compare(f1.lastModified(), f2.lastModified());
                    if (ret != 0) {
                        if (ret > 0) {
                            ret = -1;
                        } else {
                            ret = 1;
                        }
                    }
                    return ret;
                }
            });

            for (File f : files) {
                boolean fileNext = false;
                String fileName = f.getName();
                fileNext |= fileName.endsWith(".wav");
                fileNext |= fileName.endsWith(".mp3");
                fileNext |= fileName.endsWith(".m4a");
                fileNext |= fileName.endsWith(".amr");
                fileNext |= fileName.endsWith(".txt");
                // Names containing "regkey" are excluded even with a matching extension.
                fileNext &= (!fileName.contains("regkey"));
                if (fileNext && f.isFile()) {
                    if (f.length() > 0) {
                        recordingPaths.add(f.getAbsolutePath());
                    } else {
                        // A bad file with length zero
                        f.delete();
                    }
                }
            }

        }
    }

    static public void showFileInfo(Context context, String filePath, String audioStream) {
        File file = new File(filePath);
        long fileSize = file.length();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date(file.lastModified());
        String date = sdf.format(d);
        // Sizes use decimal megabytes, e.g. 1,500,000 bytes shows as "1.50M".
        double megaBytes = (double)fileSize/1000000;
        String bytes = String.format("%.2f", megaBytes) + "M";

        FileInfoDialog.Builder builder = new FileInfoDialog.Builder(context);
        // Files under rootDir show only their name; others show the full path.
        if (Utils.isInRootDir(filePath)) {
            builder.setFileName(file.getName());
        } else {
            builder.setFileName(file.getPath());
        }
        builder.setDate(date);
        builder.setSize(bytes);
        builder.setStreamInfo(audioStream);
        builder.setPositiveButton(context.getString(R.string.alert_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Any exception while probing still shows the dialog, with empty stream info.
     */
    static public void showMediaInfo(FFmpeg ffmpeg, Context context, String filePath) {
        String[] cmd = {"-i", filePath};
        try {
            showFileInfo(context, filePath, getBitrateInfo(FFmpeg.execute(cmd).output));
        } catch (Exception e) {
            showFileInfo(context, filePath, "");
        }
    }

    /**
     * Returns the probe text from "Duration" through the last "kb/s", newlines turned into ';'.
     * With no "kb/s" present, index2 is -1 and the result is the first three characters, "Dur".
     */
    static public String getBitrateInfo(String output) {
        String s = "";

        try {
            if (output == null) {
                return "";
            }

            int index1 = output.indexOf("Duration");
            if (index1 == -1) {
                return "";
            }

            String tempString = output.substring(index1);
            String tempInfo = tempString.replace('\n',';');
            int index2 = tempInfo.lastIndexOf("kb/s");
            s = tempInfo.substring(0,index2+4);
        }
        catch (Exception e) {
            // Ignore
        }

        return s;
    }
    static public int parseProgressTime(String str) {
        String progressStr;
        int sec = 0;

        int index = str.indexOf("time=");
        if (index != -1) {
            // Takes the eight characters after "time=", e.g. "time=00:05:20.15" gives "00:05:20",
            // and hands them to InputItem.parseTimeToSeconds; 0 when "time=" is absent.
            progressStr = str.substring(index + "time=".length(),
                    index + "time=".length() + ("00:05:20".length()));
            sec = InputItem.parseTimeToSeconds(progressStr);
        }

        return sec;
    }

    static public void shareFile(Context context, String filePath, boolean internal) {
        Intent share = new Intent(Intent.ACTION_SEND);

        // Internal files are shared as content URIs from the app's FileProvider with a read grant;
        // other files go out as file URIs.
        if (internal) {
            Uri fileUri;
            fileUri = FileProvider.getUriForFile(context,
                            "com.dortenia.avtools.fileprovider",
                            new File(filePath));

            share.setType("application/octet-stream");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri fileUri;
            fileUri = Uri.fromFile(new File(filePath));

            share.setType("application/octet-stream");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_menu)));
    }

    // Sets the private mShowing flag of the dialog through reflection
    static public void forceShowDialog(DialogInterface dialog) {
        try {
            // The field is looked up on the dialog's direct superclass only; any exception is
            // printed and the dialog is left unchanged.
            Field field = dialog.getClass()
                    .getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the same mShowing field that forceShowDialog sets, with the same superclass lookup.
     */
    static public void forceHideDialog(DialogInterface dialog) {
        try {
            Field field = dialog.getClass()
                    .getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public int min(int a, int b) {
        if (a <= b) {
            return a;
        } else {
            return b;
        }
    }

    static public boolean copyFile(String filePath, String newFilePath, boolean append){
        Log.d(logTag, "Copy file start: " + filePath + "-->" + newFilePath);
        File fromFile = new File(filePath);
        File toFile = new File(newFilePath);

        FileInputStream inputstream = null;
        FileOutputStream outstream = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            inputstream = new FileInputStream(fromFile);
            outstream = new FileOutputStream(toFile, append);
            in = inputstream.getChannel();
            out = outstream.getChannel();
            // Errors are logged and not thrown; the result tells whether the copy succeeded.
            // With append true, bytes are added after the existing target content.
            in.transferTo(0,in.size(),out);

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(logTag, "Copy file failed: " + filePath + "-->" + newFilePath);
            return false;
        } finally {
            // An error while closing also returns false, even after a successful transfer.
            try {
                if (inputstream != null) inputstream.close();
                if (in != null) in.close();
                if (outstream != null) outstream.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(logTag, "Copy file failed: " + filePath + "-->" + newFilePath);
                return false;
            }
        }
        Log.d(logTag, "Copy file end: " + filePath + "-->" + newFilePath);
        return true;
    }

    /**
     * Tests a name by creating the file: it passes only if the file did not exist and could be
     * created, and it is deleted again. An existing file with that name therefore fails too, with
     * a toast.
     */
    static public boolean checkFileName(Context context, String filePath) {
        boolean check = false;

        File f = new File(filePath);
        try {
            if (!f.createNewFile()) {
                Log.d(logTag, "checkFileName: invalid filename " + filePath);
                showToastRes(context, R.string.invalid_filename);
            } else {
                f.delete();
                check = true;
            }
        } catch (IOException e) {
            Log.d(logTag, "checkFileName: invalid filename " + filePath);
            showToastRes(context, R.string.invalid_filename);
        }

        return check;
    }

    static public void initWorkDirs() {
        String sdCard = Environment.getExternalStorageDirectory().getPath();
        File file = new File(sdCard);

        // The mkdir results are ignored; File collapses the doubled slashes in these paths, such
        // as ".../avtools//.transcode/".
        if (file.exists() && file.canWrite()) {
            workDir = sdCard + "/" + "avtools" + "/" ;
            Log.d(logTag,"Create working directory" + workDir);
            file = new File(workDir);
            file.mkdir();

            transcodeDir = workDir + "/" + ".transcode/";
            file = new File(transcodeDir);
            file.mkdir();
            voice2txtPcmPath = transcodeDir + "/" + "voice2txt.pcm";
            voice2txtWavPath = transcodeDir + "/" + "voice2txt.wav";
            ttsPcmPath = transcodeDir + "/" + "tts.pcm";
            voice2playWavPath = transcodeDir + "/" + "voice2play.wav";
        } else {
            storageAvailable = false;
        }
    }

    static public boolean isAudioBusy() {
        // Reads static binders on two fragments; audio counts as busy if a conversion is running
        // or the recognizer reports a non-zero state.
        return AudioFragment.convertBinder.isConverting() || Voice2TextFragment.asrBinder.isRunning() != 0;
    }

    /**
     * True when the probe output contains "Duration" and any "Stream #...: Audio:" line.
     */
    static public boolean hasAudioStream(String filePath, FFmpeg ffmpeg) {
        boolean hasAudio = false;

        CommandResult output = FFmpeg.execute(new String[]{"-i", filePath},true);

        String outputStr = output.output;
        if (outputStr != null) {
            if (outputStr.indexOf("Duration") != -1) {
                Pattern pattern = Pattern.compile("Stream #.*: Audio: .*");
                Matcher matcher =  pattern.matcher(outputStr);
                if (matcher.find()) {
                    hasAudio = true;
                }
            }
        }
        return hasAudio;
    }

    /**
     * Rounds milliseconds up to whole seconds: 1000 ms gives 1, 1001 ms gives 2, 0 gives 0. Any
     * failure returns -1, and the player is released on both paths.
     */
    static public int getDurationSeconds(String fileName) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(fileName);
            player.prepare();
            long duration = player.getDuration();
            player.release();
            return (int)((duration + 999)/1000);
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            return -1;
        }
    }

    /**
     * Gives "m4a" for aac or "mp3" for an mp3 codec only when a real video stream is present,
     * since png and jpeg streams are treated as cover art. Pure audio and other codecs give null.
     */
    static public String getAudioFormat(String filePath, FFmpeg ffmpeg) {
        String format = null;

        CommandResult output = FFmpeg.execute(new String[]{"-i", filePath});

        if (output.output != null) {

            int index = output.output.indexOf("Duration");
            if (index != -1) {
                String audioStreamString = output.output.substring(index);
                // The video tests look only at text after "Duration", while the audio tests scan
                // the whole output; "(?s)" lets ".*" cross lines.
                if ((audioStreamString.matches("(?s).*Stream #.*: Video: .*"))
                        && !audioStreamString.matches("(?s).*Stream #.*: Video: png.*")
                        && !audioStreamString.matches("(?s).*Stream #.*: Video: .*jpeg.*")) {
                    if (output.output.matches("(?s).*Stream #.*: Audio: aac.*")) {
                        format = "m4a";
                        Log.d(Utils.logTag, "audioWithVideo: with aac audio file");
                    } else if (output.output.matches("(?s).*Stream #.*: Audio: .*mp3.*")) {
                        format = "mp3";
                        Log.d(Utils.logTag, "audioWithVideo: with mp3 audio file");
                    }
                } else {
                    Log.d(Utils.logTag, "audioWithVideo: pure audio file");
                }
            }

        }

        return format;
    }

    // Check the possibility of reusing a decoded wav file
    static public String findCachedWav(String audioFile) {
        String wavFileCached;
        String cacheName;

        boolean fileExist = false;
        cacheName = "." + audioFile.replace("/", "_"); // Full Path name
        File transcodeDirFile = new File(transcodeDir);
        File fileLists[] = transcodeDirFile.listFiles();
        for (int i = 0; i < fileLists.length; i++) {
            File tmpFile = fileLists[i];
            if (tmpFile.exists()) {
                if (tmpFile.length() == 0) {
                    tmpFile.delete();
                    continue;
                }
                if (fileLists[i].getName().compareTo(cacheName) == 0) {
                    fileExist = true;
                    continue;
                }

                if (fileLists[i].getName().compareTo(new File(Utils.voice2txtWavPath).getName()) == 0
                        || fileLists[i].getName().compareTo(new File(Utils.voice2txtPcmPath).getName()) == 0
                        || fileLists[i].getName().compareTo(new File(Utils.voice2playWavPath).getName()) == 0) {
                    continue;
                }

                fileLists[i].delete();
            }
        }

        if (fileExist) {
            wavFileCached = transcodeDir + cacheName;
        } else {
            wavFileCached = null;
        }

        return wavFileCached;
    }

    /**
     * Null arrays count as empty, and the result is null when both are empty. For lengths 3 and 2
     * the result has 5 entries, with the second array starting at index 3.
     */
    static public File[] concatFiles(File[] array1, File[] array2) {
        int length1 = (array1 != null) ? array1.length : 0;
        int length2 = (array2 != null) ? array2.length : 0;
        int total = length1 + length2;
        if (total == 0) {
            return null;
        }

        File[] result = new File[total];
        if (length1 > 0) {
            System.arraycopy(array1, 0, result, 0, length1);
        }
        if (length2 > 0) {
            System.arraycopy(array2, 0, result, length1, length2);
        }

        return result;
    }

    public static void openFile(Context context, String filePath) {
        String mime_Type = filePath.contains(".txt") ? "text/plain" : "audio/*";

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the view start from a context that is not an activity; with no
            // matching viewer a toast is shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(filePath)), mime_Type);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.open_file_error), Toast.LENGTH_SHORT).show();
        }
    }

}
