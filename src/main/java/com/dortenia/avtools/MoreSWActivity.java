/*
 * Shows a page of six buttons, each opening a fixed web address through an ACTION_VIEW intent. The
 * activity itself is the click listener for all of them, and onClick chooses the address by
 * switching on the clicked view's id. The toolbar's navigation icon finishes the activity, and the
 * toolbar title is set in onPostCreate.
 */
package com.dortenia.avtools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class MoreSWActivity extends AppCompatActivity implements
		View.OnClickListener {
	private Toolbar toolbar;

	private Button chat2pdfButton;
	private Button wxvExporterButton;
	private Button mpAudioButton;
	private Button miracastButton;
	private Button gameButton;
	private Button avtoolsButton;

	@Override
	public void onClick(View v) {
		// Each of the six buttons registered in onCreate has a case below, so a click from one of
		// them always sets url.
		String url = null;
		switch (v.getId()) {
		case R.id.chat2pdfButton:
			url = "http://sj.qq.com/myapp/detail.htm?apkName=com.dortenia.chat2pdf";
			break;
		case R.id.wxvExporterButton:
			url = "http://www.coolapk.com/apk/com.dortenia.wxvexporter";
			break;
		case R.id.mpAudioButton:
			url = "http://www.coolapk.com/apk/com.dortenia.mpaudio";
			break;
		case R.id.miracastButton:
			url = "http://www.coolapk.com/apk/com.dortenia.miracastplayer";
			break;
		case R.id.gameButton:
			url = "http://shouji.baidu.com/game/9665412.html";
			break;
		case R.id.avtoolsButton:
			url = "http://www.coolapk.com/apk/com.dortenia.avtools";
			break;
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The view intent is handed to whatever installed app handles the address, usually a
		// browser.
		MoreSWActivity.this.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(Utils.logTag, "MoreSWActivity:onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moresw_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow is shown, but the listener below makes it call finish rather than navigate
		// to a parent activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		chat2pdfButton = (Button) findViewById(R.id.chat2pdfButton);
		wxvExporterButton = (Button) findViewById(R.id.wxvExporterButton);
		mpAudioButton = (Button) findViewById(R.id.mpAudioButton);
		miracastButton = (Button) findViewById(R.id.miracastButton);
		gameButton = (Button) findViewById(R.id.gameButton);
		avtoolsButton = (Button) findViewById(R.id.avtoolsButton);

		// One shared listener serves all buttons, and onClick tells them apart by view id.
		chat2pdfButton.setOnClickListener(this);
		wxvExporterButton.setOnClickListener(this);
		mpAudioButton.setOnClickListener(this);
		miracastButton.setOnClickListener(this);
		gameButton.setOnClickListener(this);
		avtoolsButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d(Utils.logTag, "MoreSWActivity:onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate has assigned toolbar, and the null check covers a layout that lacks
		// the toolbar view.
		if (toolbar != null)
			toolbar.setTitle(getString(R.string.more_software));
	}
}
