/*
 * Drives the Settings tab after Host.start and checks three things. First, choices made in
 * dialogs, bars and a radio button are stored and read back by a second MainActivity. Second,
 * every registration key tried is refused with its matching message. Third, the device code, help
 * links and the more-apps screen hand their text and links on through the clipboard and started
 * intents. Dialog choices go through choose, which taps a view and picks an item of the latest
 * alert dialog. Results are read both from view texts and from SettingFragment's static fields.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Settings tab from the app's start: choices kept, registration refused, device code, links, more apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Starts the app and shows the Settings tab. */
    private static MainActivity startOnSettingsTab() {
        MainActivity activity = Host.start();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        // Child 4 of the tab strip is Settings, the last of the five tabs.
        tabs.getChildAt(4).performClick();
        Host.idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view, then picks the item of the single-choice dialog it opens. */
    private static void choose(MainActivity activity, int id, int item) {
        activity.findViewById(id).performClick();
        Host.idle();
        // clickOnItem picks by index, so each number below is a position in that option's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    @Test
    public void choicesAreKeptForTheNextStart() {
        MainActivity activity = startOnSettingsTab();
        // Codec index 2 is shown as amr and sort mode 1 as By name. Engine 3 and speaker 6 give
        // the engine and voice labels read back after the restart.
        choose(activity, R.id.acodecText, 2);
        choose(activity, R.id.sortModeLayout, 1);
        choose(activity, R.id.engineTypeText, 3);
        choose(activity, R.id.ttsSpeakerText, 6);
        ((SeekBar) activity.findViewById(R.id.compress_level_bar)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.volume_bar)).setProgress(9);
        ((SeekBar) activity.findViewById(R.id.speed_bar)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.tone_bar)).setProgress(7);
        // Tapping recodecombine should leave SettingFragment.combineMode at 1 and the button
        // checked after the restart.
        activity.findViewById(R.id.recodecombine).performClick();
        Host.idle();
        assertEquals("Audio format: amr", text(activity, R.id.acodecText));
        // Bar progress starts at 0 while labels count from 1, so pitch progress 7 shows Speech
        // pitch 8. Likewise compression 4 shows 5, volume 9 shows 10 and speed 0 shows 1.
        assertEquals("Speech pitch 8", text(activity, R.id.tone_text));

        // the next start reads them back
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as in Host.start: the fragments' binds are not started services
        shadowOf(next.getApplication()).clearStartedServices();
        // The same wait as Host.start: the texts are read only after RegBtn shows, once Settings'
        // registration check has run.
        Host.waitUntil(() -> next.findViewById(R.id.RegBtn).getVisibility() == View.VISIBLE, 120);
        assertEquals("Audio format: amr", text(next, R.id.acodecText));
        assertEquals("File order: By name", text(next, R.id.sortModeText));
        assertEquals("Recognition engine: Baidu-English", text(next, R.id.engineTypeText));
        assertEquals("Chinese-Baidu male", text(next, R.id.ttsSpeakerText));
        assertEquals("Compression level 5", text(next, R.id.compress_level_text));
        assertEquals("Speech volume 10", text(next, R.id.volume_text));
        assertEquals("Speech speed 1", text(next, R.id.speed_text));
        assertEquals("Speech pitch 8", text(next, R.id.tone_text));
        assertEquals(4, ((SeekBar) next.findViewById(R.id.compress_level_bar)).getProgress());
        assertTrue(((RadioButton) next.findViewById(R.id.recodecombine)).isChecked());
        // The static fields hold the raw indexes and bar progress values that the labels above are
        // built from.
        assertEquals(2, SettingFragment.acodecIndex);
        assertEquals(1, SettingFragment.sortModeIndex);
        assertEquals(3, SettingFragment.engineType);
        assertEquals(6, SettingFragment.ttsSpeaker);
        assertEquals(1, SettingFragment.combineMode);
        assertEquals(9, SettingFragment.ttsVolume);
        assertEquals(0, SettingFragment.ttsSpeed);
        assertEquals(7, SettingFragment.ttsTone);
        assertEquals(4, SettingFragment.compressLevel);
    }

    /** Taps Register, types the key and confirms; returns the key dialog. */
    private static AlertDialog enterKey(MainActivity activity, String key) {
        activity.findViewById(R.id.RegBtn).performClick();
        Host.idle();
        return Host.answer(ShadowAlertDialog.getLatestAlertDialog(), key);
    }

    @Test
    public void registrationRefusesEveryKey() {
        MainActivity activity = startOnSettingsTab();
        String deviceCode = text(activity, R.id.hwCodeText);
        // The shown device code is the same string as SettingFragment.initRegNumber.
        assertEquals(SettingFragment.initRegNumber, deviceCode);
        assertFalse(SettingFragment.registered);
        for (int id : new int[] {R.id.regInfoLayout, R.id.regDivider, R.id.RegStatus, R.id.RegBtn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // while unregistered outputs go to the app's data folder
        assertEquals(Utils.rootDir + "/out.mp3", Utils.getFullPath("out.mp3"));

        // Each pair is a key and the name of the string resource its toast should show, found with
        // getIdentifier. An empty key, the device code itself and a 15-character key are refused
        // early. The key dialog stays the latest, so no other dialog opened.
        String[][] refusals = {{"", "noRegInfo"}, {deviceCode, "shouldFillRegKey"}, {"0123456789abcde", "regKeyLengthError"}};
        for (String[] refusal : refusals) {
            AlertDialog dialog = enterKey(activity, refusal[0]);
            int message = activity.getResources().getIdentifier(refusal[1], "string", activity.getPackageName());
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
        }
        // 16 characters once the spaces are gone: the check refuses it
        enterKey(activity, "0123 4567 89ab cdef");
        // With the spaces removed the key is 16 characters, so it reaches verification. The
        // failure dialog shows the fail text, the device code and the cleaned key on separate
        // lines.
        AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.RegVerifyFail) + "\n" + deviceCode + "\n0123456789abcdef",
                shadowOf(fail).getMessage().toString());
        // A refused key leaves no trace: registered stays false, PARAM_REGKEY stays empty, no key
        // file appears in the work folder, and Register still shows.
        assertFalse(SettingFragment.registered);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("PARAM_REGKEY", ""));
        assertFalse(new File(Utils.workDir, Constant.regKeyFileName).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegBtn).getVisibility());
    }

    @Test
    public void deviceCodeLinksAndMoreApps() {
        MainActivity activity = startOnSettingsTab();
        String deviceCode = text(activity, R.id.hwCodeText);
        // The version label is Version followed by Constant.versionName.
        assertEquals("Version " + Constant.versionName, text(activity, R.id.versionText));

        // the device code goes to the clipboard and to a share chooser
        activity.findViewById(R.id.copyHwCode).performClick();
        // Copying puts the code on the clipboard and opens a chooser wrapping an ACTION_SEND with
        // the code as text. It then toasts the copied message.
        Host.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(deviceCode, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.devCodeCopyed), ShadowToast.getTextOfLatestToast());

        // tutorial, help and share to friends
        activity.findViewById(R.id.sendLogButton).performClick();
        // getNextStartedActivity hands started intents out in order, so each check reads the
        // intent the tap just before it started.
        assertEquals("http://video.example/tutorial.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.HelpButton).performClick();
        assertEquals("http://help.example/guide", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.shareToFriendsBtn).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the shareString resource, two spaces, then the app's link.
        assertEquals(activity.getString(R.string.shareString) + "  http://apps.example/app", send.getStringExtra(Intent.EXTRA_TEXT));

        // more apps: each button hands its link on, the toolbar's back closes it
        activity.findViewById(R.id.moreAppsButton).performClick();
        // More apps starts MoreSWActivity by component. Robolectric only records that start, so
        // the test builds the activity itself from the same intent.
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreSWActivity.class.getName(), more.getComponent().getClassName());
        MoreSWActivity moreApps = Robolectric.buildActivity(MoreSWActivity.class, more).setup().get();
        int[] buttons = {R.id.chat2pdfButton, R.id.wxvExporterButton, R.id.mpAudioButton, R.id.miracastButton,
                R.id.gameButton, R.id.avtoolsButton};
        String[] links = {"http://sj.qq.com/myapp/detail.htm?apkName=com.dortenia.chat2pdf",
                "http://www.coolapk.com/apk/com.dortenia.wxvexporter", "http://www.coolapk.com/apk/com.dortenia.mpaudio",
                "http://www.coolapk.com/apk/com.dortenia.miracastplayer", "http://shouji.baidu.com/game/9665412.html",
                "http://www.coolapk.com/apk/com.dortenia.avtools"};
        // Buttons and links pair by index, and each tap should start one ACTION_VIEW intent
        // carrying its link.
        for (int i = 0; i < buttons.length; i++) {
            moreApps.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(moreApps).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
        Toolbar toolbar = moreApps.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.more_software), toolbar.getTitle().toString());
        assertFalse(moreApps.isFinishing());
        // The toolbar's back control is found as its ImageButton child; tapping it should finish
        // the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(moreApps.isFinishing());
    }
}
