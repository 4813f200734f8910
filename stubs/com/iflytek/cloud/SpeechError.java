// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): a failed synthesis.
package com.iflytek.cloud;

public class SpeechError {
    private final int errorCode;

    public SpeechError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
