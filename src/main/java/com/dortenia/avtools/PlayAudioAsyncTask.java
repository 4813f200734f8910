/*
 * Plays one time span of an AsrResultItem's audio file. In doInBackground the file is converted to
 * 16 kHz WAV with ffmpeg, the span is cut into Utils.voice2playWavPath, and that file is played on
 * the given MediaPlayer while elapsed seconds are published every 500 ms. Views set through
 * bindViews before execute show the progress; without them, only item.processed and the wake lock
 * change. A screen-dim wake lock is held from onPreExecute until resetUi, which runs after a
 * normal finish and after cancellation. cancel(true), called from outside or by a player error,
 * ends every wait loop.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

class PlayAudioAsyncTask extends AsyncTask<Void, String, Void> {
    /**
     * Values stored as the play icon's tag; this class only ever sets idleTag.
     */
    private static int playingTag = 1;
    private static int idleTag = 0;

    private AsrResultItem item;
    private SeekBar seekBar;
    private ImageView playIcon;
    private TextView durationText;
    private MediaPlayer player;
    private int duration, startTime;
    private String filePath;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Despite its name, duration holds item.end and is used as the length of the span passed to
     * ffmpeg with -t.
     */
    PlayAudioAsyncTask(MediaPlayer player, AsrResultItem item) {
        this.player = player;
        this.item = item;
        filePath = this.item.filename;
        startTime = this.item.start;
        duration = this.item.end;
    }

    @Override
    protected void onPreExecute() {
        // processed stays true while the task runs and is cleared again in resetUi.
        item.processed = true;

        acquireWakeLock();

        // Only seekBar is checked, because bindViews sets all three views together or clears all
        // three.
        if (seekBar != null) {
            playIcon.setImageResource(R.drawable.stop);
            seekBar.setMax(duration);
        }
    }

    private void acquireWakeLock() {
        final PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the span plays.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The field is cleared so that a second resetUi call does nothing.
        wakeLock = null;
    }

    private boolean isTaskCancelled() {
        return isCancelled();
    }

    /**
     * Plays the cut file at voice2playWavPath, not the source file.
     */
    private void preparePlayer() {
        player.stop();
        player.reset();
        try {
            player.setDataSource(Utils.voice2playWavPath);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // As with a player error, the task is cancelled and the UI reset.
            cancel(true);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        // A player error cancels the task. This ends the loops in doInBackground and resets the UI
        // through onCancelled.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                cancel(true);
                return true;
            }
        });
        player.start();
    }

    private void resetUi() {
        item.processed = false;

        releaseWakeLock();

        if (seekBar != null) {
            playIcon.setTag(idleTag);
            playIcon.setImageResource(R.drawable.play);
            seekBar.setProgress(0);
            durationText.setText(InputItem.formatTimeShort(startTime));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // convert to right wav file

        String wavPath = Utils.audioToWav(filePath, MainActivity.ffmpeg, 16000, false);
        // A failed conversion ends the task normally, so onPostExecute still resets the UI.
        if (wavPath == null) {
            Log.d(Utils.logTag, "PlayAudioAsyncTask: audio2Wav returns error, exit");
            return null;
        }

        if (isTaskCancelled()) {
            return null;
        }

        // -y overwrites the previous cut, -vn drops any video, and the audio is copied. For
        // example, start 12 and end 5 give 5 seconds from the 12 s mark.
        String args[] = new String[] {"-i", wavPath, "-y",
            "-threads", "8",
            "-vn",
            "-f", "wav", "-acodec", "copy",
            "-ss", String.valueOf(startTime), "-t", String.valueOf(duration),
            Utils.voice2playWavPath};
        if (MainActivity.ffmpeg.execute(args).success == false) {
            Log.d(Utils.logTag, "PlayAudioAsyncTask: audio->wav returns error, exit");
            return null;
        }
        if (isTaskCancelled()) {
            return null;
        }

        // otherwise proceed play.
        preparePlayer();
        if (isTaskCancelled()) {
            return null;
        }
        {
            // make sure the player is started. let it wait for 2 seconds.
            int i = 0;
            // The loop waits up to 20 × 100 ms = 2 s for playback to start, leaving early on
            // cancellation.
            for (i = 0; i < 20; i++) {
                if (player.isPlaying()) {
                    break;
                } else {
                    if (isTaskCancelled()) {
                        return null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) { }
                }
            }
            if (isTaskCancelled()) {
                return null;
            }
        }

        // Integer ceiling of duration*1000/500, which gives two 500 ms ticks per second; for
        // example, duration 5 gives (5000 + 499) / 500 = 10 ticks.
        int count = (duration * 1000 + 500 - 1) / 500;
        int i = 0;
        while (true) {
            if (!player.isPlaying() || i >= count) {
                break;
            } else {
                {
                    // this is really a period updater.
                    int progress = player.getCurrentPosition() / 1000;
                    publishProgress(new String[] {String.valueOf(progress)});
                    if (progress >= duration) {
                        break;
                    }
                }
                if (isTaskCancelled()) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception ex) { }
                if (isTaskCancelled()) {
                    break;
                }
            }
            i++;
        }
        if (!isTaskCancelled()) {
            // After a normal end the bar is set to the full span, even if playback stopped a
            // little early.
            publishProgress(new String[] {String.valueOf(duration)});
        }

        return null;
    }

    /**
     * a convenient function to bind seek bar
     */
    public void bindViews(Voice2TextFragment.ResultViewHolder resultViewHolder) {
        if (resultViewHolder != null) {
            this.seekBar = resultViewHolder.progressSeekBar;
            this.playIcon = resultViewHolder.playButton;
            this.durationText = resultViewHolder.timeText;
        } else {
            this.seekBar = null;
            this.playIcon = null;
            this.durationText = null;
        }
    }

    @Override
    protected void onPostExecute(Void param) {
        resetUi();
    }

    @Override
    protected void onProgressUpdate(String... param) {
        if (seekBar != null) {
            // Progress is counted in seconds from the start of the span, while the text shows the
            // time in the source file, progress + startTime.
            int progress = Integer.valueOf(param[0]);
            seekBar.setProgress(progress);
            durationText.setText(InputItem.formatTimeShort(progress + startTime));
            playIcon.setImageResource(R.drawable.stop);
        }
    }

    @Override
    protected void onCancelled(Void param) {
        resetUi();
    }
}
