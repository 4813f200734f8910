package com.dortenia.avtools;

/**
 * The XunFei recogniser is not used: no setting selects its engine type (254).
 */
public class XunFeiASR {

    public interface RecognizerCallback {
    }

    public void onClick(String wavPath) {
    }
}
