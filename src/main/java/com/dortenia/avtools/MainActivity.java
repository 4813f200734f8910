/*
 * Hosts the app's five tool tabs and sets up shared state once storage-read permission is held.
 * onCreate either calls initEnvironment directly or waits for the permission result.
 * initEnvironment builds the toolbar and pager, fills Utils.rootDir and Constant.versionCode from
 * package info, calls avtools.initlib and obtains the FFmpeg instance. onResume prepares the work
 * directories, refreshes the file list and starts logcat capture once per process. Activity
 * results are forwarded to a static listener set, and leaving is confirmed while
 * TTSFragment.textToSpeak is set.
 */
package com.dortenia.avtools;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.dortenia.libffmpeg.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned only in initEnvironment, so it stays null until the permission is granted.
     */
    public static MainActivity instance;

    public static FFmpeg ffmpeg = null;
	/**
	 * A set, so adding the same listener twice has no effect; it is static, so registrations
	 * outlive this activity instance.
	 */
	protected static Set<ActivityListener> listeners = Collections
			.synchronizedSet(new HashSet<ActivityListener>(4, 0.75f));

	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;

	private MainFragmentPagerAdapter pagerAdapter;
	private AudioFragment audioFragment;
	private Voice2TextFragment voice2TextFragment;
	private TTSFragment ttsFragment;
	private OutputFragment outputFragment;
	private SettingFragment settingFragment;

	private List<Fragment> fragments;
	private List<String> titles;

	/**
	 * Static so that it survives activity recreation; onResume tests it for null to start logcat
	 * only once.
	 */
	private static Thread logThread = null;

	public static interface ActivityListener {
		public void onActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	/**
	 * tabLayout must be looked up before setupViewPager, which calls tabLayout.setViewPager on it.
	 */
	private void initEnvironment() {
		instance = this;

		tabLayout = (SlidingTabLayout) findViewById(R.id.tabLayout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		setupViewPager();

		PackageManager manager = getPackageManager();
		try {
			PackageInfo pi = manager.getPackageInfo(getPackageName(), 0);
			Utils.rootDir = pi.applicationInfo.dataDir;

			// lastUpdateTime is formatted as a six-digit year-then-month string and stored as the
			// version code.
			long createTime = pi.lastUpdateTime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			GregorianCalendar date = new GregorianCalendar();
			date.setTimeInMillis(createTime);
			Constant.versionCode = sdf.format(date.getTime());

			avtools.initlib(this, Utils.rootDir);

		} catch (Exception e) {
			e.printStackTrace();
		}

		ffmpeg = FFmpeg.getInstance(this.getBaseContext());
	}

	/**
	 * Reads Utils.workDir, so it relies on Utils.initWorkDirs having run first, as onResume does.
	 */
	private void startLogcat() {
		Log.d(Utils.logTag, "avtools directory is " + Utils.workDir);
		Utils.logPath = Utils.workDir + "/avtools.log";

		logThread = new Thread(new Runnable() {
			public void run() {
				try {
					File f = new File(Utils.logPath);
					if (f.isFile() && f.exists()) {
						// A log over Utils.maxFileSize is deleted so the file starts fresh.
						if (f.length() > Utils.maxFileSize)
							f.delete();
					}
					// Clears the logcat buffer first, so the file holds only entries from this
					// point on.
					Runtime.getRuntime().exec("logcat -c");
					String cmd = "logcat -v time -f " + Utils.logPath;
					// exec starts a separate logcat process that keeps writing to the file; this
					// thread ends as soon as exec returns.
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		logThread.start();
		Log.d(Utils.logTag, getString(R.string.app_description)
				+ Constant.versionName);
	}

	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		audioFragment = new AudioFragment();
		voice2TextFragment = new Voice2TextFragment();
		ttsFragment = new TTSFragment();
		outputFragment = new OutputFragment();
		settingFragment = new SettingFragment();

		// fragments and titles are parallel lists, and index i of each describes the same tab.
		fragments = new ArrayList<Fragment>();
		fragments.add(audioFragment);
		fragments.add(voice2TextFragment);
		fragments.add(ttsFragment);
		fragments.add(outputFragment);
		fragments.add(settingFragment);

		titles = new ArrayList<String>();
		titles.add(getString(R.string.recorderTabTitle));
		titles.add(getString(R.string.voice2textTabTitle));
		titles.add(getString(R.string.tts_TabTitle));
		titles.add(getString(R.string.outputTabTitle));
		titles.add(getString(R.string.settingTabTitle));

		pagerAdapter = new MainFragmentPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// A limit of 6 is above the five pages, so every fragment stays alive when the user
		// switches tabs.
		viewPager.setOffscreenPageLimit(6);
		tabLayout.setViewPager(viewPager);
	}

	public void addListener(ActivityListener toAdd) {
		listeners.add(toAdd);
	}

	public void removeListener(ActivityListener toRemove) {
		listeners.remove(toRemove);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// We need to pass this event to all listeners
		for (ActivityListener al : listeners) {
			al.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// A non-null textToSpeak is taken to mean speech is running, so the user must confirm
		// before finish is called.
		if (TTSFragment.textToSpeak == null)
			super.onBackPressed();
		else
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.quit_unstoppable))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setNegativeButton(getString(R.string.cancel), null)
					.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request code 13 must match the check in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 13);
		} else {
			initEnvironment();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If the permission is denied, initEnvironment never runs and the pager is not set up.
		if (requestCode == 13) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initEnvironment();
			}
		}

	}

	@Override
	protected void onResume() {
		Log.d(Utils.logTag, "MainAcivity:onResume: start");
		super.onResume();
		// onResume also runs before the permission answer arrives, so work directories are
		// prepared regardless of it.
		Utils.initWorkDirs();

		if (!Utils.storageAvailable)
			Utils.showToastRes(this, R.string.no_SDCard_msg);
		else {
			// update files in this application
			Utils.refreshFileList();

			// This guard makes logcat start once per process.
			if (logThread == null) {
				startLogcat();
			}
		}
	}

	public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

		public MainFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index within titles, for example position 5 maps to 0.
			return titles.get(position % titles.size());
		}
	}

}
