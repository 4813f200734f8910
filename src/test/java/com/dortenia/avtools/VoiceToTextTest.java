package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceToTextTest {
    private static final String WORDS = "hello world, this is a test of speech recognition";
    private MainActivity activity;
    private Voice2TextFragment fragment;

    // ---- helpers: the user's taps on the app's own views ----

    private void openTab(int index) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        tap(tabs.getChildAt(index));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        fragment = (Voice2TextFragment) ((MainActivity.MainFragmentPagerAdapter) pager.getAdapter()).getItem(1);
    }

    /** Chooses the speech engine in the Settings tab's dialog, then comes back to Voice to text. */
    private void chooseEngine(int engine) {
        openTab(4);
        tap(activity.findViewById(R.id.engineTypeLayout));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(engine);
        Host.idle();
        assertEquals(engine, SettingFragment.engineType);
        openTab(1);
    }

    /** Taps an item of the popup menu shown last. */
    private static void tapMenu(int itemId) {
        Host.tapMenu(itemId);
        frames();
    }

    /** Taps the view; a second passes before the next tap (the list's animations end), as for a user. */
    private static void tap(View view) {
        view.performClick();
        frames();
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.idle();
    }

    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /** Adds the file through the add menu's file chooser (request code 2), as the picker returns it. */
    private void addFile(View addButton, File file) {
        tap(addButton);
        tapMenu(R.id.menu_item_add_file_from_fm);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("filechoose-file", file.getPath()).putExtra("filechoose-nfile", false));
        Host.idle();
    }

    /** Taps Convert, answers the dialog it shows, and waits until the job reports the message. */
    private void convert(int button, int message) {
        ShadowToast.reset();
        tap(fragment.processButton);
        press(button);
        waitForToast(message, 120);
        assertEquals(activity.getString(R.string.button_convert), fragment.processButton.getText().toString());
    }

    private void waitForToast(int message, int seconds) {
        Host.waitUntil(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()), seconds);
    }

    private RecyclerView results() {
        return fragment.getView().findViewById(R.id.result_recycler_view);
    }

    private View row(int index) {
        RecyclerView list = results();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<AsrResultItem> rows() {
        return Voice2TextFragment.asrBinder.getResultList();
    }

    /** The rows a newly created service loads from the database. */
    private static List<AsrResultItem> savedRows() {
        AsrService service = Robolectric.buildService(AsrService.class).create().get();
        return ((AsrService.AsrServiceBinder) service.onBind(null)).getResultList();
    }

    private static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
    }

    private static double probeSeconds(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    private static File speech(String name, String text) throws Exception {
        File file = external(name);
        run("espeak-ng", "-v", "en-us+m3", "-s", "120", "-w", file.getPath(), text);
        return file;
    }

    // ---- the jobs ----

    @Test
    public void recognisesSpeechThroughEachEngineAndStartsOver() throws Exception {
        activity = Host.start();
        File file = speech("hello.wav", WORDS);
        int seconds = (int) Math.ceil(probeSeconds(file.getPath()));

        chooseEngine(0);
        addFile(fragment.menuButton, file);
        assertEquals(1, fragment.items.size());
        assertEquals(View.GONE, fragment.menuButton.getVisibility());
        convert(DialogInterface.BUTTON_POSITIVE, R.string.msg_success);
        assertFalse(BaiduRestAPI.accessToken.isEmpty());
        for (int engine : new int[] {2, 1}) {
            List<AsrResultItem> rows = rows();
            assertEquals(1, rows.size());
            assertEquals(file.getPath(), rows.get(0).filename);
            assertEquals(0, rows.get(0).start);
            assertEquals(seconds, rows.get(0).end);
            assertFalse(rows.get(0).text.trim().isEmpty());
            assertEquals(rows.get(0).text, ((EditText) row(0).findViewById(R.id.result_text_edittext)).getText().toString());
            assertEquals(1, savedRows().size());
            chooseEngine(engine);
            // the same file again: the choice dialog; Clear and restart recognises it anew
            convert(DialogInterface.BUTTON_NEUTRAL, R.string.msg_success);
        }
        assertEquals(1, rows().size());
        assertFalse(rows().get(0).text.trim().isEmpty());
        assertEquals(1, results().getChildCount());

        // go on after the last result: nothing is left of this file
        ShadowToast.reset();
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.notice_please_add_some_audio_files_first), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    @Test
    public void pausesAndGoesOnAfterTheLastSavedSegment() throws Exception {
        activity = Host.start();
        // Baidu English cuts 29 s segments: speech padded to 29 s, then more speech
        File first = speech("first.wav", "hello world");
        File second = speech("second.wav", WORDS + ", " + WORDS);
        File file = external("two.wav");
        run("ffmpeg", "-v", "0", "-y", "-i", first.getPath(), "-i", second.getPath(), "-filter_complex",
                "[0]apad=whole_dur=29[a];[a][1]concat=n=2:v=0:a=1", file.getPath());
        // nothing saved yet: a restart with a null intent has nothing to go on with
        assertEquals(Service.START_NOT_STICKY, Host.asrService.get().onStartCommand(null, 0, 100));

        chooseEngine(3);
        addFile(fragment.menuButton, file);
        ShadowToast.reset();
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> rows().size() == 1, 120);
        // a tap while it runs asks: Later lets it go on, Stop ends it after the saved segment
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotEquals(0, Voice2TextFragment.asrBinder.isRunning());
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // the message comes when stopped, and again when the task has ended
        Host.waitUntil(() -> ShadowToast.shownToastCount() == 2, 120);
        assertEquals(activity.getString(R.string.msg_user_terminated), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.button_convert), fragment.processButton.getText().toString());
        assertEquals(1, rows().size());
        assertEquals(0, rows().get(0).start);
        assertEquals(29, rows().get(0).end);

        // the system restarts the service after a kill: it goes on after the last saved segment
        ShadowToast.reset();
        assertEquals(Service.START_STICKY, Host.asrService.get().onStartCommand(null, 0, 101));
        waitForToast(R.string.msg_success, 120);
        assertEquals(2, rows().size());
        assertEquals(29, rows().get(1).start);
        assertFalse(rows().get(1).text.trim().isEmpty());
        assertEquals(2, results().getChildCount());
        assertEquals(rows().get(1).text, ((EditText) row(1).findViewById(R.id.result_text_edittext)).getText().toString());

        // created again, the service loads the saved rows
        List<AsrResultItem> saved = savedRows();
        assertEquals(2, saved.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(file.getPath(), saved.get(i).filename);
            assertEquals(rows().get(i).start, saved.get(i).start);
            assertEquals(rows().get(i).end, saved.get(i).end);
            assertEquals(rows().get(i).text, saved.get(i).text);
        }
        // the app started again shows them, and the file they came from
        activity = Host.start();
        openTab(1);
        Host.waitUntil(() -> fragment.items.size() == 1, 30);
        frames();
        assertEquals(file.getPath(), fragment.items.get(0).path);
        assertEquals(2, results().getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(saved.get(i).text, ((EditText) row(i).findViewById(R.id.result_text_edittext)).getText().toString());
        }
    }

    @Test
    public void stopThenConvertAtOnceGoesOnAfterTheLastSavedRow() throws Exception {
        activity = Host.start();
        // three spoken parts, at 0, 29 and 58 s: one in each of Baidu English's segments
        File part = speech("part.wav", "hello world");
        File file = external("three.wav");
        run("ffmpeg", "-v", "0", "-y", "-i", part.getPath(), "-filter_complex",
                "[0]asplit=3[a][b][c];[a]apad=whole_dur=29[x];[b]apad=whole_dur=29[y];[x][y][c]concat=n=3:v=0:a=1",
                file.getPath());
        chooseEngine(3);
        addFile(fragment.menuButton, file);
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> rows().size() == 1, 120);
        // Stop while the second segment is with the speech cloud, then at once Convert and OK
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.button_convert), fragment.processButton.getText().toString());
        ShadowToast.reset();
        tap(fragment.processButton);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.msg_success, 120);
        List<AsrResultItem> saved = savedRows();
        assertEquals(3, saved.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(29 * i, saved.get(i).start);
            assertFalse(saved.get(i).text.trim().isEmpty());
        }
    }

    @Test
    public void rowsPlayRedoClearAndEditAndTheLicenceGuardsCopyAndSave() throws Exception {
        activity = Host.start();
        openTab(1); // the engine as first installed: UniSound
        File file = speech("hello.wav", WORDS);
        addFile(fragment.menuButton, file);
        convert(DialogInterface.BUTTON_POSITIVE, R.string.msg_success);
        AsrResultItem item = rows().get(0);

        // play: ffmpeg cuts the segment, the player plays it, seek bar and time follow
        View row = row(0);
        SeekBar seekBar = row.findViewById(R.id.audio_play_progress_seekbar);
        TextView time = row.findViewById(R.id.audio_play_time);
        tap(row.findViewById(R.id.result_play_imageview));
        Host.waitUntil(() -> item.processed, 30);
        assertEquals(item.end, seekBar.getMax());
        int[] seen = {0};
        Host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (seekBar.getProgress() > 0 && seen[0] == 0) {
                seen[0] = seekBar.getProgress();
                assertEquals(InputItem.formatTimeShort(item.start + seen[0]), time.getText().toString());
            }
            return !item.processed;
        }, 60);
        assertTrue(seen[0] > 0);
        assertEquals(0, seekBar.getProgress());
        assertEquals(Math.min(item.end, probeSeconds(file.getPath())), probeSeconds(Utils.voice2playWavPath), 0.1);

        // redo: the row is recognised again in place
        String before = item.text;
        tap(row(0).findViewById(R.id.more_item_imageview));
        ShadowToast.reset();
        tapMenu(R.id.redo_asr);
        waitForToast(R.string.msg_success, 120);
        assertEquals(1, rows().size());
        assertEquals(before, rows().get(0).text);

        // clear, then edit: both kept in the database
        tap(row(0).findViewById(R.id.more_item_imageview));
        tapMenu(R.id.clear_asr);
        EditText text = row(0).findViewById(R.id.result_text_edittext);
        assertEquals("", text.getText().toString());
        assertEquals("", savedRows().get(0).text);
        text.setText("edited words");
        Host.idle();
        assertEquals("edited words", savedRows().get(0).text);

        // copy all and save all stand behind the licence check
        for (int action : new int[] {R.id.action_copy_all, R.id.action_save_all}) {
            ShadowToast.reset();
            tap(fragment.recyclerView.getChildAt(0).findViewById(R.id.icon_more_input));
            tapMenu(action);
            assertEquals(activity.getString(R.string.notice_you_should_register_first), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(SettingFragment.registered);

        // another file while results exist: confirmed, the rows are cleared. Silence gives an
        // empty answer: asked once more, then saved empty
        File silence = external("silence.wav");
        run("ffmpeg", "-v", "0", "-y", "-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "3", silence.getPath());
        addFile(fragment.recyclerView.getChildAt(0).findViewById(R.id.icon_add), silence);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().size());
        assertEquals(silence.getPath(), fragment.items.get(0).path);
        ShadowLog.clear();
        convert(DialogInterface.BUTTON_POSITIVE, R.string.msg_success);
        assertEquals(1, rows().size());
        assertEquals("", rows().get(0).text);
        assertEquals(1, ShadowLog.getLogsForTag(Utils.logTag).stream().filter(l -> l.msg.startsWith("ASRAsyncTask: redo")).count());

        // deleting the input while results exist: confirmed, rows and input go, the add button is back
        tap(fragment.recyclerView.getChildAt(0).findViewById(R.id.icon_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().size());
        assertEquals(0, savedRows().size());
        assertEquals(0, fragment.items.size());
        assertEquals(View.VISIBLE, fragment.menuButton.getVisibility());
    }
}
