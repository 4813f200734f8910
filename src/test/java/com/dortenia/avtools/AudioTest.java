/*
 * Drives the app's audio tab under Robolectric and checks the results with real ffmpeg and ffprobe
 * processes, so both must be on the machine's path. Helpers make input files in external storage,
 * hand picker results back to MainActivity, pick Settings choices and run a conversion to its end.
 * The output is then probed for codec, channels, duration and loudness. The fields activity, audio
 * and output are set by start and finish and read by later steps of the same test.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private MainActivity activity;
    private AudioFragment audio;

    private void start() {
        // Page 0 of the main pager's adapter is the audio fragment that every helper reads.
        activity = Host.start();
        audio = (AudioFragment) ((MainActivity.MainFragmentPagerAdapter) ((android.support.v4.view.ViewPager)
                activity.findViewById(R.id.viewPager)).getAdapter()).getItem(0);
    }

    /** Makes an input file in external storage with ffmpeg; the arguments come before the path. */
    static String make(String name, String... args) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // -y overwrites a file left by an earlier test and -v error keeps the log short; the
        // output path is added last, where ffmpeg expects it.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(List.of(args));
        cmd.add(file.getPath());
        // A failed ffmpeg run stops the test here, not at some later, less clear assertion.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file.getPath();
    }

    static String sine(String name, int seconds) throws Exception {
        // Uses the lavfi sine source; for example, sine("a.wav", 2) makes a 2 s, 440 Hz wav.
        return make(name, "-f", "lavfi", "-i", "sine=f=440:d=" + seconds);
    }

    /** ffprobe's codec_type, codec_name and channels of each stream, and the duration, as "key=value ...". */
    static String probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,channels:format=duration", "-of", "default=nw=1", path)
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        p.waitFor();
        // Lines are joined with spaces, so each key=value ends in a space that assertProbe matches
        // on. For example, "codec_name=mp3 " will not match a longer codec name.
        return out.toString().replace('\n', ' ');
    }

    static double duration(String probe) {
        // Splits the joined probe back into key=value pieces; the first duration= wins, and -1
        // means ffprobe gave none.
        for (String line : probe.split(" "))
            if (line.startsWith("duration=")) return Double.parseDouble(line.substring(9));
        return -1;
    }

    /** ffmpeg's max_volume in dB of the file, after the given audio filter. */
    static double maxVolume(String path, String filter) throws Exception {
        // volumedetect is appended to the caller's filter, so the filter must be empty or end in a
        // comma, as in "atrim=end=0.03,".
        Process p = new ProcessBuilder("ffmpeg", "-i", path, "-af", filter + "volumedetect", "-f", "null", "-")
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // ffmpeg prints its stats on stderr, which is merged into this stream. "max_volume: -18.1
        // dB" gives -18.1, and if no such line appears the result stays 0.
        double db = 0;
        for (String line; (line = r.readLine()) != null; )
            if (line.contains("max_volume:")) db = Double.parseDouble(line.replaceAll(".*max_volume: (\\S+) dB", "$1"));
        p.waitFor();
        return db;
    }

    /** Taps the anchor, then the item of the popup menu it opens. */
    static void menu(View anchor, int itemId) {
        anchor.performClick();
        Host.tapMenu(itemId);
    }

    private View row(int i) {
        RecyclerView rv = audio.recyclerView;
        // Measuring and laying out a 480 by 4000 px area gives the rows the tests use a view
        // holder, so the lookup below finds them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Only file names are compared, so the storage folder does not matter.
        for (InputItem item : audio.items) names.add(new File(item.path).getName());
        return names;
    }

    /** Taps a tab of the main screen. */
    private void tab(int i) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(i).performClick();
        // Idling lets the page change run before the next step.
        Host.idle();
    }

    /** Taps a Settings line and picks the choice in the list it opens. */
    private void choose(int viewId, int choice) {
        // Tab 4 holds the Settings lines; the helper returns to tab 0 so row lookups find the
        // audio list again.
        tab(4);
        activity.findViewById(viewId).performClick();
        Host.idle();
        // choice is a position in the list dialog that the Settings line opened.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
        Host.idle();
        tab(0);
    }

    /** Hands the file chooser's answer back to the app, as FileChooserActivity returns it. */
    private void chosen(View anchor, String... paths) {
        menu(anchor, R.id.menu_item_add_files_from_fm);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 is the FileChooserActivity route; the system picker uses 1, as
        // addInputFiles checks.
        assertEquals(2, request.requestCode);
        // Builds the same extras that finishWith writes: the paths joined by '#' and the
        // several-files flag.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("filechoose-file", String.join("#", paths)).putExtra("filechoose-nfile", paths.length > 1));
        // One path opens no dialog; with several, the closing of the app's latest dialog marks the
        // batch as added.
        Host.waitUntil(() -> paths.length == 1 || !ShadowDialog.getLatestDialog().isShowing(), 30);
    }

    /** Taps Process, types the name, taps OK; returns the dialog. */
    private AlertDialog name(String name) {
        audio.processButton.performClick();
        Host.idle();
        // The dialog is returned so that a refused name can be retried in it.
        return Host.answer(ShadowAlertDialog.getLatestAlertDialog(), name);
    }

    /**
     * Path of the latest conversion's output, set by finish and read by the loudness checks that
     * follow it.
     */
    private String output;

    private String process(String name, String ext) throws Exception {
        name(name);
        return finish(name, ext);
    }

    /** Waits for the conversion's end; the output is listed first in the Output tab. Returns its probe. */
    private String finish(String name, String ext) throws Exception {
        // During conversion the Process button reads Cancel, which also confirms that a conversion
        // started.
        assertEquals(activity.getString(R.string.cancel), audio.processButton.getText().toString());
        // Polls the shared binder until no conversion runs, with 120 as the limit passed to
        // Host.waitUntil.
        Host.waitUntil(() -> !AudioFragment.convertBinder.isConverting(), 120);
        assertEquals(activity.getString(R.string.txtConverted), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.process), audio.processButton.getText().toString());
        // The newest output comes first in Utils.recordingPaths and must be rootDir/name.ext, for
        // example rootDir/one.mp3.
        output = Utils.recordingPaths.get(0);
        assertEquals(new File(Utils.rootDir, name + "." + ext).getPath(), output);
        // The Output tab's list must show exactly the known recordings, so the new file was added
        // there too.
        assertEquals(Utils.recordingPaths.size(),
                ((RecyclerView) activity.findViewById(R.id.audio_recycler_view)).getAdapter().getItemCount());
        return probe(output);
    }

    static void assertProbe(String probe, String codec, int channels, double seconds) {
        assertTrue(probe, probe.contains("codec_name=" + codec + " ") && probe.contains("channels=" + channels + " "));
        // Duration may be off by 0.3 s either way, to allow for encoder padding.
        assertEquals(probe, seconds, duration(probe), 0.3);
    }

    private Dialog itemDialog(int itemId) {
        // Every item dialog in these tests opens from the first row's more icon.
        menu(row(0).findViewById(R.id.icon_more_input), itemId);
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog d) {
        // dialogOkBtn is the OK button that the row edit dialogs share.
        d.findViewById(R.id.dialogOkBtn).performClick();
        Host.idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Covers each way of adding inputs: the system picker by single Uri, by clip data and by a
     * downloads document id, and FileChooserActivity with one or several files. It checks where
     * new rows land and how the Settings sort mode orders a batch.
     */
    @Test
    public void addInputFiles() throws Exception {
        start();
        String a = sine("a.wav", 2), b = sine("b.wav", 1);
        menu(audio.menuButton, R.id.menu_item_add_files);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 with ACTION_GET_CONTENT is the system picker.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a))));
        Host.idle();
        assertEquals(List.of("a.wav"), names());
        // A 2 s sine gives an end time of 00:00:02, so the row's length was read from the file.
        assertEquals("00:00:02", audio.items.get(0).endTime);
        // The big add button hides once the list has a row, and later adds go through the row
        // icons.
        assertEquals(View.GONE, audio.menuButton.getVisibility());
        // a Uri that names no file is refused with the message dialog
        menu(row(0).findViewById(R.id.icon_add), R.id.menu_item_add_files);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        Host.idle();
        // A Uri that cannot be read shows the message dialog and leaves the list at one row.
        assertEquals(activity.getString(R.string.audio_file_exportfs_index_load_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, audio.items.size());

        // FileChooserActivity, one file, from the first row's add icon: it goes after that row
        menu(row(0).findViewById(R.id.icon_add), R.id.menu_item_add_file_from_fm);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        // The real chooser runs on the picker's intent; clicking b's row finishes it at once, as
        // single-file mode should.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, picker.intent).setup().get();
        ListView list = chooser.findViewById(R.id.chooser_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(new File(b))) list.performItemClick(null, i, i);
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and intent are handed back, so this checks that both
        // activities agree on the extras.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Host.idle();
        assertEquals(List.of("a.wav", "b.wav"), names());

        // several at once, after the first row: p < q < r by name, r < p < q by time; v has no audio
        String p = sine("p.wav", 1), q = sine("q.wav", 1), r = sine("r.wav", 1);
        String v = make("v.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=32x32");
        String t = make("t.raw", "-f", "lavfi", "-i", "sine=d=1", "-f", "s16le");
        // These modified times make r the oldest, then p, then q, an order different from the name
        // order.
        long now = System.currentTimeMillis();
        new File(r).setLastModified(now - 30000);
        new File(p).setLastModified(now - 20000);
        new File(q).setLastModified(now - 10000);
        menu(row(0).findViewById(R.id.icon_add), R.id.menu_item_add_files_from_fm);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        chooser = Robolectric.buildActivity(FileChooserActivity.class, picker.intent).setup().get();
        list = chooser.findViewById(R.id.chooser_list);
        // Clicked in the order q, v, r, p; v gets checked too but has no audio, so three of the
        // four are added.
        for (String path : new String[] {q, v, r, p})
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).equals(new File(path))) list.performItemClick(null, i, i);
        chooser.findViewById(R.id.chooser_ok).performClick();
        shadowOf(activity).receiveResult(picker.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30);
        String added = String.format(activity.getString(R.string.add_files_succeed), 3);
        assertEquals(added, toast());
        // Under the default sort mode the batch lands after row 0 in time order, r, p, q, ahead of
        // b.
        assertEquals(List.of("a.wav", "r.wav", "p.wav", "q.wav", "b.wav"), names());
        // Settings' sort mode: by name, then as chosen
        choose(R.id.sortModeText, 1);
        // Added after row 4, which is b, so the new rows sit at 5 to 7 in name order.
        chosen(row(4).findViewById(R.id.icon_add), q, v, r, p);
        assertEquals(added, toast());
        assertEquals(List.of("b.wav", "p.wav", "q.wav", "r.wav"), names().subList(4, 8));
        choose(R.id.sortModeText, 2);
        // Mode 2 keeps the click order q, r, p after row 7, which is r.
        chosen(row(7).findViewById(R.id.icon_add), q, v, r, p);
        assertEquals(List.of("r.wav", "q.wav", "r.wav", "p.wav"), names().subList(7, 11));
        chosen(row(0).findViewById(R.id.icon_add), v, t);
        // Neither a video without audio nor a headerless raw file is accepted, so the whole batch
        // fails and the count stays at 11.
        assertEquals(activity.getString(R.string.add_files_failed), toast());
        assertEquals(11, audio.items.size());
        // several files picked at once in the system picker come as clip data: one batch
        menu(row(0).findViewById(R.id.icon_add), R.id.menu_item_add_files);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // Clip items in the order q, p show up in that order after row 0.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(q)));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(p))));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, several);
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30);
        assertEquals(String.format(activity.getString(R.string.add_files_succeed), 2), toast());
        assertEquals(List.of("a.wav", "q.wav", "p.wav", "r.wav"), names().subList(0, 4));
        // the phone's downloads provider hands a document whose id holds the path ("raw:...")
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        // Registering a provider with the documents interface lets the Uri be treated as a
        // document Uri.
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName,
                downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        menu(row(0).findViewById(R.id.icon_add), R.id.menu_item_add_files);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + b)));
        Host.idle();
        // b lands after row 0, so its path was taken from the document id after "raw:".
        assertEquals(List.of("a.wav", "b.wav", "q.wav"), names().subList(0, 3));
    }

    /**
     * Edits one 4 s row's range, fades, volume and speed, then checks that the wav output carries
     * every edit. It also checks that share, open and the refusals act on that row.
     */
    @Test
    public void editRowsAndApplyThem() throws Exception {
        start();
        // Codec choice 3 writes pcm_s16le wav, as the codec table in processCombineMixAndCodecs
        // confirms.
        choose(R.id.acodecText, 3);
        String e = sine("e.wav", 4);
        chosen(audio.menuButton, e);
        InputItem item = audio.items.get(0);
        // range 1-4 s
        Dialog d = itemDialog(R.id.text_range);
        // One tap moves the start up by a second, giving the 1 to 4 s range.
        d.findViewById(R.id.minPlusButton).performClick();
        ok(d);
        assertEquals("00:00:01", item.startTime);
        assertEquals(activity.getString(R.string.menu_find_location) + ": 00:01-00:04",
                ((TextView) row(0).findViewById(R.id.text_range)).getText().toString());
        // fades: in until 2 s, out from 3 s
        d = itemDialog(R.id.text_duration);
        d.findViewById(R.id.minPlusButton).performClick();
        d.findViewById(R.id.minPlusButton).performClick();
        // Two taps on the start and one on the end set fade-in to end at 2 s and fade-out to start
        // at 3 s.
        d.findViewById(R.id.maxMinusButton).performClick();
        ok(d);
        assertEquals("00:00:02", item.trimmedStart);
        assertEquals("00:00:03", item.trimmedEnd);
        d = itemDialog(R.id.text_volume);
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(49);
        ok(d);
        assertEquals("50", item.volumePercent);
        d = itemDialog(R.id.text_tempo_rate);
        // Before any change, the tempo dialog shows 100% and length 100.
        assertEquals("100%(length 100)", ((TextView) d.findViewById(R.id.valueTempo)).getText().toString());
        ((SeekBar) d.findViewById(R.id.rateBar)).setProgress(199);
        ((SeekBar) d.findViewById(R.id.tempoBar)).setProgress(150);
        ok(d);
        // Rate bar 199 and tempo bar 150 both come out as 200 percent.
        assertEquals("200", item.tempoPercent);
        assertEquals("200", item.ratePercent);
        // 3 s at twice the tempo and twice the rate; the sine's -18 dB halved; faded at both ends
        String probe = process("edited", "wav");
        // A 3 s range at 2x tempo and 2x rate lasts 3 / 2 / 2 = 0.75 s.
        assertProbe(probe, "pcm_s16le", 1, 0.75);
        double max = maxVolume(output, "");
        // Halving the volume is about -6 dB, so the peak sits near -24 dB, within 1.5 dB.
        assertEquals(-24, max, 1.5);
        // The first and last 30 ms must be at least 10 dB below the peak, which shows the fades
        // reach both ends.
        assertTrue(maxVolume(output, "atrim=end=0.03,") < max - 10);
        assertTrue(maxVolume(output, "atrim=start=" + (duration(probe) - 0.03) + ",") < max - 10);

        // The info dialog is a FileInfoDialog, and its stream line must name the input's codec.
        itemDialog(R.id.info);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.file_info_stream)).getText().toString()
                .contains("Audio: pcm_s16le"));
        menu(row(0).findViewById(R.id.icon_more_input), R.id.action_shareto);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share sends the input file, not the output, as the stream extra inside a chooser.
        assertEquals(Uri.fromFile(new File(e)),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        menu(row(0).findViewById(R.id.icon_more_input), R.id.action_open);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(e)), open.getData());

        // a range of no length is refused; so is an empty list
        d = itemDialog(R.id.text_range);
        // Four taps bring the end from 4 s down to at most the 1 s start.
        for (int i = 0; i < 4; i++) d.findViewById(R.id.maxMinusButton).performClick();
        ok(d);
        audio.processButton.performClick();
        assertEquals(activity.getString(R.string.audio_file_error_invalid_duration), toast());
        row(0).findViewById(R.id.icon_delete).performClick();
        Host.idle();
        assertEquals(0, audio.items.size());
        // With the list empty, the big add button is back.
        assertEquals(View.VISIBLE, audio.menuButton.getVisibility());
        audio.processButton.performClick();
        assertEquals(activity.getString(R.string.audio_file_error_no_file), toast());
    }

    /**
     * Runs combine in mix and join modes and with each codec, checking channels, lengths,
     * progress-bar counts and which tones survive.
     */
    @Test
    public void processCombineMixAndCodecs() throws Exception {
        start();
        // a: 440 Hz left, 1000 Hz right
        String a = make("a.wav", "-f", "lavfi", "-i", "sine=f=440:d=2", "-f", "lavfi", "-i", "sine=f=1000:d=2",
                "-filter_complex", "amerge");
        String b = make("b.wav", "-f", "lavfi", "-i", "sine=f=300:d=3");
        String c = make("c.wav", "-f", "lavfi", "-i", "sine=f=5000:d=1");
        new File(b).setLastModified(System.currentTimeMillis() + 10000);
        new File(c).setLastModified(System.currentTimeMillis() + 20000);
        // An existing taken.mp3 makes that name a clash.
        new File(Utils.rootDir, "taken.mp3").createNewFile();
        tab(4);
        activity.findViewById(R.id.recodecombine).performClick();
        tab(0);
        chosen(audio.menuButton, a);
        // an empty name starts nothing; a taken or invalid name is refused and the dialog stays
        name("");
        assertFalse(AudioFragment.convertBinder.isConverting());
        AlertDialog d = name("taken");
        assertEquals(activity.getString(R.string.entry_data_overwrite_conflict), toast());
        // "x/y" is the invalid name here; it starts nothing.
        Host.answer(d, "x/y");
        assertFalse(AudioFragment.convertBinder.isConverting());
        // The dialog stays attached, so the next answer goes into that same dialog.
        assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
        Host.answer(d, "one");
        // one input (combine mode mix): mp3 at the default level, its channels kept in place;
        // the bar counts two passes and stops short of the end
        assertProbe(finish("one", "mp3"), "mp3", 2, 2);
        // pan keeps one channel: the left holds its 440 Hz tone and the right has almost none, so
        // the channels stayed in place.
        assertTrue(maxVolume(output, "pan=mono|c0=c0,bandpass=f=440:w=50,") > -25);
        assertTrue(maxVolume(output, "pan=mono|c0=c1,bandpass=f=440:w=50,") < -35);
        // Two passes over 2 s give a max of 4, and the bar ends at 2.
        assertEquals(4, audio.progressBar.getMax());
        assertEquals(2, audio.progressBar.getProgress());

        chosen(row(0).findViewById(R.id.icon_add), b, c);
        assertProbe(process("mixed", "mp3"), "mp3", 2, 3);
        // The expected max, 2 * 3 + 6, is written with the 3 s result length and the inputs' 6 s
        // total.
        assertEquals(2 * 3 + 6, audio.progressBar.getMax());
        // Both a's 440 Hz tone and c's 5 kHz tone are in the 3 s result, so the inputs overlap.
        assertTrue(maxVolume(output, "bandpass=f=440:w=50,") > -35);
        assertTrue(maxVolume(output, "bandpass=f=5000:w=200,") > -35);
        tab(4);
        // combine_jcut plays the inputs one after another, 2 + 3 + 1 = 6 s.
        activity.findViewById(R.id.combine_jcut).performClick();
        tab(0);
        assertProbe(process("combined", "mp3"), "mp3", 2, 6);
        assertEquals(2 * 6, audio.progressBar.getMax());
        // c's 5 kHz tone appears only after 5 s, which confirms the order a, b, c.
        assertTrue(maxVolume(output, "atrim=start=5.1,bandpass=f=5000:w=200,") > -30);
        assertTrue(maxVolume(output, "atrim=end=4.9,bandpass=f=5000:w=200,") < -40);

        // each codec at a compression level
        Object[][] codecs = {{1, 4, "m4a", "aac", 1}, {2, 0, "amr", "amr_nb", 1}, {3, 5, "wav", "pcm_s16le", 1}};
        for (Object[] codec : codecs) {
            choose(R.id.acodecText, (Integer) codec[0]);
            tab(4);
            ((SeekBar) activity.findViewById(R.id.compress_level_bar)).setProgress((Integer) codec[1]);
            tab(0);
            assertProbe(process("level-" + codec[2], (String) codec[2]), (String) codec[3], (Integer) codec[4], 6);
        }
        // the wav's 16 kHz keeps the 5 kHz tone
        assertTrue(maxVolume(new File(Utils.rootDir, "level-wav.wav").getPath(), "bandpass=f=5000:w=200,") > -35);

        // one video: its aac or mp3 audio is copied out as it is, whatever the codec setting
        choose(R.id.acodecText, 3);
        for (String[] v : new String[][] {{"aac", "m4a", "aac"}, {"libmp3lame", "mp3", "mp3"}}) {
            // Rows are deleted one by one so that the video is the only input.
            while (!audio.items.isEmpty()) {
                row(0).findViewById(R.id.icon_delete).performClick();
                Host.idle();
            }
            chosen(audio.menuButton, make("video." + v[1] + ".mp4", "-f", "lavfi", "-i", "testsrc=d=2:s=32x32",
                    "-f", "lavfi", "-i", "sine=d=2", "-c:a", v[0]));
            String probe = process("video-" + v[1], v[1]);
            assertProbe(probe, v[2], 1, 2);
            // The output must contain no video stream.
            assertFalse(probe, probe.contains("codec_type=video"));
        }
    }

    /**
     * Cancels a long conversion midway and checks that nothing is left behind. It then answers the
     * stop question after a short conversion has already ended.
     */
    @Test
    public void cancelRunningConversion() throws Exception {
        start();
        // A 1200 s input at 8 kHz runs long enough to be cancelled midway.
        chosen(audio.menuButton, make("long.wav", "-f", "lavfi", "-i", "sine=d=1200", "-ar", "8000"));
        name("cancelled");
        File out = new File(Utils.rootDir, "cancelled.mp3");
        assertEquals(activity.getString(R.string.cancel), audio.processButton.getText().toString());
        // Two passes over 1200 s give a max of 2400.
        assertEquals(2400, audio.progressBar.getMax());
        // the final encode is writing the output; the bar follows ffmpeg's time= lines
        Host.waitUntil(() -> out.exists() && audio.progressBar.getProgress() > 1200, 120);
        assertEquals(View.VISIBLE, audio.progressBar.getVisibility());
        // adding is refused while it runs
        row(0).findViewById(R.id.icon_add).performClick();
        assertEquals(activity.getString(R.string.audio_busy_toast), toast());
        audio.processButton.performClick();
        // Yes in the stop question confirms the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.txtConvertCancelled), toast());
        assertEquals(activity.getString(R.string.process), audio.processButton.getText().toString());
        assertFalse(AudioFragment.convertBinder.isConverting());
        // The partial output is removed straight away.
        assertFalse(out.exists());
        // Waits until no ffmpeg child of the test process is left, then checks that the file did
        // not come back and was not listed.
        Host.waitUntil(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("ffmpeg")), 30);
        Host.idle();
        assertFalse(out.exists());
        assertFalse(Utils.recordingPaths.contains(out.getPath()));

        // a conversion that ends while the stop question is open: Yes then stops nothing, its output stays
        row(0).findViewById(R.id.icon_delete).performClick();
        chosen(audio.menuButton, sine("short.wav", 1));
        name("ended");
        // Opens the stop question while the 1 s conversion is running.
        audio.processButton.performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        Host.waitUntil(() -> !AudioFragment.convertBinder.isConverting(), 60);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The finished output stays and is the newest listed recording.
        assertTrue(new File(Utils.rootDir, "ended.mp3").exists());
        assertEquals(new File(Utils.rootDir, "ended.mp3").getPath(), Utils.recordingPaths.get(0));
    }
}
