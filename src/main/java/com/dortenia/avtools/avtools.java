package com.dortenia.avtools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The calls the app made into its native library, written in Java.
 */
public class avtools {

    public static void initlib(Context context, String rootDir) {
        new File(rootDir).mkdirs();
    }

    /**
     * The licence check. No key is accepted: it always returns 0.
     */
    public static int testreg(String rootDir, String deviceCode, int deviceCodeLength, String key, int keyLength) {
        return 0;
    }

    /**
     * Returns the seconds of audio in the raw PCM file, rounded up as the app's durations are, at
     * most intervalSeconds, and sets the file to that many seconds. A missing, empty or unreadable
     * file gives 0.
     */
    public static int reworkpcm(String pcmPath, int sampleRate, int bytesPerSample, int intervalSeconds) {
        File pcm = new File(pcmPath);
        if (!pcm.exists()) {
            return 0;
        }
        long bytesPerSecond = (long) sampleRate * bytesPerSample;
        long seconds = Math.min((pcm.length() + bytesPerSecond - 1) / bytesPerSecond, intervalSeconds);
        try (RandomAccessFile file = new RandomAccessFile(pcm, "rw")) {
            file.setLength(seconds * bytesPerSecond);
        } catch (IOException e) {
            return 0;
        }
        return (int) seconds;
    }
}
