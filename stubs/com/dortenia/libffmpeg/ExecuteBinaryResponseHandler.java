// Stand-in for the libffmpeg library: the callbacks of a background ffmpeg run.
package com.dortenia.libffmpeg;

public class ExecuteBinaryResponseHandler {

    // started
    public void a() {
    }

    // failed (non-zero exit), with everything ffmpeg printed
    public void a(String output) {
    }

    // finished, after a(String) or b(String)
    public void b() {
    }

    // succeeded (exit code 0), with everything ffmpeg printed
    public void b(String output) {
    }

    // one line printed, e.g. a progress line with time=
    public void c(String line) {
    }
}
