// Stand-in for the libffmpeg library: thrown when a background ffmpeg run is still going.
package com.dortenia.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
