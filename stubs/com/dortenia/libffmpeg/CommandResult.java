// Stand-in for the libffmpeg library: the result of one ffmpeg run.
package com.dortenia.libffmpeg;

public class CommandResult {
    // true when ffmpeg exited with code 0
    public final boolean success;
    // everything ffmpeg printed, stderr included
    public final String output;

    CommandResult(boolean success, String output) {
        this.success = success;
        this.output = output;
    }
}
