/*
 * A plain AppCompatImageView with the three usual constructors and no behavior of its own, so it
 * can be named in layouts like its parent.
 */
package com.dralavia.videodownloaderforinstagram.myview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Plain image view (the video preview of PreviewFragment).
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
