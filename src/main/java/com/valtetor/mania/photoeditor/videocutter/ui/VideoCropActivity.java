/*
 * Plays a video whose path arrives in the launching intent's "key" extra, lets the user scrub it
 * with a seek bar, and overlays a crop view sized to the video's frame. While playback runs, a
 * Handler reposts progressRunnable every 100 ms to copy the VideoView position into the seek bar
 * and time label. Dragging the seek bar stops that loop, and releasing it seeks and restarts it.
 * The export button starts CropVideoTask, which passes the path, the crop values held in
 * VideoUtils and a timestamped output path to VideoProcessor.cropVideo on a background thread,
 * requests a media scan of the output and reports the outcome in a toast. The banner ad is
 * requested only when a network is active.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valtetor.mania.photoeditor.videocutter.MainActivity;
import com.valtetor.mania.photoeditor.videocutter.R;
import com.valtetor.mania.photoeditor.videocutter.img_cropper.CropImgView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import unnamed.BaseActivity;
import unnamed.VideoProcessor;
import unnamed.VideoUtils;

public class VideoCropActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    AdView adView;
    private String videoPath;
    private CropImgView cropImageView;
    private VideoView videoView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView durationText;
    private Button exportButton;
    InterstitialAd interstitialAd;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms, so once started it runs until removeCallbacks in the seek bar
     * handlers or onDestroy stops it. The seek bar range is in milliseconds, taken from the
     * VideoView.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Progress is clamped to the current max. On the first tick, while max still holds the
            // SeekBar default of 100, a position of 350 ms shows as 100. The setMax right after
            // corrects the range, and the tick 100 ms later shows the true position.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            handler.postDelayed(this, 100);
            durationText.setText(""+ VideoUtils.formatTime(videoView.getCurrentPosition()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_video);
        adView = (AdView) this.findViewById(R.id.adView);
        initInterstitialAd();
        // With no active or connecting network the banner is hidden instead of requested; the
        // interstitial request above is made either way.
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
        // Drops any pending tick so the 100 ms loop ends and no longer touches views of the
        // destroyed activity.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns false when there is no active network at all, where getActiveNetworkInfo returns
     * null, and true while one is connected or still connecting.
     */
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
        cropImageView = (CropImgView) findViewById(R.id.ivSet);
        // Sets videoPath, which getVideoFrame and Uri.parse below both read, so it has to run
        // first.
        readVideoPath();

        // The crop view is given an image with the video frame's pixel size rather than the frame
        // itself, for example 1280 by 720 for a 1280x720 video.
        cropImageView.setImageBitmap(getVideoFrame());
        seekBar.setOnSeekBarChangeListener(this);
        exportButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        Uri vidUri = Uri.parse(videoPath);
        videoView.setVideoURI(vidUri);
    }

    // Returns a transparent bitmap scaled to the size of the video's frame at one second
    public Bitmap getVideoFrame() {
        Bitmap bitmap;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getApplicationContext(),
                Uri.parse(videoPath));

        // getFrameAtTime takes microseconds, so this asks for the frame near 1000 µs, that is 1 ms
        // into the video. With no option argument the retriever may return a nearby sync frame.
        bitmap = mediaMetadataRetriever.getFrameAtTime(1 * 1000);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            // The frame has already been taken, so it is used all the same.
        }
        // Only the frame's width and height are used; the transparent drawable is decoded and
        // stretched to them with filtering.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.transparent), bitmap.getWidth(), bitmap.getHeight(),
                true);
    }

    /**
     * The icon shows what the next tap will do. Pausing leaves progressRunnable posted, so the
     * seek bar keeps following the paused position.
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
        // The intent must carry a Bundle of extras for getExtras to be non-null; getString returns
        // null when "key" is absent.
        videoPath = getIntent().getExtras().getString("key");
    }

    /**
     * Nothing happens during the drag; the video seeks only once the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the loop so its ticks don't pull the thumb away from where the user is dragging
        // it.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removes any tick posted since the drag began before posting a new one. seekTo takes
        // milliseconds, the same unit the progress holds.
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
                cropImageView.getCroppedImage();
                // A new task is created on each press, since an AsyncTask instance can execute
                // only once.
                new CropVideoTask().execute();
                break;

        }
    }

    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground runs cropVideo off it, and
     * onPostExecute dismisses the dialog. done and outputPath are written in the background and
     * read in showResult, which AsyncTask runs only after doInBackground returns.
     */
    class CropVideoTask extends AsyncTask<Void, Void, Void> {

        private String outputPath;
        private boolean done;
        ProgressDialog progressDialog;

        private CropVideoTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return cropVideo(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoCropActivity.this);
            progressDialog.setIndeterminate(true);
            // Back can't close the dialog, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        protected Void cropVideo(Void... params) {
            // HH is a 24-hour clock, so runs at 01:00:00 and 13:00:00 on the same day get
            // different names.
            CharSequence timestamp = DateFormat.format("HH_mm_ss_dd_MM_yyyy", new Date());

            outputPath = VideoUtils.storagePath + VideoUtils.folderName + "/Crop_" + (timestamp) + ".mp4";
            File filePath = new File(VideoUtils.storagePath + VideoUtils.folderName);
            // mkdir creates only the last directory level, and its result is not checked.
            if (!filePath.exists()) {
                filePath.mkdir();
            }
            // The crop rectangle is read from static VideoUtils fields as they stand when the
            // background work runs, not when the button was pressed.
            done = VideoProcessor.cropVideo(videoPath, VideoUtils.cropWidth, VideoUtils.cropHeight, VideoUtils.cropX, VideoUtils.cropY,
                    outputPath);
            // The scan request is asynchronous and is issued here, after the output file has been
            // written.
            MediaScannerConnection.scanFile(VideoCropActivity.this,
                    new String[]{outputPath},
                    new String[]{"video/mp4"}, null);
            Log.e("input = ", videoPath);
            Log.e("output = ", outputPath);
            return null;
        }

        protected void showResult(Void result) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), done ? "Done" : "Failed", Toast.LENGTH_LONG).show();
        }
    }


}
