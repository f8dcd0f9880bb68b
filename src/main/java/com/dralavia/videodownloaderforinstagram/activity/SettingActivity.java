/*
 * Sets the toolbar as the action bar, with an up arrow and the settings title, and wires the ad
 * privacy entry; the up arrow simply finishes the screen.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dralavia.videodownloaderforinstagram.R;
import com.zjsoft.baseadlib.AdLib;

/**
 * Settings screen; its "Ad privacy policy" entry shows the ad privacy notice again.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);

        // The label is built on each click from the current strings.
        findViewById(R.id.ly_ad_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice names this entry, so the user knows where to find it again.
                AdLib.showPrivacyNotice(SettingActivity.this, "\"" + getString(R.string.setting) + "\" - \"" + getString(R.string.ad_privacy_policy) + "\"");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
