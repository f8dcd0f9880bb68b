package com.dralavia.videodownloaderforinstagram.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralavia.videodownloaderforinstagram.MainActivity;

/**
 * Restarts the main screen (after a module change) and finishes.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
