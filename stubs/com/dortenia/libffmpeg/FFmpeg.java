// Stand-in for the libffmpeg library: runs Debian's ffmpeg binary.
package com.dortenia.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class FFmpeg {

    private static FFmpeg instance;
    // the background run, null when none is going
    private static Run run;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Runs ffmpeg with these arguments to the end.
     */
    public static CommandResult execute(String[] cmd) {
        return execute(cmd, false);
    }

    /**
     * Same run as execute(cmd); the flag changes nothing here.
     */
    public static CommandResult execute(String[] cmd, boolean flag) {
        StringBuilder output = new StringBuilder();
        int code;
        try {
            Process process = start(cmd);
            try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    output.append(buffer, 0, count);
                }
            }
            // ffmpeg has closed its output: it runs to the end, and an interrupt stays for the caller
            boolean interrupted = false;
            while (true) {
                try {
                    code = process.waitFor();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            output.append(e.getMessage());
            code = -1;
        }
        return new CommandResult(code == 0, output.toString());
    }

    /**
     * Runs ffmpeg in the background and reports to handler on the main thread: a() first, c(line)
     * for each line printed, then b(output) on exit code 0 or a(output) otherwise, then b().
     */
    public void a(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        Run started;
        synchronized (FFmpeg.class) {
            if (run != null) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            started = new Run(handler);
            try {
                started.process = start(cmd);
            } catch (IOException e) {
                started.error = e.getMessage();
            }
            run = started;
        }
        started.post(() -> handler.a());
        started.start();
    }

    /**
     * Ends the background run; its handler hears nothing more.
     */
    public static void a() {
        synchronized (FFmpeg.class) {
            if (run != null) {
                run.cancelled = true;
                if (run.process != null) {
                    run.process.destroy();
                }
                run = null;
            }
        }
    }

    private static Process start(String[] cmd) throws IOException {
        String[] command = new String[cmd.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(cmd, 0, command, 1, cmd.length);
        return new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();
    }

    private static class Run extends Thread {
        private final ExecuteBinaryResponseHandler handler;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private Process process;
        // set when the process could not be started
        private String error;
        private volatile boolean cancelled = false;

        Run(ExecuteBinaryResponseHandler handler) {
            this.handler = handler;
        }

        // Delivers a callback on the main thread unless the run was ended by a().
        void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            int code = -1;
            if (process == null) {
                output.append(error);
            } else {
                StringBuilder line = new StringBuilder();
                try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    int ch;
                    while ((ch = reader.read()) != -1) {
                        output.append((char) ch);
                        if (ch == '\r' || ch == '\n') {
                            postLine(line);
                        } else {
                            line.append((char) ch);
                        }
                    }
                } catch (IOException e) {
                    // the process was destroyed
                }
                postLine(line);
                try {
                    code = process.waitFor();
                } catch (InterruptedException e) {
                    code = -1;
                }
            }
            synchronized (FFmpeg.class) {
                if (run == this) {
                    run = null;
                }
            }
            final String text = output.toString();
            if (code == 0) {
                post(() -> handler.b(text));
            } else {
                post(() -> handler.a(text));
            }
            post(() -> handler.b());
        }

        private void postLine(StringBuilder line) {
            if (line.length() > 0) {
                final String text = line.toString();
                post(() -> handler.c(text));
                line.setLength(0);
            }
        }
    }
}
