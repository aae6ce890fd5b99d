/*
 * Plays the video named by the launching intent's "key" extra, with a seek bar kept in step by a
 * Handler loop, and exports it through VideoProcessor.muteVideo. Pressing the mute button shows a
 * loaded interstitial first and starts MuteVideoTask only when that ad is closed. If no ad has
 * loaded, the task starts at once. The task builds a timestamped path under the VideoUtils folder,
 * creates the folder if needed and runs the export on a background thread. It then requests a
 * media scan of the output and reports the outcome in a toast.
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

public class VideoMuttingActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    AdView adView;
    InterstitialAd interstitialAd;
    private VideoView videoView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView durationText;
    private String videoPath;
    private Button muteButton;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms until removeCallbacks stops it, at the latest in onDestroy. Seek bar units are milliseconds
     * from the VideoView.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // On a first tick the position can exceed the default max of 100 and be clamped. The
            // setMax that follows fixes the range, so the tick 100 ms later is right.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            handler.postDelayed(this, 100);
            durationText.setText("" + VideoUtils.formatTime(videoView.getCurrentPosition()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_video);
        adView = (AdView) this.findViewById(R.id.adView);
        initInterstitialAd();
        // The banner is requested only with a connected or connecting network and is hidden
        // otherwise; the interstitial is requested regardless.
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
        // Ends the 100 ms loop so no tick runs against views of the destroyed activity.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    /**
     * Each call replaces interstitialAd with a new instance and requests an ad for it. isLoaded on
     * the new instance stays false until that request completes.
     */
    private void initInterstitialAd() {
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
        muteButton = (Button) findViewById(R.id.btnMute);
        seekBar.setOnSeekBarChangeListener(this);
        muteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        // Must come before Uri.parse, which reads the path this sets.
        readVideoPath();
        Uri vidUri = Uri.parse(videoPath);
        videoView.setVideoURI(vidUri);
    }

    /**
     * After a pause, progressRunnable stays posted, so the bar keeps showing the paused position.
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
        // getExtras is non-null only if the intent carries extras, and getString gives null when
        // "key" is missing.
        videoPath = getIntent().getExtras().getString("key");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops ticks during a drag so the thumb stays where the user puts it.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears any tick posted during the drag, seeks to the thumb's position in milliseconds
        // and restarts the loop.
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
                // A loaded ad is shown first, and the export waits until the user closes it. With
                // no ad ready, the export starts immediately, so it never waits on an ad request.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Requests the next ad before starting the task, so one may be ready
                            // by the next press.
                            initInterstitialAd();
                            new MuteVideoTask().execute();
                        }
                    });
                    interstitialAd.show();
                } else {
                    new MuteVideoTask().execute();
                }
                break;
        }
    }

    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground runs muteVideo on a background
     * thread, and onPostExecute dismisses the dialog and reads done, which AsyncTask orders after
     * the background work.
     */
    class MuteVideoTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private String outputPath;
        private boolean done;

        private MuteVideoTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return muteVideo(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoMuttingActivity.this);
            progressDialog.setIndeterminate(true);
            // Non-cancelable, so Back can't close the dialog while the export runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        protected Void muteVideo(Void... params) {
            // HH is a 24-hour clock, but a run in the same second yields the same name.
            CharSequence timestamp = DateFormat.format("HH_mm_ss_dd_MM_yyyy", new Date());


            outputPath = VideoUtils.storagePath + VideoUtils.folderName + "/Mute_" + (timestamp) + ".mp4";
            File filePath = new File(VideoUtils.storagePath + VideoUtils.folderName);
            if (!filePath.exists()) {
                // Creates only the final directory level; the boolean result is not checked.
                filePath.mkdir();
            }
            // done stays false, which gives the "Failed" toast, when muteVideo reports failure;
            // the media scan below is requested in both cases.
            done = VideoProcessor.muteVideo(videoPath, outputPath);
            // Asynchronous, and requested once muteVideo has written the file.
            MediaScannerConnection.scanFile(VideoMuttingActivity.this,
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
