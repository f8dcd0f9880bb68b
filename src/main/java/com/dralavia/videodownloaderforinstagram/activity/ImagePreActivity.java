/*
 * Opens the saved image file named by the FileInfo extra with Glide and shows it in a
 * ZoomImageView; without the extra the screen closes at once.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.common.ZoomImageView;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import java.io.File;

/**
 * Shows the saved image of the "fileInfo" extra in a zoomable view.
 */
public class ImagePreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pre);
        // The extra is the serialized FileInfo; only its file path is read here.
        FileInfo fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        if (fileInfo == null) {
            finish();
            return;
        }
        ZoomImageView imageView = (ZoomImageView) findViewById(R.id.image_preview);
        Glide.with(this).load(new File(fileInfo.getFilePath())).into(imageView);
    }
}
