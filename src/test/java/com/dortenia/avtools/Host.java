package com.dortenia.avtools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import speechcloud.SpeechCloudServer;

/**
 * The phone's part under Robolectric: read-storage granted, a real install time, the services'
 * binders bound and their started intents delivered, MediaPlayer durations read from the files,
 * and the speech-cloud stand-in up.
 */
public class Host {
    public static ServiceController<ConvertService> convertService;
    public static ServiceController<AsrService> asrService;
    private static int startId = 0;

    /** Starts MainActivity as a phone would and waits for Settings' registration check. */
    public static MainActivity start() {
        SpeechCloudServer.start(Integer.getInteger("speechcloud.port"), System.getProperty("speechcloud.keystore"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int millis = probeMillis(source);
            return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
        // a fresh process: no listener of an earlier run's activity
        MainActivity.listeners.clear();
        BaiduRestAPI.accessToken = "";
        convertService = Robolectric.buildService(ConvertService.class).create();
        asrService = Robolectric.buildService(AsrService.class).create();
        bind(app, ConvertService.class, convertService.get().onBind(null));
        bind(app, AsrService.class, asrService.get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Robolectric lists the fragments' binds as started services; a phone does not start them
        shadowOf(app).clearStartedServices();
        waitUntil(() -> activity.findViewById(R.id.RegBtn) != null
                && activity.findViewById(R.id.RegBtn).getVisibility() == View.VISIBLE, 120);
        return activity;
    }

    private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the main looper and hands each started intent to its service's onStartCommand. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            ServiceController<?> target = intent.getComponent().getClassName().equals(AsrService.class.getName())
                    ? asrService : convertService;
            target.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Idles until the condition holds; fails after the given seconds. */
    public static void waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the text into the dialog's entry and taps OK, as a user would; returns the dialog. */
    public static AlertDialog answer(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** The list of the popup menu shown last. */
    public static ListView popupMenu() {
        idle();
        return findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    /** Taps the item of the popup menu shown last, as a user would. */
    public static void tapMenu(int itemId) {
        ListView list = popupMenu();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The file's duration by ffprobe, as a phone's player would read it. */
    static int probeMillis(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = ((String) field.get(source)).replaceFirst("^file://", "");
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return (int) (Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }
}
