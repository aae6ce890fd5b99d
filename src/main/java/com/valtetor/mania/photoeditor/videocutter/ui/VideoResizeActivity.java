/*
 * Plays the video named by the launching intent's "key" extra with a Handler-driven seek bar, lets
 * the user pick an output size from three radio buttons, and exports through
 * VideoProcessor.resizeVideo. The radio listener stores the choice in resizeOption as 1, 2 or 3.
 * CompressVideoTask turns that number into a size string on its background thread, so the choice
 * in force when the task runs is the one used. The export waits for a loaded interstitial to be
 * closed, or starts at once when none is ready. The task writes to a timestamped path in the
 * VideoUtils folder, requests a media scan and reports the outcome in a toast.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import android.app.ProgressDialog;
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
import android.view.MenuInflater;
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

import unnamed.BaseActivity;
import unnamed.VideoProcessor;
import unnamed.VideoUtils;

public class VideoResizeActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    AdView adView;
    InterstitialAd interstitialAd;
    /**
     * Written inside the task on the background thread, just before resizeVideo reads it.
     */
    String outputSize;
    /**
     * Starts at 1, the 320x240 choice, so a size is set even if the radio listener never fires.
     */
    int resizeOption = 1;
    private String videoPath;
    private VideoView videoView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView durationText;
    private Button exportButton;
    private RadioGroup resizeGroup;
    private RadioButton option320, option640, option720;
    private int selectedRadioId;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms until removeCallbacks stops it, at the latest in onDestroy. Seek bar units are milliseconds
     * from the VideoView.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A position above the default max of 100 is clamped on the first tick; setMax then
            // fixes the range for the tick 100 ms later.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            handler.postDelayed(this, 100);
            durationText.setText("" + VideoUtils.formatTime(videoView.getCurrentPosition()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress_video);
        adView = (AdView) this.findViewById(R.id.adView);
        initInterstitialAd();
        // The banner is requested only with a network up and is hidden otherwise; the interstitial
        // is requested either way.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(AdView.GONE);
        }
        initViews();
    }

    @Override
    public void onPause() {
        if (adView != null) {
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

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops the 100 ms loop so it can't touch views after destruction.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    private void initInterstitialAd() {
        // Replaces the previous instance and its listener; isLoaded on the new one is false until
        // its request completes.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_home:
                Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initViews() {
        videoView = (VideoView) findViewById(R.id.vvVideoView);
        playButton = (ImageView) findViewById(R.id.btnvideoPlay);
        seekBar = (SeekBar) findViewById(R.id.seekVideo);
        durationText = (TextView) findViewById(R.id.txtDuration);
        exportButton = (Button) findViewById(R.id.btnMute);
        resizeGroup = (RadioGroup) findViewById(R.id.myRadioGroup);
        resizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For example, checking rb640 stores 2, which the task turns into "640x480". A
                // checkedId of -1, sent when the group is cleared, matches no branch and leaves
                // the previous value.
                if (checkedId == R.id.rb320)
                    resizeOption = 1;
                else if (checkedId == R.id.rb640)
                    resizeOption = 2;
                else if (checkedId == R.id.rb720)
                    resizeOption = 3;
            }
        });
        option320 = (RadioButton) findViewById(R.id.rb320);
        option640 = (RadioButton) findViewById(R.id.rb640);
        option720 = (RadioButton) findViewById(R.id.rb720);
        seekBar.setOnSeekBarChangeListener(this);
        exportButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        // Sets videoPath, which Uri.parse reads on the next line.
        readVideoPath();
        Uri vidUri = Uri.parse(videoPath);
        videoView.setVideoURI(vidUri);
    }

    /**
     * The icon shows the next action. Pausing leaves the progress loop posted, so the bar tracks
     * the paused position.
     */
    public void togglePlayPause() {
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
        startProgressUpdates();
    }

    private void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 100);
    }

    public void readVideoPath() {
        // Requires the intent to carry extras; a missing "key" leaves videoPath null.
        videoPath = getIntent().getExtras().getString("key");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Halts ticks so they don't move the thumb during the drag.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removes stray ticks, seeks to the thumb's millisecond position and restarts the loop.
        handler.removeCallbacks(progressRunnable);
        videoView.seekTo(this.seekBar.getProgress());
        startProgressUpdates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnvideoPlay:
                togglePlayPause();
                break;
            case R.id.btnMute:
                // The export runs only after a loaded ad is closed, and a fresh ad is requested at
                // that point. With no ad loaded it runs immediately.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            initInterstitialAd();
                            selectedRadioId = resizeGroup.getCheckedRadioButtonId();
                            new CompressVideoTask().execute();
                        }
                    });
                    interstitialAd.show();
                } else {
                    selectedRadioId = resizeGroup.getCheckedRadioButtonId();
                    new CompressVideoTask().execute();
                }
                break;

        }
    }

    /**
     * onPreExecute shows a non-cancelable dialog on the UI thread, compressVideo runs in the
     * background, and onPostExecute dismisses the dialog and reads done after the background work
     * has finished.
     */
    class CompressVideoTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private String outputPath;
        private boolean done;

        private CompressVideoTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return compressVideo(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoResizeActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        protected Void compressVideo(Void... params) {
            // HH is a 24-hour clock. Runs within one second share a file name.
            CharSequence timestamp = DateFormat.format("HH_mm_ss_dd_MM_yyyy", new Date());


            outputPath = VideoUtils.storagePath + VideoUtils.folderName + "/Compress_" + (timestamp) + ".mp4";
            File filePath = new File(VideoUtils.storagePath + VideoUtils.folderName);
            // Creates only the last directory level, without checking the result.
            if (!filePath.exists()) {
                filePath.mkdir();
            }

            // Maps 1 to 320x240, 2 to 640x480 and 3 to 720x480. The listener stores only these
            // three values, and the field starts at 1.
            if (resizeOption == 1) {

                outputSize = "320x240";
            } else if (resizeOption == 2) {
                outputSize = "640x480";
            } else if (resizeOption == 3) {
                outputSize = "720x480";
            }
            System.out.println("input = " + videoPath);
            System.out.println("output = " + outputPath);

            // A false result gives the "Failed" toast; the media scan below is requested whether
            // or not the resize succeeded.
            done = VideoProcessor.resizeVideo(videoPath, outputSize, outputPath);

            MediaScannerConnection.scanFile(VideoResizeActivity.this,
                    new String[]{outputPath},
                    new String[]{"video/mp4"}, null);
            return null;
        }

        protected void showResult(Void result) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), done ? "Done" : "Failed", Toast.LENGTH_LONG).show();
        }
    }
}
