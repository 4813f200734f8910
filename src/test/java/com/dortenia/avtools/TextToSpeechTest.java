package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {
    private static final String SHORT = "Hello world.";
    private MainActivity activity;

    /** A text of about the given length whose only punctuation is its first sentence's stop. */
    private static String longText(int length) {
        StringBuilder text = new StringBuilder("Hello. ");
        while (text.length() < length) text.append("one two three four five six ");
        return text.toString();
    }

    /** Taps the tab and returns its page's view. */
    private View tab(int i) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(i).performClick();
        Host.idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        return ((MainActivity.MainFragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text, taps Start, gives the name and taps OK; returns the name dialog. */
    private AlertDialog start(String text, String name) {
        View page = tab(2);
        ((TextView) page.findViewById(R.id.text_source)).setText(text);
        page.findViewById(R.id.button_process).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    /** Speaks the text into the named file and returns its path, which the Output tab lists first. */
    private String speak(String text, String name) {
        start(text, name);
        Host.waitUntil(() -> TTSFragment.textToSpeak == null, 180);
        assertEquals("Output file created", ShadowToast.getTextOfLatestToast());
        String path = Utils.recordingPaths.get(0);
        assertTrue(path, path.startsWith(Utils.rootDir + "/" + name + "."));
        return path;
    }

    /** Sets Settings' speed, tone and volume bars. */
    private void levels(int speed, int tone, int volume) {
        View page = tab(4);
        ((SeekBar) page.findViewById(R.id.speed_bar)).setProgress(speed);
        ((SeekBar) page.findViewById(R.id.tone_bar)).setProgress(tone);
        ((SeekBar) page.findViewById(R.id.volume_bar)).setProgress(volume);
    }

    /** Runs a command and returns its output (stdout and stderr). */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static double find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** The file's duration in seconds and RMS level in dB. */
    private static double[] measure(String path) throws Exception {
        return new double[] {
                find("([\\d.]+)", run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)),
                find("RMS level dB: (-?[\\d.]+)", run("ffmpeg", "-i", path, "-af", "astats", "-f", "null", "-"))};
    }

    /** A digest of the decoded samples. */
    private static String samples(String path) throws Exception {
        return run("ffmpeg", "-v", "error", "-i", path, "-f", "md5", "-");
    }

    private static String codec(String path) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", path).trim();
    }

    private static int le32(RandomAccessFile wav, long offset) throws Exception {
        wav.seek(offset);
        return Integer.reverseBytes(wav.readInt());
    }

    /**
     * Speaks a short text, a longer one in several chunks, and the short one again with the speed,
     * tone and volume changed in Settings; checks the lengths, the levels and the file's kind.
     */
    private void speakWithEachLevel(String longText, String kind) throws Exception {
        double[] normal = measure(speak(SHORT, "short"));
        String longPath = speak(longText, "long");
        assertEquals(kind, codec(longPath));
        assertTrue(measure(longPath)[0] > 10 * normal[0]);

        levels(9, 5, 1);
        String fast = speak(SHORT, "fast");
        double[] fastQuiet = measure(fast);
        assertTrue(fastQuiet[0] < 0.85 * normal[0]);
        assertTrue(fastQuiet[1] < normal[1] - 6);
        // the same words at another tone: the engine's output changes
        levels(9, 9, 1);
        assertNotEquals(samples(fast), samples(speak(SHORT, "high")));
    }

    @Test
    public void iflytekSpeaksChunksIntoOneWav() throws Exception {
        activity = Host.start();
        speakWithEachLevel(longText(1100), "pcm_s16le");

        // the long text went in three chunks (1024 characters at most); the merged header holds the sizes
        try (RandomAccessFile wav = new RandomAccessFile(Utils.rootDir + "/long.wav", "r")) {
            assertEquals(wav.length() - 8, le32(wav, 4));
            long offset = 12;
            byte[] id = new byte[4];
            while (true) {
                wav.seek(offset);
                wav.readFully(id);
                if (new String(id, StandardCharsets.US_ASCII).equals("data")) break;
                offset += 8 + le32(wav, offset + 4);
            }
            int dataSize = le32(wav, offset + 4);
            assertEquals(wav.length() - offset - 8, dataSize);
            double seconds = measure(Utils.rootDir + "/long.wav")[0];
            assertEquals(dataSize / (double) le32(wav, 28), seconds, 0.01);
        }
    }

    @Test
    public void baiduSpeaksChunksIntoOneMp3() throws Exception {
        activity = Host.start();
        View settings = tab(4);
        settings.findViewById(R.id.ttsSpeakerText).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("Chinese-Baidu female", ((TextView) settings.findViewById(R.id.ttsSpeakerText)).getText().toString());
        speakWithEachLevel(longText(530), "mp3");

        // a token the cloud no longer takes: each chunk's error answer writes no audio
        BaiduRestAPI.accessToken = "24.expired";
        start(SHORT, "expired");
        Host.waitUntil(() -> TTSFragment.textToSpeak == null, 60);
        assertEquals("The service returned no audio", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.recordingPaths.get(0).contains("expired"));
        BaiduRestAPI.accessToken = "";
    }

    @Test
    public void refusalsStopAndBack() throws Exception {
        activity = Host.start();
        View page = tab(2);
        Button process = page.findViewById(R.id.button_process);
        process.performClick();
        assertEquals("Please enter some text first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // an empty name starts nothing; an invalid one is refused and the dialog stays
        AlertDialog dialog = start(SHORT, "");
        assertNull(TTSFragment.textToSpeak);
        assertEquals("Start", process.getText().toString());
        dialog = start(SHORT, "no/such/dir");
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(TTSFragment.textToSpeak);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        // three chunks; once the first is in the file, the job needs the main looper (still from here
        // until Stop is confirmed) to hear of each next one, so it can't end first
        start(longText(1100), "stopped");
        File output = new File(Utils.rootDir + "/stopped.wav");
        Host.waitUntil(output::exists, 60);
        assertEquals("Stop", process.getText().toString());
        activity.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Text to speech is running. Quit anyway?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        process.performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop the current process?", shadowOf(stop).getMessage().toString());
        click(stop, DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> TTSFragment.textToSpeak == null, 60);
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("Process cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(output.exists());
        assertFalse(Utils.recordingPaths.contains(output.getPath()));
        assertEquals("Start", process.getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
