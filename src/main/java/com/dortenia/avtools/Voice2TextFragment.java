/*
 * Shows audio inputs (through InputFragment) next to a list of speech-recognition results held by
 * a bound AsrService, and lets the user start, continue, redo, edit, play back, copy and save
 * those results. onCreate binds the service; once connected, the connection stores the binder in
 * the static asrBinder, registers serviceCallback and runs UpdateConvertActivityUIASyncTask to
 * load the result list and restore progress. Service callbacks drive the progress bar and
 * result-list refreshes, while each result row plays its audio segment through the one shared
 * MediaPlayer and writes text edits back to the service. Most methods use asrBinder and
 * resultItems directly, so they expect the service to have connected and the update task to have
 * run.
 */
package com.dortenia.avtools;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Also serves as the save-all and copy-all handler for the input list's adapter, so both actions
 * operate on the recognized text.
 */
public class Voice2TextFragment extends InputFragment implements
		InputRecyclerViewAdapter.SaveAllCopyAllCallback {

	// recycler view variables
	public static AsrService.AsrServiceBinder asrBinder = null;
	private RecyclerView resultRecyclerView = null;
	private ResultRecyclerViewAdapter resultAdapter = null;
	private RecyclerView.LayoutManager layoutManager2 = null;
	/**
	 * One player is shared by every row, so only one segment can sound at a time; stopPlayback
	 * stops it and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Non-null only while a row is playing; the row attach and detach listeners treat null as
	 * "nothing is playing" and clear the row's processed flag.
	 */
	private PlayAudioAsyncTask playAudioTask = null;
	/**
	 * Set from asrBinder.getResultList() in the update task and null before that; getItemCount is
	 * the only reader that checks for null.
	 */
	private ArrayList<AsrResultItem> resultItems = null;

	
	/**
	 * Holds one result row's views. Each holder owns its own CustomTextWatch, stored in the edit
	 * field's tag, so the adapter can switch which item the watcher writes to.
	 */
	public class ResultViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public TextView timeText, durationText;
		public SeekBar progressSeekBar;
		public ImageView playButton, moreButton;
		public EditText textEdit;

		public ResultViewHolder(View v) {
			super(v);

			new LayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

			// variables
			timeText = (TextView) v.findViewById(R.id.audio_play_time);
			durationText = (TextView) v
					.findViewById(R.id.audio_play_duration_time);
			progressSeekBar = (SeekBar) v
					.findViewById(R.id.audio_play_progress_seekbar);
			playButton = (ImageView) v.findViewById(R.id.result_play_imageview);
			moreButton = (ImageView) v.findViewById(R.id.more_item_imageview);
			textEdit = (EditText) v.findViewById(R.id.result_text_edittext);

			// mount textwatcher
			CustomTextWatch textWatch = new CustomTextWatch();
			textEdit.addTextChangedListener(textWatch);
			// The tag is how onBindViewHolder and onViewRecycled get this watcher back to rebind
			// or unbind it.
			textEdit.setTag(textWatch);

			playButton.setOnClickListener(this);
			moreButton.setOnClickListener(this);
			
			// The seek bar's tag is the row's item, set in onBindViewHolder. A user drag is kept
			// only when that item is marked processed and the player is playing; otherwise the bar
			// snaps back to 0. Progress is in seconds, so dragging to 12 seeks the player to 12000
			// ms.
			progressSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar arg0,
								int progress, boolean fromUser) {
							if (fromUser) {
								if (((AsrResultItem) arg0.getTag()).processed == false) {
									arg0.setProgress(0);
								} else {
									if (mediaPlayer.isPlaying() == false) {
										arg0.setProgress(0);
									} else {
										arg0.setProgress(progress);
										mediaPlayer.seekTo(progress * 1000);
									}
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar arg0) {
						}
					});

		}

		/**
		 * The position is captured when the menu opens and used to fetch the item when an entry is
		 * chosen.
		 */
		private void showItemMenu(View v, final int position) {
			PopupMenu popup = new PopupMenu(activity, v);
			Menu menu = popup.getMenu();
			activity.getMenuInflater().inflate(R.menu.menu_item, menu);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					AsrResultItem astItem = resultItems.get(position);

					// Redo re-reads the source audio, so a missing or empty file stops here with a
					// toast, before the switch runs.
					if (item.getItemId() == R.id.redo_asr) {
						String localPath = astItem.filename;

						File file = new File(localPath);
						if (!file.exists()
								|| file.length() == 0) {
							 Utils.showToastRes(MainActivity.instance,
								 R.string.notice_file_not_exists);
							return false;

						}
					}

					switch (item.getItemId()) {
					case R.id.redo_asr:
						// re-start Asr
						if (Utils.isAudioBusy()) {
							Utils.showToastRes(activity,
									R.string.notice_audio_lib_busy);
							break;
						}

						// Clearing the edit box fires the watcher as well; the explicit updateItem
						// also pushes the empty text when the watcher is not bound.
						astItem.text = "";
						textEdit.setText("");

						asrBinder.updateItem(astItem);

						// The row position is sent as the retry id, so the service's progress
						// reports for this job refresh only this row. The item's end value is a
						// length, so it is passed as the duration.
						startAsrService(astItem.filename, astItem.start,
								astItem.end, position);

						break;

					// Only the model is cleared here; the rebind that notifyItemChanged triggers
					// binds the item and then sets empty text, and the watcher then passes that
					// text to the service.
					case R.id.clear_asr: {
						astItem.text = "";
						resultAdapter.notifyItemChanged(position);
						break;
					}
					}

					// Returns false for every choice.
					return false;
				}
			});

			popup.show();
		}

		@Override
		public void onClick(View view) {
			// get position
			int position = getAdapterPosition();

			switch (view.getId()) {

			case R.id.more_item_imageview:
				// show popup menu
				showItemMenu(view, position);
				break;

			case R.id.result_play_imageview:
				AsrResultItem astItem = resultItems.get(position);

				File file = new File(astItem.filename);
				if (!file.exists()
						|| file.length() == 0) {
					 Utils.showToastRes(MainActivity.instance,
						 R.string.notice_file_not_exists);
					return;

				}

				// The processed flag marks the row that is playing, so tapping play on it again
				// acts as stop.
				if (resultItems.get(position).processed) {
					// already playing: stop it
					stopPlayback();
				} else {
					// Stopping first also halts any other row's playback, so at most one task uses
					// the shared player.
					stopPlayback();

					// start play
					playAudioTask = new PlayAudioAsyncTask(mediaPlayer,
							resultItems.get(position));
					// Gives the task this row's views so it can move the seek bar and time label
					// while playing.
					playAudioTask.bindViews(this);
					// The shared pool runs it at once, so it does not queue behind other AsyncTasks.
					playAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			}
		}

	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every other binder use in the fragment depends on this assignment.
			asrBinder = (AsrService.AsrServiceBinder) service;

			asrBinder.setCallback(serviceCallback);

			// Runs in the background because the task may wait for the input views to exist before
			// it touches them.
			UpdateConvertActivityUIASyncTask updateUI = new UpdateConvertActivityUIASyncTask();
			updateUI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private AsrService.AsrServiceCallback serviceCallback = new AsrService.AsrServiceCallback() {
		@Override
		public void onStatus(int cur, int total, String status) {
			// update progress
			progressBar.setProgress(cur);
			progressBar.setMax(total);
			progressBar.setVisibility(View.VISIBLE);
			processButton.setText(status);
		}

		@Override
		public void onMessage(String msg) {
			// end of the task
			progressBar.setVisibility(View.GONE);
			processButton.setText(getString(R.string.button_convert));

			Utils.showToast(activity, msg);
		}

		// An id of -2 only updates the status. An id of -1 matches new runs started from this
		// fragment and is reported to the adapter as an insertion; any other id is the position of
		// an existing row to redraw, as redo sends.
		@Override
		public void onProgress(int cur, int total, int id, String status) {
			onStatus(cur, total, status);
			if (id == -2)
				return;

			if (id != -1)
				resultAdapter.notifyItemChanged(id);
			else
				resultAdapter.notifyItemInserted(resultItems.size());
		}
	};

	/**
	 * Restores the screen from the service: the background step waits, reads the results and
	 * source file, and measures its length; the UI step adds the input item, refreshes the list
	 * and copies the running job's progress.
	 */
	public class UpdateConvertActivityUIASyncTask extends
			AsyncTask<Void, Void, Void> {
		private String pendingFileName = null;
		private int duration = 0;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Waits up to 60 one-second tries for setupView to create the progress bar, button and
			// adapter, then carries on whether or not they exist.
			for (int retryCount = 60; retryCount > 0; retryCount--)
				if (progressBar == null || processButton == null
						|| adapter == null)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				else
					break;

			resultItems = asrBinder.getResultList();
			String filename = null;
			// Prefers the file of the first result, falling back to the service's current file
			// when there are no results.
			if (resultItems.size() > 0) {
				filename = resultItems.get(0).filename;
			} else {
				filename = asrBinder.getFileName();
			}

			if (filename != null) {
				File file = new File(filename);
				// A missing or empty file leaves pendingFileName null, so no input item is added.
				if (file.exists() && file.length() != 0) {
					pendingFileName = filename;
					duration = Utils.getDurationSeconds(pendingFileName);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pendingFileName != null && adapter != null) {
				addItem(pendingFileName,
						InputItem.formatSeconds(duration));
			}

			if (resultItems.size() > 0 && resultAdapter != null)
				resultAdapter.notifyDataSetChanged();

			// A nonzero state means a job exists; 1 labels the button "pause" and any other
			// nonzero value labels it "continue".
			int running = asrBinder.isRunning();
			if (running != 0) {
				int total = asrBinder.getTotal();
				int cur = asrBinder.getCurrent();

				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(total);
					progressBar.setProgress(cur);
				}

				if (processButton != null) {
					if (running == 1)
						processButton.setText(getString(R.string.button_pause));
					else
						processButton.setText(getString(R.string.button_continue));
				}
			}
		}
	}

	/**
	 * Copies every edit into the bound item and sends it to the service. It is unbound during
	 * recycling so text set on a reused view cannot overwrite another item.
	 */
	public class CustomTextWatch implements TextWatcher {

		private AsrResultItem item = null;

		public void bindItem(AsrResultItem item) {
			this.item = item;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int position, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (item != null) {
				item.text = arg0.toString();
				asrBinder.updateItem(item);
			}
		}

	}

	/**
	 * Draws resultItems; its row count is 0 while the list has not been loaded.
	 */
	private class ResultRecyclerViewAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public ResultRecyclerViewAdapter() {
		}

		@Override
		public int getItemCount() {
			return resultItems == null ? 0 : resultItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.voice2text_item_container, parent, false);
			return new ResultViewHolder(v);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);

			// Unbinding before reuse keeps the next setText from writing into the row the holder
			// last showed.
			ResultViewHolder holder2 = (ResultViewHolder) holder;
			((CustomTextWatch) holder2.textEdit.getTag()).bindItem(null);

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				final int position) {
			// The watcher is bound before setText, so each bind writes the item's own text back to
			// it and calls updateItem once.
			ResultViewHolder holder2 = (ResultViewHolder) holder;

			AsrResultItem item = resultItems.get(position);
			holder2.timeText.setText(InputItem.formatTimeShort(item.start));
			// The end field is a length, so the label is the segment's end time: start 30 and end
			// 15 show 45 seconds, formatted.
			holder2.durationText.setText(InputItem.formatTimeShort(item.start + item.end));
			holder2.progressSeekBar.setTag(item);
			// The seek range is the segment length in seconds, matching the per-second seeks in
			// the seek listener.
			holder2.progressSeekBar.setMax(item.end);

			((CustomTextWatch) holder2.textEdit.getTag()).bindItem(item);

			holder2.textEdit.setText(item.text);
		}
	}

	/**
	 * Offers three choices: the neutral button clears all results and converts the whole first
	 * input, OK converts only from start to end, and Cancel does nothing.
	 */
	private void showSegmentChoiceDialog(final int start, final int end) {
		String service = getModelLabel();
		
		String msg = String.format(getString(R.string.notice_asr_start_by_start_time), service);
		
		new AlertDialog.Builder(activity).setMessage(msg)
				.setNeutralButton(getString(R.string.exit_convert_clear_all), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopPlayback();

						asrBinder.clearHistory();
						resultAdapter.notifyDataSetChanged();

						InputItem item = items.get(0);

						startAsrService(item.path, item.getStartSeconds(),
								item.getDurationSeconds(), -1);
					}
				})
				.setPositiveButton(
						getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopPlayback();

								// With an input starting at 0 for 120 s and a last result at 100
								// lasting 20, start and end are both 120, so there is nothing left
								// to convert and only a toast appears.
								if (end <= start) {
									Utils.showToastRes(activity,
								 			R.string.notice_please_add_some_audio_files_first);
								} else {
									InputItem item = items.get(0);

									// Converts only the remaining span; start 60 and end 120 give
									// a 60-second job.
									startAsrService(item.path, start, end - start,
											-1);
								}
							}
						})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.show();
	}

	/**
	 * Joins all result texts with no separator and writes them to filePath, replacing any earlier
	 * content, then tells OutputFragment about the new file.
	 */
	private void saveResultText(String filePath) {
		StringBuffer strBuffer = new StringBuffer("");

		for (int n = 0; n < resultItems.size(); ++n) {
			strBuffer.append(resultItems.get(n).text);
		}

		BufferedWriter bw = null;
		try {
			File dir = new File(filePath);
			if (!dir.exists())
				dir.createNewFile();

			FileWriter fw = new FileWriter(dir.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			bw.write(strBuffer.toString());
			bw.flush();

			bw.close();

			OutputFragment.receiveNewFile(filePath);

			Utils.showToastRes(activity, R.string.notice_add_files_succeed);
		} catch (Exception ex) {
			Utils.showToastRes(activity, R.string.msg_failed_to_save);
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Passes the job as intent extras; id is a result row to redo, or -1 for a new run.
	 */
	private void startAsrService(String fName, int start, int duration,
			int id) {
		Intent serviceIntent = new Intent();
		serviceIntent.putExtra("filename", fName);
		serviceIntent.putExtra("start", start);
		serviceIntent.putExtra("duration", duration);
		serviceIntent.putExtra("retryitem", id);
		serviceIntent.setClass(activity, AsrService.class);
		activity.startService(serviceIntent);
	}

	private void removeInputItem(int position) {
		items.remove(position);
		// Once the list is empty, the menu button is shown again.
		adapter.notifyItemRangeRemoved(position, 1);
		if (items.size() == 0)
		{
			menuButton.setVisibility(View.VISIBLE);
		}
	}

	private void setupResultView(View v) {
		resultRecyclerView = (RecyclerView) v.findViewById(R.id.result_recycler_view);
		resultRecyclerView.setHasFixedSize(true);
		resultRecyclerView.addItemDecoration(new RecycleViewDivider(
				getActivity(), R.drawable.recycler_view_divider));

		layoutManager2 = new LinearLayoutManager(activity);
		resultRecyclerView.setLayoutManager(layoutManager2);

		resultAdapter = new ResultRecyclerViewAdapter();
		resultRecyclerView.setAdapter(resultAdapter);
		// Keeps the playing task attached only to on-screen views, so a scrolled-off holder that
		// gets reused never shows another row's progress.
		resultRecyclerView
				.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
					@Override
					public void onChildViewDetachedFromWindow(View view) {
						RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
								.getLayoutParams();
						int position = params.getViewAdapterPosition();
						if (position < 0 || resultItems.size() <= 0)
							return;

						// With no task running the flag is cleared; if the item is still marked as
						// playing, the task loses its views but keeps playing.
						AsrResultItem item = resultItems.get(position);

						// reset processed if it is not going on
						if (playAudioTask == null)
							item.processed = false;

						// if it is going on, detach the views from the playback task
						if (item.processed)
							playAudioTask.bindViews(null);

					}

					@Override
					public void onChildViewAttachedToWindow(View view) {
						RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
								.getLayoutParams();
						int position = params.getViewAdapterPosition();
						if (position < 0 || resultItems.size() <= 0)
							return;

						// When a playing row comes back into view, the task is given the new
						// holder; other rows are reset to their start time, zero progress and the
						// play icon.
						ResultViewHolder holder = (ResultViewHolder) resultRecyclerView
								.getChildViewHolder(view);
						AsrResultItem item = resultItems.get(position);

						// reset progressbar if it is not going on
						if (playAudioTask == null)
							item.processed = false;

						// if it is going on, move ahead the progress
						if (item.processed) {
							playAudioTask.bindViews(holder);
						} else {
							// reset layout
							holder.timeText.setText(InputItem
									.formatTimeShort(item.start));
							holder.progressSeekBar.setProgress(0);

							holder.playButton
									.setImageResource(R.drawable.action_play_active);
						}
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Auto-create starts the service if needed; the binding is released in onDestroy.
		Intent intent = new Intent(getActivity(), AsrService.class);
		getActivity().bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Utils.logTag, "Voice2TextFragment:onCreateView");

		// Registers this fragment as the base class's callback, which routes the input list's
		// save-all and copy-all to onSaveAll and onCopyAll.
		showDetails = false;
		callback = this;
		View layout = inflater.inflate(
				R.layout.fragment_input, container, false);
		setupView(layout);
		setupResultView(layout);
		return layout;
	}

	/**
	 * Nulls the task after cancelling it, so the attach and detach listeners then treat every row
	 * as not playing.
	 */
	private void stopPlayback() {
		if (playAudioTask != null) {
			mediaPlayer.stop();
			playAudioTask.cancel(true);
			playAudioTask = null;
		}
	}

	/**
	 * Turns the selected engine name "A-B" into "A(B)", so "x-y" becomes "x(y)", for use in dialog
	 * messages.
	 */
	private String getModelLabel()
	{
		String service = SettingFragment.engineTypeNames[SettingFragment.engineType];
		int dashPos = service.indexOf('-');
		service = service.substring(0, dashPos) + "(" + service.substring(dashPos + 1) + ")";
		
		return service;
	}
	
	/**
	 * Confirming clears all stored results and converts the whole first input item from its start
	 * for its full duration.
	 */
	private void showClearConfirmDialog() {

		String service = getModelLabel();
		
		String msg;
		
		// When results exist, the message also warns that they will be removed.
		if(resultItems.size() > 0)
			msg = String.format(getString(R.string.notice_re_asr_after_clear),  service, getString(R.string.notice_remove_file_after_asr) + ", ");
		else
			msg = String.format(getString(R.string.notice_re_asr_after_clear), service, "");

		new AlertDialog.Builder(activity).setMessage(msg)
				.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopPlayback();

								asrBinder.clearHistory();
								resultAdapter.notifyDataSetChanged();

								InputItem item = items.get(0);

								startAsrService(item.path,
										item.getStartSeconds(),
										item.getDurationSeconds(), -1);
							}
						})
				.setNegativeButton(getString(R.string.button_cancel), null).show();

	}

	@Override
	public void onCopyAll() {		
		// Copies only when results exist and the app is registered, joining all texts with no
		// separator.
		if (resultItems.size() == 0) {
			Utils.showToastRes(getActivity(),
					R.string.notice_no_voice_recognized);
		} else {
			if(SettingFragment.registered == false)
			{
				Utils.showToastRes(activity,
						R.string.notice_you_should_register_first);
			}
			else
			{
				StringBuffer strBuffer = new StringBuffer("");

				for (int n = 0; n < resultItems.size(); ++n) {
					strBuffer.append(resultItems.get(n).text);
				}
	
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", strBuffer);
				clipboard.setPrimaryClip(clip);
	
				Utils.showToastRes(activity, R.string.notice_copy_finished);
			}
		}
	}

	/**
	 * When results exist, removing an input first asks for confirmation, because confirming also
	 * clears all results.
	 */
	@Override
	public void onRemoveItem(final int position) {
		if (resultItems.size() == 0) {	
			removeInputItem(position);
		} else {
			String msg = String.format(getString(R.string.notice_remove_file_after_asr));
			new AlertDialog.Builder(activity).setMessage(msg)
					.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							stopPlayback();

							asrBinder.clearHistory();
							resultAdapter.notifyDataSetChanged();

							removeInputItem(position);
						}
					})
					.setNegativeButton(getString(R.string.button_cancel), null).show();
		}
	}

	/**
	 * Returns true to let the caller add the item when there are no results. Otherwise it returns
	 * false at once and adds the item itself after the user confirms clearing the results.
	 */
	@Override
	public boolean canAddItem(final String path, final int duration) {
		if (resultItems.size() == 0)
			return true;
		else
		{
			String msg = String.format(getString(R.string.notice_remove_file_after_asr));
			new AlertDialog.Builder(activity).setMessage(msg)
					.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							stopPlayback();

							asrBinder.clearHistory();
							resultAdapter.notifyDataSetChanged();

							addItem(path, InputItem.formatSeconds(duration));
						}
					})
					.setNegativeButton(getString(R.string.button_cancel), null).show();
			
			return false;
		}
	}

	@Override
	public void startProcessing() {
		// Any label other than "convert" means a job is running or paused, so the retry dialog is
		// offered instead.
		if (processButton.getText().toString().matches(getString(R.string.button_convert)) == false) {
			showRetryDialog();
		} else {
			if (Utils.isAudioBusy())
				Utils.showToastRes(activity,
						R.string.notice_audio_lib_busy);
			else {
				int sz = resultItems.size();
				if (sz == 0) {
					showClearConfirmDialog();
				} else {
					// if senond file contine the previous result, just continue
					// the job

					InputItem item = items.get(0);
					// A new run starts unless the first input is the file the last result came
					// from; only then can the job continue.
					if (item.path.equals(resultItems.get(sz - 1).filename) == false) {
						showClearConfirmDialog();
					}
					else
					{
						// Continues from the later of the input start and the end of the last
						// result: input start 10 and last result 50 plus 20 give 70.
						int start = Utils.max(item.getStartSeconds(), (resultItems.get(sz - 1).start + resultItems.get(sz - 1).end));
						showSegmentChoiceDialog(start, item.getStartSeconds() + item.getDurationSeconds());
					}
				}
			}
		}
	}

	/**
	 * Retry asks the service to cancel the current recognition; Later only closes the dialog.
	 */
	public void showRetryDialog() {
		new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.notice_asr_pause_or_retry))
				.setPositiveButton(getString(R.string.button_retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								asrBinder.cancelAsr();
							}
						})
				.setNegativeButton(getString(R.string.button_later), null)
				.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// stop playback
		stopPlayback();
		// Playback is stopped first so the task is cancelled before the player is released.
		mediaPlayer.release();

		// unbind service
		activity.unbindService(serviceConnection);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen always silences playback.
		stopPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveAll() {
		if (resultItems.size() == 0) {
			Utils.showToastRes(getActivity(),
					R.string.notice_no_voice_recognized);
		} else {
			if(SettingFragment.registered == false)
			{
				Utils.showToastRes(activity,
						R.string.notice_you_should_register_first);
			}
			else
			{
				// Proposes a name: the first input's base name plus a random number from 0 to
				// 9999, or a timestamp when there are no inputs.
				final EditText input = new EditText(activity);
	
				String notice = getString(R.string.notice_please_input_file_name);
	
				if (items.size() > 0) {
					int rand = (int) (Math.random() * 10000);
					input.setText(Utils.getBaseName(items.get(0).path) + "-" + getString(R.string.text_to_speech_text) + "-"
							+ String.valueOf(rand));
				} else {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd-HH_mm_ss", Locale.ENGLISH);
					input.setText(dateFormat.format(new Date()) + "-" + getString(R.string.text_to_speech_text));
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
				builder.setCancelable(true);
				builder.setView(input);
				builder.setMessage(notice);
				builder.setPositiveButton(activity.getString(R.string.button_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// get user input
								String value = input.getText().toString();
	
								if (value.isEmpty()) // empty string
								{
									Utils.forceShowDialog(dialog);
								}
								else {
									// Colons, ASCII and fullwidth commas and semicolons, line
									// breaks and spaces become dashes, and .txt is added, so "a
									// b:c" becomes "a-b-c.txt".
									value = value.replaceAll(":|,|;|，|；|\n|\r| ", "-") + ".txt";
	
									String fullPath = Utils.getFullPath(value);
								
									// A name rejected by checkFileName gives a toast and nothing
									// is written.
									if (Utils.checkFileName(activity, fullPath) == false) {
										Utils.showToastRes(activity, 
												 R.string.notice_bad_file_name);
										Utils.forceHideDialog(dialog);
									}
									else
									{								
										Utils.forceShowDialog(dialog);
											
										saveResultText(fullPath);
									}
								}
							}
						});
				builder.setNegativeButton(activity.getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Utils.forceShowDialog(dialog);
							}
						});
	
				builder.create().show();
			}
		}
	}	
}
