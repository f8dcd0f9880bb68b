/*
 * Shows one downloaded file: an image goes into a zoomable view, and a video shows its thumbnail
 * with a video marker and opens when tapped. setFileInfo must be called before the view is
 * created, because the file decides what is drawn; without it the host activity is finished.
 * onDestroy drops the view references and clears Glide's memory cache.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.common.ZoomImageView;
import com.dralavia.videodownloaderforinstagram.myview.MyImageView;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import java.io.File;

import unnamed.DownloadManager;

/**
 *
 * 图片预览
 *
 */

public class PreviewFragment extends Fragment implements View.OnClickListener {
    private ZoomImageView imageView;
    private MyImageView videoView;
    private RelativeLayout videoFlag;
    private LinearLayout adLayout;
    private FileInfo fileInfo;

    public static PreviewFragment newInstance(int index) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public PreviewFragment() {

    }

    /**
     * Must run before onCreateView; the value lives only in this field, not in the arguments
     * bundle.
     */
    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_multi, null);
        if (getActivity() == null || fileInfo == null) {
            getActivity().finish();
            return view;
        }
        imageView = view.findViewById(R.id.image_preview);
        videoView = view.findViewById(R.id.video_preview);
        videoFlag = view.findViewById(R.id.video_flag);
        adLayout = view.findViewById(R.id.native_ad_layout);
        // Type 0 is an image loaded from its file path and type 1 is a video; any other type
        // leaves the page blank.
        switch (fileInfo.getFileType()) {
            case 0:
                Glide.with(this).load(fileInfo.getFilePath()).into(imageView);
                break;
            case 1:
                videoFlag.setVisibility(View.VISIBLE);
                // Prefers the cached thumbnail derived from the image link and falls back to
                // letting Glide load the video file itself.
                File file = new File(DownloadManager.getThumbnailPath(getContext(), fileInfo.getImageLink()));
                if (file.exists()) {
                    Glide.with(this).load(file).into(videoView);
                } else {
                    Glide.with(this).load(fileInfo.getFilePath()).into(videoView);
                }
                // Only the video view gets a click listener, which opens the file through
                // DownloadManager.
                videoView.setOnClickListener(this);
                break;
            default:
                break;

        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_preview:
                if(fileInfo!=null){
                    DownloadManager.openVideo(getContext(), fileInfo);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageView = null;
        videoView = null;
        // Clears any ad views placed in adLayout before the reference is dropped.
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        adLayout = null;
        Glide.get(getContext()).clearMemory();
    }

}
