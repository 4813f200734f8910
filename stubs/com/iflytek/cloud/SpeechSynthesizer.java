// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): synthesizes with Debian's espeak-ng.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    // espeak-ng of the synthesis going on, null when none is
    private Process process;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        synthesizer.mainHandler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        return synthesizer;
    }

    /**
     * Stores a parameter; PARAMS with null clears them all.
     */
    public boolean setParameter(String key, String value) {
        synchronized (params) {
            if (SpeechConstant.PARAMS.equals(key) && value == null) {
                params.clear();
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    /**
     * Speaks text into a wav at path (22050 Hz, 16-bit mono) in the background, then calls
     * listener.onCompleted on the main thread: null when the wav was written, else a SpeechError
     * with espeak-ng's exit code (-1 when it could not be run or wrote no file). SPEED, PITCH and
     * VOLUME (0..100, default 50) go to espeak-ng's -s, -p and -a. Returns ErrorCode.SUCCESS.
     */
    public int synthesizeToUri(final String text, String path, final SynthesizerListener listener) {
        // espeak-ng exits with 0 even when it cannot write the wav, so the file tells
        final File wav = new File(path);
        wav.delete();
        int speed = intParam(SpeechConstant.SPEED);
        int pitch = intParam(SpeechConstant.PITCH);
        int volume = intParam(SpeechConstant.VOLUME);
        // 0 -> 80, 50 -> 175 (espeak-ng's default), 100 -> 450 words per minute
        int wpm = speed <= 50 ? 80 + speed * 95 / 50 : 175 + (speed - 50) * 275 / 50;
        final ProcessBuilder builder = new ProcessBuilder("espeak-ng", "--stdin", "-w", path,
                "-s", String.valueOf(wpm),
                "-p", String.valueOf(Math.min(99, pitch)),
                "-a", String.valueOf(volume * 2))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
        new Thread(() -> {
            Process p;
            int code;
            try {
                synchronized (this) {
                    p = builder.start();
                    process = p;
                }
                try (OutputStream in = p.getOutputStream()) {
                    in.write(text.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // espeak-ng ended early; its exit code tells
                }
                code = p.waitFor();
            } catch (IOException | InterruptedException e) {
                p = null;
                code = -1;
            }
            synchronized (this) {
                // stopSpeaking() ended it: the listener hears nothing
                if (p != null && process != p) {
                    return;
                }
                process = null;
            }
            if (code == 0 && !wav.exists()) {
                code = -1;
            }
            final SpeechError error = code == 0 ? null : new SpeechError(code);
            mainHandler.post(() -> listener.onCompleted(error));
        }).start();
        return ErrorCode.SUCCESS;
    }

    /**
     * Ends the synthesis going on.
     */
    public synchronized void stopSpeaking() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    private int intParam(String key) {
        String value;
        synchronized (params) {
            value = params.get(key);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 50;
        }
    }
}
