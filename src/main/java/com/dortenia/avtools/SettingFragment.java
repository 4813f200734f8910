/*
 * A settings screen for an audio/video tool that keeps every choice in the default
 * SharedPreferences and copies it into public static fields for other code to read. onCreateView
 * binds the views, reads the stored values through loadSettings and attaches dialogs, seek bars
 * and radio buttons that write each change straight back to the preferences. It also builds a
 * device code from Build properties. It then runs VerifyRegTask, which checks a saved registration
 * key in the background and shows or hides the registration widgets once the check finishes. Click
 * handlers open share choosers, web pages, a registration dialog and another activity.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SettingFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {
    public static int acodecIndex = 0;  // audio encoder
    public static int compressLevel = 3;  // video compress level
    public static int combineMode = 0;    // combine mode
    public static int sortModeIndex = 0;   // audio file sort mode
    public static int engineType = 0;    // TTS engine
    public static int ttsSpeaker = 0;    // TTS speaker name
    public static int ttsVolume = 0;      // TTS Volume
    public static int ttsSpeed = 0;      // TTS Speed
    public static int ttsTone = 0;      // TTS Tone

    /**
     * These arrays are filled from string-array resources in onCreateView and are null until then.
     * The dialogs and labels index them with the matching stored int setting.
     */
    public static String[] acodecNames;
    public static String[] sortModeNames;
    public static String[] engineTypeNames;
    public static String[] speakerNames;
    public static String[] speakerValues;

    /**
     * Set to true while the view is built and then overwritten by verifyRegNumber or
     * verifyRegistration. updateRegViews reads it to hide or show the registration widgets.
     */
    public static boolean registered = false;
    /**
     * Holds the device code built by generateDeviceId. It is shown to the user, copied to the
     * clipboard and passed to avtools.testreg with each key being checked.
     */
    public static String initRegNumber = null;

    /**
     * Assigned in onCreateView. Every pref read and write in this class, including the seek bar
     * listeners and dialogs, needs it to be set first.
     */
    private SharedPreferences prefs;
    private Button regButton;
    private TextView regStatusText;
    private Button copyButton;
    private Button sendLogButton;
    private Button helpButton;
    private Button shareButton;

    private Button moreAppsButton;

    private SeekBar compressLevelBar;
    private TextView compressLevelText;
    private RadioGroup combineModeGroup;
    private TextView sortModeText;
    private TextView engineTypeText;
    private TextView acodecText;
    private TextView pathText;
    private TextView deviceIdText;
    private TextView deviceInfoText;
    private TextView ttsSpeakerValue;
    private TextView ttsSpeakerLabel;
    private RelativeLayout sortModeLayout;
    private RelativeLayout regInfoLayout;
    private RelativeLayout acodecLayout;
    private RelativeLayout engineTypeLayout;
    private View regDivider;

    private Activity mAct;

    /**
     * Fetches the server's clock month by connecting to strUrl and formatting the response's Date
     * header as yyyyMM. Returns null on a malformed URL or any IOException. If the header is
     * absent, URLConnection.getDate gives 0, so the result is a month around the epoch, which is
     * older than any real month.
     */
    public static String fetchServerMonth(String strUrl) {
        try {
            URL url = new URL(strUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            long ld = conn.getDate();
            Date dt = new Date(ld);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            return sdf.format(dt);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns seek bar moves into stored settings. Progress is stored 0-based and shown 1-based, so
     * progress 4 is saved as 4 and labelled "… 5".
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private TextView text;
        private String prefName;
        private int resId;

        SeekBarListener(TextView t, String pref_name, int res_id) {
            text = t;
            prefName = pref_name;
            resId = res_id;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            text.setText(getString(resId) + " " + String.valueOf(i + 1));
            // Writes the new value first so that loadSettings, called next, copies it into the
            // matching static field.
            Utils.putIntPref(prefs, prefName, i);
            loadSettings();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Reads the stored 0-based level, shows it plus one, and sets the bar's range to 0..maxValue.
     * With maxValue 9 the label runs from 1 to 10.
     */
    private void setupSeekBar(View view, String pref, int defaultValue, int title, int tip, int resId, int maxValue) {
        int Level = Utils.getIntPref(prefs, pref, defaultValue);
        TextView levelText_ = (TextView) view.findViewById(title);
        levelText_.setText(getString(tip) + " " + String.valueOf(Level + 1));
        SeekBar levelBar_ = (SeekBar) view.findViewById(resId);
        levelBar_.setMax(maxValue);
        levelBar_.setProgress(Level);
        levelBar_.setKeyProgressIncrement(1);
        // The listener is attached after setProgress, so setting the initial position does not
        // write the preference again.
        levelBar_.setOnSeekBarChangeListener(new SeekBarListener(levelText_, pref, tip));
    }

    /**
     * Creates the device code first if nothing has set it yet. A null or empty key always means
     * unregistered. Otherwise the result of avtools.testreg decides: any non-zero return counts as
     * a pass.
     */
    private void verifyRegNumber(String regNumber_) {
        if (initRegNumber == null) initRegNumber = generateDeviceId();
        if (regNumber_ != null && regNumber_.length() != 0) {
            Log.d(Utils.logTag, "Verify the register number with initial register number  " + initRegNumber);
            if (avtools.testreg(Utils.rootDir, initRegNumber, initRegNumber.length(), regNumber_, regNumber_.length()) != 0) {
                registered = true;
            } else {
                registered = false;
            }
            Log.d(Utils.logTag, "Return register number verification:" + (registered ? "pass" : "fail"));
            return;
        }
        registered = false;
        Log.d(Utils.logTag, "No register information, with initial register number " + initRegNumber);
    }

    /**
     * Both messages are built on the calling thread. The dialog itself is posted to the UI thread,
     * and the choice between the two messages reads registered when the dialog runs.
     */
    private void showRegResult(String regNumber_) {
        final String showMessagePass = getString(R.string.RegVerifyPass) + "\n" + initRegNumber + "\n" + regNumber_;
        final String showMessageFail = getString(R.string.RegVerifyFail) + "\n" + initRegNumber + "\n" + regNumber_;

        mAct.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                if (registered) {
                    builder.setMessage(showMessagePass);
                } else {
                    builder.setMessage(showMessageFail);
                }
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int arg1) {

                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            }
        });
    }

    /**
     * Works out the current yyyyMM month by preferring servers' Date headers over the device clock
     * alone. Plain string comparison works as date order because every value is a six-digit yyyyMM
     * string.
     */
    public static String currentMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String curMonth = sdf.format(new Date());
        // A device clock earlier than Constant.versionCode returns this fixed month at once, with
        // no network access.
        if (curMonth.compareTo(Constant.versionCode) < 0) return "202001";
        String maxServerMonth = Constant.versionCode;
        String serverMonth = null;
        ArrayList<String> checkedUrls = new ArrayList<>();
        checkedUrls.add("http://www.baidu.com");
        checkedUrls.add("http://cn.bing.com/");
        Iterator<String> itr = checkedUrls.iterator();
        // Servers are tried in list order. If one agrees with the device month, that month is
        // returned. Otherwise the latest month seen across versionCode and all the answers is
        // kept. For example, with a clock ahead of every server, the largest server month is
        // returned.
        while (itr.hasNext()) {
            serverMonth = fetchServerMonth(itr.next());
            if (serverMonth != null) {
                // curMonth holds digits only, so this regex match acts as an exact equality test.
                if (serverMonth.matches(curMonth) == true) return curMonth;
                if (serverMonth.compareTo(maxServerMonth) > 0) {
                    maxServerMonth = serverMonth;
                }
            }
        }
        return maxServerMonth;

    }

    /**
     * Copies stored settings into the static fields. The defaults here are the ones in force when
     * a pref is missing, and they replace the field initializers above: the compress level falls
     * back to 2 and the engine type to 1.
     */
    private void loadSettings() {
        acodecIndex = Utils.getIntPref(prefs, "PARAM_ACODEC", 0);
        engineType = Utils.getIntPref(prefs, "PARAM_ENGINE_TYPE", 1);
        compressLevel = Utils.getIntPref(prefs, "PARAM_COMPRESSLEVEL", 2);
        combineMode = Utils.getIntPref(prefs, "PARAM_COMBINEMODE", 0);
        sortModeIndex = Utils.getIntPref(prefs, "PARAM_SORTMODE_INT", 0);
        ttsSpeaker = Utils.getIntPref(prefs, "PARAM_TTSSPEAKER", 0);
        ttsVolume = Utils.getIntPref(prefs, "PARAM_TTSVOLUME", 5);
        ttsSpeed = Utils.getIntPref(prefs, "PARAM_TTSSPEED", 5);
        ttsTone = Utils.getIntPref(prefs, "PARAM_TTSTONE", 5);
    }

    /**
     * Opens a single-choice list with the current index preselected. A pick updates the static
     * field, the preference and the label together, then closes the dialog.
     */
    private void showSortModeDialog() {
        AlertDialog.Builder orderBuilder = new AlertDialog.Builder(getActivity());
        orderBuilder.setSingleChoiceItems(sortModeNames, sortModeIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String i = sortModeNames[item];
                sortModeIndex = item;
                Utils.putIntPref(prefs, "PARAM_SORTMODE_INT", item);
                sortModeText.setText(getString(R.string.sortMode) + " " + i);
                dialog.dismiss();
            }
        });
        orderBuilder.show();
    }

    /**
     * Works the same way as the sort mode dialog, but for the audio encoder list and PARAM_ACODEC.
     */
    private void showAcodecDialog() {
        AlertDialog.Builder acodecBuilder = new AlertDialog.Builder(getActivity());
        acodecBuilder.setSingleChoiceItems(acodecNames, acodecIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String i = acodecNames[item];
                acodecIndex = item;
                Utils.putIntPref(prefs, "PARAM_ACODEC", item);
                acodecText.setText(getString(R.string.acodec) + " " + i);
                dialog.dismiss();
            }
        });
        acodecBuilder.show();
    }

    /**
     * Works the same way for the engine type list and PARAM_ENGINE_TYPE.
     */
    private void showEngineTypeDialog() {
        AlertDialog.Builder etypeBuilder = new AlertDialog.Builder(getActivity());
        etypeBuilder.setSingleChoiceItems(engineTypeNames, engineType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String i = engineTypeNames[item];
                engineType = item;
                Utils.putIntPref(prefs, "PARAM_ENGINE_TYPE", item);
                engineTypeText.setText(getString(R.string.engineType) + " " + i);
                dialog.dismiss();
            }
        });
        etypeBuilder.show();
    }

    /**
     * speakerNames and speakerValues are parallel arrays. Only the index is stored, and the label
     * shows the name at that index.
     */
    private void showSpeakerDialog() {
        AlertDialog.Builder speakerBuilder = new AlertDialog.Builder(getActivity());
        speakerBuilder.setSingleChoiceItems(speakerNames, ttsSpeaker, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String i = speakerValues[item];
                ttsSpeaker = item;
                Utils.putIntPref(prefs, "PARAM_TTSSPEAKER", item);
                ttsSpeakerValue.setText(speakerNames[item]);
                dialog.dismiss();
            }
        });
        speakerBuilder.show();
    }

    /**
     * Builds a device code: an optional prefix from the model name, a reshaped UUID string derived
     * from build and ID values, and a trailing "d". The same device gives the same code as long as
     * those inputs stay the same.
     */
    private String generateDeviceId() {
        // digits derived from the lengths of build properties
        String deviceId = "35" +

                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +

                Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 +

                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;

        Log.d(Utils.logTag, "CPU ABI is " + Build.CPU_ABI);
        if (!Build.CPU_ABI.matches("x86") && Build.CPU_ABI.matches("X86")) {
        }
        String uuid;
        String serial = null;
        try {
            // SERIAL is read by reflection. If that read or the ANDROID_ID lookup throws, the
            // catch below builds the UUID from the literal "serial" instead.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            String androidId = Settings.Secure.getString(mAct.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The UUID's two halves come from the hash codes of the length digits and of serial
            // plus Android ID.
            uuid = new UUID(deviceId.hashCode(), (serial + androidId).hashCode()).toString();

        } catch (Exception exception) {

            serial = "serial";
            uuid = new UUID(deviceId.hashCode(), serial.hashCode()).toString();

        }

        // Drops the first UUID group and turns the three remaining hyphens into 'f'. A
        // 36-character UUID string becomes 27 hex characters, so last is 26 and the loop reads
        // positions 0 to 25.
        String code = uuid.substring(uuid.indexOf('-') + 1).replace("-", "f");
        // The builder starts as a copy of code and is rewritten in place. outLen never passes idx,
        // and reads come from code rather than the builder, so writing never corrupts input that
        // has not been read yet.
        StringBuilder builder = new StringBuilder(code);
        int last = code.length() - 1;
        int outLen = 0;
        // drop "ff" and "00" pairs, shift 1-9 and b-f down by one
        for (int idx = 0; idx < last - 1; idx++) {
            char ch = code.charAt(idx);
            char next = code.charAt(idx + 1);
            // Only the current character of a matching pair is skipped; its partner is tested
            // again as the next ch. For example, "3ff0" gives '2' (3 shifted down), skips the
            // first 'f', then keeps 'f' shifted to 'e'.
            if ((ch != 'f' || next != 'f') && (ch != '0' || next != '0')) {
                // '0' and 'a' stay as they are. '1'-'9' become '0'-'8', and 'b'-'f' become
                // 'a'-'e'.
                if (ch >= '1' && ch <= '9' || ch >= 'b' && ch <= 'f') {
                    ch--;
                }
                int pos = outLen + 1;
                builder.setCharAt(outLen, ch);
                // At the final pair the following character is also written unshifted. If that
                // pair is dropped, it is not written, and the character at position 26 is never
                // used.
                if (idx == last - 2) {
                    outLen = pos + 1;
                    builder.setCharAt(pos, next);
                } else {
                    outLen = pos;
                }
            }
        }

        // prefix made of the first two and two of the last characters of the model name
        String model = Build.MODEL.toLowerCase();
        String prefix = "";
        if (model != null && !model.isEmpty()) {
            int length = model.length();
            String part;
            // For the model "pixel 3a" (length 8), this takes "pi" plus substring(5, 7), " 3",
            // which gives "pi3" once the space is removed. Names of length 3 or 4 give only the
            // first two characters, and names of two or fewer characters give an empty prefix.
            if (length > 2) {
                part = model.substring(0, 2);
            } else {
                part = "";
            }
            if (length > 4) {
                part = part + model.substring(length - 3, length - 1);
            }
            prefix = part.replace(" ", "");
        }
        // Only the first outLen characters are real output. Anything past them is left over from
        // the original copy.
        return prefix + builder.toString().substring(0, outLen) + "d";

    }

    /**
     * Returns the key stored through Utils.getRegKey. It falls back to the first line of the key
     * file in Utils.workDir only when that value is an empty, non-null string. A read failure
     * keeps the empty value.
     */
    private String readSavedRegNumber() {
        String regNumber_;
        regNumber_ = Utils.getRegKey(prefs);
        if (regNumber_ != null && regNumber_.isEmpty()) {
            String regKeyFile = Utils.workDir + "/" + Constant.regKeyFileName;
            if ((new File(regKeyFile)).exists()) {
                try {
                    BufferedReader in = new BufferedReader(new FileReader(regKeyFile));
                    String key = in.readLine();
                    in.close();
                    regNumber_ = key;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("ContentValues", "getRegKey: read from regkey file failed");
                }
            }
        }
        return regNumber_;
    }

    public void copyDeviceId() {
        Log.d(Utils.logTag, "onCopyHwBtnClick");

        // Copies the device code to the clipboard and also offers it through a share chooser, so
        // the user can paste it or send it.
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", initRegNumber));
        String title = getString(R.string.sharedDevInfo) + "(" + getString(R.string.copyDevCode) + ")";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, initRegNumber);
        startActivity(Intent.createChooser(sendIntent, title));
        Utils.showToastRes(getActivity(), R.string.devCodeCopyed);
    }

    /**
     * Writes the key to the file in Utils.workDir, replacing any content. An existing file is left
     * alone unless forceSave is true. The one call in this class passes false, so the first saved
     * key stays. Failures are only logged.
     */
    public void saveRegNumber(String regKey, boolean forceSave) {
        String regKeyFile = Utils.workDir + "/" + Constant.regKeyFileName;
        File regKeyF = new File(regKeyFile);
        if (regKeyF.exists() == false || forceSave == true) {
            FileWriter fw = null;
            try {
                if (regKeyF.exists() == false) regKeyF.createNewFile();
                fw = new FileWriter(regKeyFile, false);
                fw.write(regKey);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                Log.d("ContentValues", "saveRegNum: save regkey file failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts MoreSWActivity from the host activity.
     */
    public void openMoreApps() {
        Log.d(Utils.logTag, "Start MoreSW activity");
        Intent intent = new Intent(getActivity(), MoreSWActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * One visibility value drives all four registration widgets: they are hidden when registered
     * and shown otherwise. The widget fields must already be bound when this runs.
     */
    public void updateRegViews() {
        int v = registered ? View.GONE : View.VISIBLE;
        this.regInfoLayout.setVisibility(v);
        this.regDivider.setVisibility(v);
        this.regStatusText.setVisibility(v);
        this.regButton.setVisibility(v);

    }

    /**
     * Makes network calls through currentMonth, so it runs inside VerifyRegTask.doInBackground and
     * not on the UI thread. A month before the fixed cutoff counts as registered without checking
     * a key. The return value is always null.
     */
    public String verifyRegistration() {
        if (currentMonth().compareTo("201801") < 0)
            registered = true;
        else {
            String regNumber = readSavedRegNumber();
            verifyRegNumber(regNumber);
        }
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {

            default:
                break;
        }

    }

    /**
     * Splits verification across threads: doInBackground calls runVerification, which calls
     * verifyRegistration on a worker thread. onPostExecute then calls onVerifyFinished, which
     * calls updateRegViews on the UI thread. The String results are always null and carry nothing.
     */
    class VerifyRegTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        protected String runVerification(String... str) {
            verifyRegistration();
            return null;
        }

        protected void onVerifyFinished(String reg) {
            updateRegViews();
        }

        @Override
        protected String doInBackground(String... params) {
            return runVerification(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onVerifyFinished(s);
        }
    }

    /**
     * Shows the key entry dialog on the UI thread. The positive button checks, in order: empty
     * input, input equal to the device code, and a length other than 16 after spaces are removed.
     * Only input that passes all three is verified. Each failed check shows a toast and calls
     * Utils.forceHideDialog.
     */
    void onRegClick() {
        Log.d(Utils.logTag, "regClick");
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText regEditText_ = new EditText(mAct);
                AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                builder.setCancelable(true);
                builder.setView(regEditText_);
                builder.setMessage(getString(R.string.fillRegKey));
                builder.setPositiveButton(getString(R.string.fillRegKeyConfirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        String regContent = regEditText_.getText().toString();
                        if (regContent == null || regContent.isEmpty()) {
                            Utils.showToastRes(getActivity(), R.string.noRegInfo);
                            Utils.forceHideDialog(di);
                        } else {
                            // Spaces are removed before both the length test and verification, so
                            // "ABCD EFGH IJKL MNOP" counts as 16 characters.
                            String regNumberInput = regContent.replace(" ", "");
                            if (regNumberInput.matches(initRegNumber)) {
                                Utils.showToastRes(mAct, R.string.shouldFillRegKey);
                                Utils.forceHideDialog(di);
                            } else if (regNumberInput.length() != 16) {
                                Utils.showToastRes(mAct, R.string.regKeyLengthError);
                                Utils.forceHideDialog(di);
                            } else {
                                Utils.forceShowDialog(di);
                                verifyRegNumber(regNumberInput);
                                showRegResult(regNumberInput);
                                // The key is stored in the preferences and the key file only when
                                // it passes, so a failed attempt never replaces a stored key.
                                if (registered) {
                                    Utils.putRegKey(prefs, regNumberInput);
                                    saveRegNumber(regNumberInput, false);
                                }
                                updateRegViews();
                            }
                        }
                    }
                });
                // Copies the device code to the clipboard, opens a web page in a browser, and
                // posts a toast saying the code was copied.
                builder.setNeutralButton(getString(R.string.notheHasCopyed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        Log.d(Utils.logTag, "copyInitNumClick");
                        ClipboardManager cm = (ClipboardManager) mAct.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("text", initRegNumber));
                        Utils.forceShowDialog(di);
                        Uri uri = Uri.parse("https://shop.example/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        mAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mAct, getString(R.string.devCodeCopyed), Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                });
                // Closes with no other action beyond Utils.forceShowDialog.
                builder.setNegativeButton(getString(R.string.notnow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        Utils.forceShowDialog(di);
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Opens a tutorial page through an ACTION_VIEW intent; no log is sent here.
     */
    void onSendLog() {
        Log.i(Utils.logTag, "onSendLog");
        Uri uri = Uri.parse("http://video.example/tutorial.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens a help page in whatever app handles ACTION_VIEW for the URL.
     */
    void onGetHelp() {
        Log.i(Utils.logTag, "onGetHelp");
        Uri uri = Uri.parse("http://help.example/guide");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Shares a fixed text plus an app link through a chooser.
     */
    void onShareToFriends() {
        Log.i(Utils.logTag, "onShareToFriendsBtn");
        String str = getString(R.string.shareString);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, str + "  " + "http://apps.example/app");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle) + ": "));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // mAct and prefs must be set before loadSettings, setupSeekBar and generateDeviceId run,
        // because all three use them.
        mAct = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        loadSettings();
        // The name arrays are loaded before the labels below index them with the stored settings.
        acodecNames = getActivity().getResources().getStringArray(R.array.acodecs);
        sortModeNames = getActivity().getResources().getStringArray(R.array.sortModes);
        engineTypeNames = getActivity().getResources().getStringArray(R.array.engineTypes);
        speakerNames = getActivity().getResources().getStringArray(R.array.ttsSpeakerNames);
        speakerValues = getActivity().getResources().getStringArray(R.array.ttsSpeakerValues);
        regButton = (Button) view.findViewById(R.id.RegBtn);
        regButton.setOnClickListener(this);
        regStatusText = (TextView) view.findViewById(R.id.RegStatus);
        copyButton = (Button) view.findViewById(R.id.copyHwCode);
        copyButton.setOnClickListener(this);
        setupSeekBar(view, "PARAM_COMPRESSLEVEL", 2, R.id.compress_level_text, R.string.compressLevel, R.id.compress_level_bar, 5);
        setupSeekBar(view, "PARAM_TTSVOLUME", 5, R.id.volume_text, R.string.ttsVolume, R.id.volume_bar, 9);
        setupSeekBar(view, "PARAM_TTSSPEED", 5, R.id.speed_text, R.string.ttsSpeed, R.id.speed_bar, 9);
        setupSeekBar(view, "PARAM_TTSTONE", 5, R.id.tone_text, R.string.ttsTone, R.id.tone_bar, 9);

        ttsSpeakerValue = (TextView) view.findViewById((R.id.ttsSpeakerText));
        ttsSpeakerLabel = (TextView) view.findViewById((R.id.ttsSpeakerLabel));
        ttsSpeakerValue.setOnClickListener(this);
        ttsSpeakerLabel.setOnClickListener(this);
        ttsSpeakerValue.setText(speakerNames[ttsSpeaker]);
        compressLevelText = (TextView) view.findViewById(R.id.compress_level_text);
        compressLevelBar = (SeekBar) view.findViewById(R.id.compress_level_bar);

        acodecText = (TextView) view.findViewById(R.id.acodecText);
        acodecText.setText(getString(R.string.acodec) + " " + acodecNames[acodecIndex]);
        acodecText.setOnClickListener(this);

        acodecLayout = (RelativeLayout) view.findViewById(R.id.acodecLayout);
        acodecLayout.setOnClickListener(this);

        sortModeText = (TextView) view.findViewById(R.id.sortModeText);
        sortModeText.setText(getString(R.string.sortMode) + " " + sortModeNames[sortModeIndex]);
        sortModeLayout = (RelativeLayout) view.findViewById(R.id.sortModeLayout);
        sortModeText.setOnClickListener(this);
        sortModeLayout.setOnClickListener(this);

        engineTypeText = (TextView) view.findViewById(R.id.engineTypeText);
        engineTypeText.setText(getString(R.string.engineType) + " " + engineTypeNames[engineType]);
        engineTypeText.setOnClickListener(this);
        engineTypeLayout = (RelativeLayout) view.findViewById(R.id.engineTypeLayout);
        engineTypeLayout.setOnClickListener(this);

        // The radio buttons are set before the group listener is attached, so restoring the state
        // does not write the preference. Any non-zero stored mode checks the second button.
        combineMode = Utils.getIntPref(prefs, "PARAM_COMBINEMODE", 0);
        RadioButton cjButton = (RadioButton) view.findViewById(R.id.combine_jcut);
        RadioButton cFButton = (RadioButton) view.findViewById(R.id.recodecombine);
        cjButton.setChecked(false);
        cFButton.setChecked(false);
        if (combineMode == 0) cjButton.setChecked(true);
        else
            cFButton.setChecked(true);

        combineModeGroup = (RadioGroup) view.findViewById(R.id.CombineModeB);
        combineModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {

                // Only combine_jcut maps to 0; every other checked id, including no selection,
                // maps to 1.
                switch (arg0.getCheckedRadioButtonId()) {
                    case R.id.combine_jcut:
                        combineMode = 0;
                        break;
                    default:
                        combineMode = 1;
                        break;

                }
                Utils.putIntPref(prefs, "PARAM_COMBINEMODE", combineMode);
            }
        });

        sendLogButton = (Button) view.findViewById(R.id.sendLogButton);
        sendLogButton.setOnClickListener(this);
        helpButton = (Button) view.findViewById(R.id.HelpButton);
        helpButton.setOnClickListener(this);
        shareButton = (Button) view.findViewById(R.id.shareToFriendsBtn);
        shareButton.setOnClickListener(this);
        moreAppsButton = (Button) view.findViewById(R.id.moreAppsButton);
        moreAppsButton.setOnClickListener(this);

        pathText = (TextView) view.findViewById(R.id.useroutputpath);

        deviceInfoText = (TextView) view.findViewById(R.id.deviceInfoText);
        deviceInfoText.setText(android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL
                + ", " + android.os.Build.VERSION.RELEASE);
        deviceIdText = (TextView) view.findViewById(R.id.hwCodeText);
        // The device code is rebuilt on every view creation, replacing the one verifyRegNumber may
        // have created lazily. mAct must already be set because the Android ID lookup uses it.
        initRegNumber = new String(generateDeviceId());
        deviceIdText.setText(initRegNumber);

        pathText.setText(Utils.workDir);
        // The registration widgets start hidden. onPostExecute runs on the UI thread only after
        // this method returns, so the widget fields bound just below are set before the task's
        // updateRegViews runs.
        registered = true;
        VerifyRegTask regTask = new VerifyRegTask();
        regTask.executeOnExecutor(Executors.newFixedThreadPool(7), (String[]) null);
        regInfoLayout = (RelativeLayout) view.findViewById(R.id.regInfoLayout);
        regDivider = (View) view.findViewById(R.id.regDivider);
        updateRegViews();

        TextView ver = (TextView) view.findViewById(R.id.versionText);
        ver.setText(getString(R.string.moduleVersion) + " " + Constant.versionName);
        RelativeLayout about_layout = (RelativeLayout) view.findViewById(R.id.aboutLayout);
        about_layout.setLongClickable(true);
        // The long press on the about area is consumed and does nothing.
        about_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        return view;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.acodecLayout:
            case R.id.acodecText:
                showAcodecDialog();
                break;
            case R.id.ttsSpeakerLabel:
            case R.id.ttsSpeakerText:
                showSpeakerDialog();
                break;
            case R.id.sortModeLayout:
            case R.id.sortModeText:
                showSortModeDialog();
                break;
            case R.id.engineTypeLayout:
            case R.id.engineTypeText:
                showEngineTypeDialog();
                break;
            case R.id.copyHwCode:
                copyDeviceId();
                break;
            case R.id.RegBtn:
                onRegClick();
                break;
            case R.id.sendLogButton:
                onSendLog();
                break;
            case R.id.shareToFriendsBtn:
                onShareToFriends();
                break;
            case R.id.HelpButton:
                onGetHelp();
                break;
            case R.id.moreAppsButton:
                openMoreApps();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onLongClick(View view) {
        Log.i(Utils.logTag, "onSendLog");
        // Shares the file at Utils.logPath only if it exists. It always consumes the long click,
        // even when nothing is shared.
        File logF = new File(Utils.logPath);
        if (logF.exists()) {
            Uri logFileUri = Uri.fromFile(logF);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ttSubject));
            shareIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.ttSubject)));
            } catch (ActivityNotFoundException ex) {
                Log.d(Utils.logTag, "Cannot find any activity", ex);
            }
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
