/*
 * Holds one input file's path, its time bounds as "HH:MM:SS" text, and volume, tempo and rate as
 * percent strings. Static helpers convert between seconds and that text. A new item spans 00:00:00
 * to the given end time, with its trimmed and selection bounds equal to that span and all percents
 * at 100. The display getters drop the hours field whenever the end time's hours are 00.
 */
package com.dortenia.avtools;

public class InputItem {
    InputItem(String path,String endTime) {
        this.path=path;
        this.startTime = "00:00:00";
        this.trimmedStart = this.startTime;
        this.selectionStart = this.startTime;
        this.endTime = endTime;
        this.trimmedEnd = this.endTime;
        this.selectionEnd = this.endTime;
        this.volumePercent = "100";
        this.tempoPercent = "100";
        this.ratePercent = "100";
    }

    /**
     * Text longer than five characters is read as HH:MM:SS by fixed positions, otherwise as MM:SS.
     * For example, "01:02:05" gives 3725 and "02:05" gives 125.
     */
    public static int parseTimeToSeconds(String s) {
        int seconds = 0;
        if (s.length()>5)
            seconds = Integer.valueOf(s.substring(0,2)).intValue()*3600 + Integer.valueOf(s.substring(3,5)).intValue()*60
                    + Integer.valueOf(s.substring(6,8));
        else
            seconds = Integer.valueOf(s.substring(0,2)).intValue()*60 + Integer.valueOf(s.substring(3,5)).intValue();
        return seconds;
    }

    /**
     * Example: 3725 gives 1 hour, (3725-3600)/60 = 2 minutes and 5 seconds, so "01:02:05". Hours
     * are not wrapped at 24.
     */
    public static String formatSeconds (int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours*3600) / 60;
        int seconds = (totalSeconds - hours*3600 - (minutes*60)) % 60;
        return  padTwoDigits(hours) + ":" + padTwoDigits(minutes) +":" + padTwoDigits(seconds);
    }

    /**
     * Drops the first three characters, the "HH:" part, only when the total's hours are 00.
     */
    public static String trimLeadingZeroHours (String fullTimeText, String totalTimeText) {
        int hours = 0;

        hours = Integer.valueOf(totalTimeText.substring(0,2)).intValue();
        if (hours == 0)
            return fullTimeText.substring(3);
        else
            return fullTimeText;
    }

    /**
     * Example: 125 gives "02:05"; 3725 keeps the hours and gives "01:02:05".
     */
    public static String formatTimeShort (int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours*3600) / 60;
        int seconds = (totalSeconds - hours*3600 - (minutes*60)) % 60;
        if (hours > 0)
            return  padTwoDigits(hours) + ":" + padTwoDigits(minutes) +":" + padTwoDigits(seconds);
        else
            return padTwoDigits(minutes) +":" + padTwoDigits(seconds);
    }

    private static String padTwoDigits (int value) {
        return String.format("%02d", value);
    }

    /**
     * The choice follows endTime, not startTime, so start and end are shown in the same form.
     */
    String getStartTimeDisplay() {
        if (Integer.valueOf(this.endTime.substring(0, 2)).intValue() == 0)
            return this.startTime.substring(3);
        else
            return this.startTime;
    }

    String getEndTimeDisplay() {
        if (Integer.valueOf(this.endTime.substring(0, 2)).intValue() == 0)
            return this.endTime.substring(3);
        else
            return this.endTime;
    }

    String getTrimmedStartDisplay () {
        if (Integer.valueOf(this.endTime.substring(0,2)).intValue() == 0)
            return this.trimmedStart.substring(3);
        else
            return this.trimmedStart;
    }

    String getTrimmedEndDisplay () {
        if (Integer.valueOf(this.endTime.substring(0,2)).intValue() == 0)
            return this.trimmedEnd.substring(3);
        else
            return this.trimmedEnd;
    }

    int getStartSeconds () {
        return parseTimeToSeconds(this.startTime);
    }

    int getEndSeconds () {
        return parseTimeToSeconds(this.endTime);
    }

    /**
     * Uses the untrimmed start and end times.
     */
    int getDurationSeconds() {
        return getEndSeconds()-getStartSeconds();
    }

    int getSelectionEndSeconds () {
        return parseTimeToSeconds(selectionEnd);
    }

    String path;
    String startTime;
    String endTime;
    String trimmedStart;
    String trimmedEnd;
    String selectionStart;
    String selectionEnd;
    String volumePercent;
    String ratePercent;
    String tempoPercent;
}
