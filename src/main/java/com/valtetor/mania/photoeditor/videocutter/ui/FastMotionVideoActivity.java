/*
 * Previews a video named by the launching intent and exports a sped-up copy of it. onCreate loads
 * the banner and an interstitial ad, then initViews wires the play button, seek bar and speed
 * radio group to shared fields. The radio group sets speed, and progressUpdater, posted on the
 * activity's handler, keeps the seek bar and time label in step with playback. The export button
 * shows a loaded interstitial first and starts FastMotionExportTask when it closes, or starts the
 * task at once. The task turns speed into a timestamp filter, writes a timestamped MP4 through
 * VideoProcessor and reports the outcome in a toast.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valtetor.mania.photoeditor.videocutter.MainActivity;
import com.valtetor.mania.photoeditor.videocutter.R;

import java.io.File;
import java.util.Date;

import unnamed.VideoUtils;
import unnamed.BaseActivity;
import unnamed.VideoProcessor;

public class FastMotionVideoActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Filter chosen from speed inside the export task and passed to VideoProcessor.changeSpeed; it
     * is written only on the background thread.
     */
    String speedFilter;
    AdView adView;
    /**
     * Replaced by a new instance on every loadInterstitialAd call, so onClick checks and shows
     * whichever was loaded last.
     */
    InterstitialAd interstitialAd;
    private VideoView videoView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView durationText;
    /**
     * Source location read from the intent's "key" extra; it serves both as the preview URI and as
     * the export input.
     */
    private String videoPath;
    private Button exportButton;
    private RadioGroup speedGroup;
    private RadioButton speed1xButton;
    private RadioButton speed2xButton;
    private RadioButton speed3xButton;
    private RadioButton speed4xButton;
    private RadioButton speed5xButton;
    private int checkedSpeedId;
    private final Handler handler = new Handler();

    /**
     * Speed choice from 1 to 5, starting at 1 and changed only by the radio group listener; the
     * export task reads it on its background thread to pick the filter factor.
     */
    int speed = 1;

    /**
     * Reposts itself every 100 ms, so once started it keeps ticking until removed from the
     * handler, at the latest in onDestroy. Seek bar units are milliseconds of video.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());

            handler.postDelayed(this, 100);
            durationText.setText("" + VideoUtils.formatTime(videoView
                    .getCurrentPosition()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_motion);

        // Ads
        adView = (AdView) findViewById(R.id.adView);
        // The interstitial is requested whatever the connectivity, unlike the banner below, so it
        // may be ready by the time export is pressed.
        loadInterstitialAd();

        // Load an ad into the banner view.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            // Offline, the banner is hidden instead of leaving empty space, and it is not
            // requested again while this activity lives.
            adView.setVisibility(View.GONE);
        }

        // initViews needs the layout set above and reads the intent's video path, so the activity
        // cannot start without that extra.
        initViews();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The banner is paused before the superclass call and resumed after it, so ad refresh
            // stops first on pause and restarts last on resume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Removing the pending updater ends the 100 ms chain; otherwise it would keep touching the
        // views after destruction.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        // Each call builds a fresh ad object and starts a new load; the previous instance is
        // dropped from the field.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline; a
        // connection still being set up counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in this task forward and
                // closes activities above it; finish also closes this one if MainActivity is
                // started anew.
                Intent upIntent = new Intent(getApplicationContext(), MainActivity.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void initViews() {

        videoView = (VideoView) findViewById(R.id.vvVideoView);
        playButton = (ImageView) findViewById(R.id.btnvideoPlay);
        seekBar = (SeekBar) findViewById(R.id.seekVideo);
        durationText = (TextView) findViewById(R.id.txtDuration);
        exportButton = (Button) findViewById(R.id.btnMute);
        speedGroup = (RadioGroup) findViewById(R.id.myRadioGroup);
        // An id outside the five buttons, such as -1 after the check is cleared, leaves speed
        // unchanged, so it stays within 1 to 5.
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb1x) {
                    speed = 1;
                } else if (checkedId == R.id.rb2x) {
                    speed = 2;
                } else if (checkedId == R.id.rb3x) {
                    speed = 3;
                } else if (checkedId == R.id.rb4x) {
                    speed = 4;
                } else if (checkedId == R.id.rb5x) {
                    speed = 5;
                }
            }
        });
        speed1xButton = (RadioButton) findViewById(R.id.rb1x);
        speed2xButton = (RadioButton) findViewById(R.id.rb2x);
        speed3xButton = (RadioButton) findViewById(R.id.rb3x);
        speed4xButton = (RadioButton) findViewById(R.id.rb4x);
        speed5xButton = (RadioButton) findViewById(R.id.rb5x);


        seekBar.setOnSeekBarChangeListener(this);

        exportButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // The intent must carry a string extra under "key": with no extras getExtras returns null
        // and this fails, and Uri.parse below needs a non-null value.
        readVideoPath();

        Uri uri = Uri.parse(videoPath);
        // Only sets the source; nothing plays until the play button is pressed.
        videoView.setVideoURI(uri);
    }

    public void togglePlayback() {
        // Pausing leaves progressUpdater running, so the seek bar and label keep showing the
        // paused position.
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setBackgroundResource(android.R.drawable.ic_media_play);
        } else {
            playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            startPlayback();
        }
    }

    private void startPlayback() {
        videoView.start();
        scheduleProgress();
    }

    private void scheduleProgress() {
        // The first tick comes 100 ms after this call; after that progressUpdater reposts itself.
        handler.postDelayed(progressUpdater, 100);
    }

    public void readVideoPath() {
        videoPath = getIntent().getExtras().getString("key");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping the updater during a drag keeps it from pulling the thumb back to the playing
        // position.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        // Progress is in milliseconds, the same unit as the duration used as max, so releasing at
        // 4500 seeks to 4.5 s.
        videoView.seekTo(seekBar.getProgress());
        // The updater restarts here even when the video is paused.
        scheduleProgress();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnvideoPlay:
                togglePlayback();
                break;
            case R.id.btnMute:
                checkedSpeedId = speedGroup.getCheckedRadioButtonId();
                // With an ad ready, export waits until the user closes it, and a new interstitial
                // is requested for the next export before the task starts.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();
                            new FastMotionExportTask().execute();
                        }
                    });
                    interstitialAd.show();
                } else {
                    // With no ad loaded, export starts at once and no new interstitial load is
                    // requested here.
                    new FastMotionExportTask().execute();
                }
                break;
        }
    }

    /**
     * One export per instance, since an AsyncTask runs only once: the dialog appears on the main
     * thread, the conversion blocks a background thread, and the result is shown back on the main
     * thread.
     */
    class FastMotionExportTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private String outputPath;
        private boolean done;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(FastMotionVideoActivity.this);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it after the
            // conversion.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The name has one-second resolution, and HH is the 24-hour clock.
            String timeStamp = DateFormat.format("HH_mm_ss_dd_MM_yyyy", new Date()).toString();
            outputPath = VideoUtils.storagePath + VideoUtils.folderName + "/Fast_"
                    + timeStamp + ".mp4";
            File dir = new File(VideoUtils.storagePath
                    + VideoUtils.folderName);
            if (!dir.exists()) {
                // mkdir creates only the last path segment, so VideoUtils.storagePath must already
                // exist.
                dir.mkdir();
            }

            // setpts multiplies each frame's timestamp by the factor, so a factor below 1 shortens
            // the clip: speed 1 with 0.50 turns a 10 s video into 5 s, and speed 5 with 0.16 turns
            // it into 1.6 s. speed is always 1 to 5, so one branch always sets the filter.
            if (speed == 1) {
                speedFilter = "setpts=0.50*PTS";
            } else if (speed == 2) {
                speedFilter = "setpts=0.33*PTS";
            } else if (speed == 3) {
                speedFilter = "setpts=0.25*PTS";
            } else if (speed == 4) {
                speedFilter = "setpts=0.20*PTS";
            } else if (speed == 5) {
                speedFilter = "setpts=0.16*PTS";
            }

            // Blocks until the conversion ends; the returned flag is kept in done for
            // onPostExecute.
            done = VideoProcessor.changeSpeed(videoPath, speedFilter, outputPath);

            // The output path is handed to the media scanner with no completion callback, once
            // the file has been written.
            MediaScannerConnection.scanFile(FastMotionVideoActivity.this,
                    new String[]{outputPath}, new String[]{"video/mp4"},
                    null);

            // The scan runs whether or not done is true; the outcome reaches the main thread
            // through done, not through this Void result.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns. "Done" is shown only when the
            // command succeeded.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), done ? "Done" : "Failed", Toast.LENGTH_LONG).show();
        }

    }
}
