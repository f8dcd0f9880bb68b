/*
 * Builds a ViewPager over the Note list of the FileInfo extra. Each page is a PreviewFragment
 * built for its position and handed a one-item FileInfo made by toItem. The page count is the list
 * size, read again on each getCount, so the list must stay unchanged while the pager shows it. A
 * missing extra closes the screen.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.fragment.PreviewFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

/**
 * Pages through the saved items of the multi-item post in the "fileInfo" extra, one
 * PreviewFragment per item.
 */
public class MultiPreActivity extends AppCompatActivity {
    /**
     * Kept as a field so the adapter reads the same instance on every page request.
     */
    private FileInfo fileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_pre);
        fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        if (fileInfo == null) {
            finish();
            return;
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentStatePagerAdapter may ask again for a page it dropped, so each call
                // builds a fresh fragment and item.
                PreviewFragment fragment = PreviewFragment.newInstance(position);
                fragment.setFileInfo(toItem(fileInfo.noteArray.get(position)));
                return fragment;
            }

            @Override
            public int getCount() {
                return fileInfo.noteArray.size();
            }
        });
    }

    /**
     * The FileInfo PreviewFragment shows for one item: its saved video (with the image link for
     * the thumbnail) or its saved image.
     */
    private FileInfo toItem(Note note) {
        FileInfo item = new FileInfo();
        if (note.isVideo()) {
            // Types follow FileInfo's codes: 1 video, 0 image.
            item.setFileType(1);
            item.setFilePath(note.getVideoPath(this));
            item.setImageLink(note.imageUrl);
        } else {
            item.setFileType(0);
            item.setFilePath(note.getImagePath(this));
        }
        return item;
    }
}
