/*
 * Lets the user pick a video for one of five tools. onClick finds the tapped button's index in
 * TOOL_BUTTONS and starts the system picker with that index as the request code. onActivityResult
 * turns the picked Uri into a file path with getPath, then opens TOOL_SCREENS at the same index.
 * The two arrays must therefore keep the same order and length.
 */
package com.valtetor.mania.photoeditor.videocutter;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.valtetor.mania.photoeditor.videocutter.ui.FastMotionVideoActivity;
import com.valtetor.mania.photoeditor.videocutter.ui.SlowMotionVideoActivity;
import com.valtetor.mania.photoeditor.videocutter.ui.VideoCropActivity;
import com.valtetor.mania.photoeditor.videocutter.ui.VideoMuttingActivity;
import com.valtetor.mania.photoeditor.videocutter.ui.VideoResizeActivity;

import unnamed.BaseActivity;

/**
 * Home screen: one button per tool. A tap asks the system for a video, and the chosen tool opens
 * with the video's file path in the string extra "key".
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** The tool buttons, and at the same index the screen each opens; the index is the request code. */
    private static final int[] TOOL_BUTTONS = {R.id.toolFastMotion, R.id.toolSlowMotion,
            R.id.toolCrop, R.id.toolMute, R.id.toolResize};
    /**
     * Indexed by request code, so an entry moved here must move in TOOL_BUTTONS too.
     */
    private static final Class<?>[] TOOL_SCREENS = {FastMotionVideoActivity.class,
            SlowMotionVideoActivity.class, VideoCropActivity.class, VideoMuttingActivity.class,
            VideoResizeActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Every tool button shares this activity as its listener, and onClick tells them apart by
        // view id.
        for (int id : TOOL_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (int tool = 0; tool < TOOL_BUTTONS.length; tool++) {
            // The matching index becomes the request code, which comes back unchanged in
            // onActivityResult.
            if (TOOL_BUTTONS[tool] == v.getId()) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("video/*");
                startActivityForResult(pick, tool);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a video with no file path, opens nothing.
        String path = resultCode == RESULT_OK && data != null && data.getData() != null
                ? getPath(data.getData()) : null;
        if (path != null) {
            // requestCode is the tool index set in onClick, so it picks the matching screen; for
            // example, a tap on toolMute (index 3) opens VideoMuttingActivity.
            Intent tool = new Intent(this, TOOL_SCREENS[requestCode]);
            tool.putExtra("key", path);
            startActivity(tool);
        }
    }

    /** A file: Uri gives its path, a content: Uri the MediaStore DATA column of its row. */
    private String getPath(Uri uri) {
        // A file Uri already carries the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Video.Media.DATA};
        // The try-with-resources block closes the cursor on every way out, including the early
        // return. A provider that returns no cursor or no rows gives null, so nothing opens.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
        }
        return null;
    }
}
