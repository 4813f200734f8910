/*
 * Exercises the Output tab end to end on files the tests make themselves: ffmpeg tones and plain
 * text files, placed in the app's data folder and in the external avtools folder and dated by
 * their modification time. Each test starts the app through Host and switches to the fourth tab.
 * It then taps row icons, menus and dialog buttons, and reads back the shown names, the play
 * icons, started intents, dialogs and toasts. Whether something plays is read by reflection from
 * OutputFragment's static mediaPlayer. Host.idle runs after taps so posted work and started
 * services finish before the asserts.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Output tab from the app's start: the list, playing and opening, the row menu and clear all. */
@RunWith(RobolectricTestRunner.class)
public class OutputTest {
    private MainActivity activity;
    private RecyclerView list;

    /** Starts the app and shows the Output tab. */
    private void startOnOutputTab() {
        activity = Host.start();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        // Child 3 of the tab strip is Output, the fourth of the five tabs that MainScreenTest
        // checks.
        tabs.getChildAt(3).performClick();
        Host.idle();
        list = activity.findViewById(R.id.audio_recycler_view);
    }

    private static File dataDir() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Taken from the package manager's applicationInfo, so it is the same data folder the app
        // sees under Robolectric.
        return new File(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).applicationInfo.dataDir);
    }

    private static File workDir() {
        return new File(Environment.getExternalStorageDirectory(), "avtools");
    }

    /** A one-second tone made by ffmpeg, modified the given seconds ago. */
    private static File tone(File dir, String name, int secondsAgo) throws Exception {
        // ffmpeg's lavfi sine source makes a real one-second 440 Hz file, so Host's ffprobe-based
        // media info gives it a true duration. The -y flag overwrites a same-named file, and the
        // output format follows the extension.
        dir.mkdirs();
        File file = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=440:d=1",
                file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // The list shows newest first, so backdating sets the order: a file made 300 s ago sorts
        // below one made 10 s ago.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    private static File text(File dir, String name, String content, int secondsAgo) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // An empty content string gives a zero-byte file, which the first test uses to check that
        // an empty audio file gets deleted.
        java.nio.file.Files.write(file.toPath(), content.getBytes());
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out, so the name checks assume every
        // listed file has a row on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.output_text)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // a missing row throws here instead of failing an assert.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int iconOf(int position) {
        ImageView icon = row(position).findViewById(R.id.play_icon);
        // getCreatedFromResId gives the drawable resource the icon was set from, so it can be
        // compared with R.drawable.play or R.drawable.stop.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Opens the row's menu and returns the popup's list of items. */
    private ListView openMenu(int position) {
        row(position).findViewById(R.id.more_button).performClick();
        // Host.popupMenu idles first, then searches the latest popup window's content for its
        // ListView.
        return Host.popupMenu();
    }

    private void chooseMenu(int position, int itemId) {
        openMenu(position);
        Host.tapMenu(itemId);
    }

    private static boolean playing() throws Exception {
        java.lang.reflect.Field field = OutputFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // mediaPlayer is static, hence field.get(null); if no player has been made yet, isPlaying
        // is called on null and throws.
        return ((android.media.MediaPlayer) field.get(null)).isPlaying();
    }

    @Test
    public void listsNewestFirstPlaysInPlaceAndOpens() throws Exception {
        File data = dataDir();
        File work = workDir();
        // The ages 300, 100, 10, 5, 5 and 1 seconds fix the expected order. Of the six files, the
        // jpg and the dot-named key file should be left out, and the zero-byte mp3 should be
        // removed when the list is built.
        tone(work, "older.wav", 300);
        text(work, "notes.txt", "hello", 100);
        tone(data, "newest.mp3", 10);
        text(work, "empty.mp3", "", 5);
        text(work, ".regkey.txt", "key", 5);
        text(data, "picture.jpg", "x", 1);
        startOnOutputTab();
        // audio and text files of both folders, newest first; the key file and others are left out,
        // an empty audio file is deleted
        assertEquals(List.of("newest.mp3", "notes.txt", "older.wav"), shownNames());
        assertFalse(new File(work, "empty.mp3").exists());

        // a new output comes in at the top
        File made = tone(data, "made.m4a", 0);
        // made.m4a is zero seconds old, so as the newest file it is expected at the top.
        assertTrue(OutputFragment.receiveNewFile(made.getPath()));
        Host.idle();
        assertEquals(List.of("made.m4a", "newest.mp3", "notes.txt", "older.wav"), shownNames());

        // a file in the data folder plays in place; a second tap stops it
        row(1).findViewById(R.id.play_icon).performClick();
        Host.idle();
        // Row 1 is newest.mp3 in the data folder, so the tap plays it inside the app: playing
        // turns true and the icon becomes stop, and the second tap reverses both.
        assertTrue(playing());
        assertEquals(R.drawable.stop, iconOf(1));
        row(1).findViewById(R.id.play_icon).performClick();
        Host.idle();
        assertFalse(playing());
        assertEquals(R.drawable.play, iconOf(1));
        // played to its end, the row shows play again
        row(0).findViewById(R.id.play_icon).performClick();
        Host.idle();
        assertEquals(R.drawable.stop, iconOf(0));
        // The tone lasts one second, which ffprobe reports as about 1000 ms to ShadowMediaPlayer.
        // Advancing the main looper's clock by 3 seconds therefore reaches its completion without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(playing());
        assertEquals(R.drawable.play, iconOf(0));

        // files outside the data folder are handed on by intent while unregistered
        row(3).findViewById(R.id.play_icon).performClick();
        Host.idle();
        assertFalse(playing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals(new File(work, "older.wav").getPath(), open.getData().getPath());
        row(2).findViewById(R.id.play_icon).performClick();
        Host.idle();
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    private static void rename(String name) {
        Host.answer(ShadowAlertDialog.getLatestAlertDialog(), name);
    }

    @Test
    public void rowMenuAndClearAll() throws Exception {
        File data = dataDir();
        File work = workDir();
        // Ages 30, 40 and 50 seconds give the order song, taken, kept. song and taken share the
        // avtools folder, so renaming song to taken clashes.
        File song = tone(work, "song.wav", 30);
        File taken = tone(work, "taken.wav", 40);
        File kept = tone(data, "kept.mp3", 50);
        startOnOutputTab();
        assertEquals(List.of("song.wav", "taken.wav", "kept.mp3"), shownNames());

        // info: name, size and ffmpeg's stream text
        chooseMenu(0, R.id.info);
        // The info dialog must be a FileInfoDialog. Its stream text for a one-second 16-bit wav
        // starts with Duration: 00:00:01 and names pcm_s16le audio.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof FileInfoDialog);
        assertEquals(song.getPath(), ((TextView) info.findViewById(R.id.file_info_name)).getText().toString());
        String stream = ((TextView) info.findViewById(R.id.file_info_stream)).getText().toString();
        assertTrue(stream, stream.startsWith("Duration: 00:00:01") && stream.contains("Audio: pcm_s16le"));
        info.findViewById(R.id.file_info_ok).performClick();
        assertFalse(info.isShowing());

        // rename: an empty or unchanged name renames nothing, a taken one is refused
        for (String name : new String[] {"", "song", "taken"}) {
            // The entry is prefilled with the name without its extension. An empty or unchanged
            // name renames nothing and shows nothing, while taken clashes with taken.wav and
            // raises the single failure toast counted below.
            chooseMenu(0, R.id.action_rename);
            assertEquals("song", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
            rename(name);
        }
        assertEquals(activity.getString(R.string.msg_failed_to_save), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(song.exists() && taken.exists());
        assertEquals(List.of("song.wav", "taken.wav", "kept.mp3"), shownNames());
        chooseMenu(0, R.id.action_rename);
        rename("my song, v2");
        // The space and the comma each become a hyphen, so my song, v2 is saved as
        // my-song--v2.wav, keeping the old extension, and stays at the top.
        assertFalse(song.exists());
        assertTrue(new File(work, "my-song--v2.wav").exists());
        assertEquals(List.of("my-song--v2.wav", "taken.wav", "kept.mp3"), shownNames());

        // export is offered only when registered; share is refused while unregistered
        ListView menu = openMenu(2);
        // Unregistered, the kept.mp3 row offers four items and none is titled Export. Item 3 is
        // share, which only toasts the purchase message and starts no activity.
        assertEquals(4, menu.getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertFalse(menu.getAdapter().getItem(i).toString().equals("Export"));
        menu.performItemClick(menu.getChildAt(3), 3, menu.getAdapter().getItemId(3));
        Host.idle();
        assertEquals(activity.getString(R.string.msg_purchase_to_save), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // delete asks first
        chooseMenu(1, R.id.action_delete);
        // Deleting row 1, taken.wav, waits for the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(taken.exists());
        assertEquals(List.of("my-song--v2.wav", "kept.mp3"), shownNames());

        // clear all asks; Cancel keeps the files, Delete removes every listed file
        activity.findViewById(R.id.button_clear).performClick();
        // The clear dialog's negative button reads Cancel and leaves kept.mp3 on disk.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(kept.exists());
        // a file that a job hands on while the question is open is listed first and deleted too
        activity.findViewById(R.id.button_clear).performClick();
        // late.wav arrives while the second clear dialog is open, and confirming still deletes it.
        // The clear therefore acts on the list as it stands when confirmed, leaving no rows.
        File late = tone(data, "late.wav", 0);
        OutputFragment.receiveNewFile(late.getPath());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(kept.exists() || new File(work, "my-song--v2.wav").exists() || late.exists());
        assertEquals(0, list.getChildCount());
    }
}
