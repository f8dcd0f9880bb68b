package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import org.greenrobot.eventbus.EventBus;

import unnamed.PasteEvent;

/**
 * The URL field. A paste from its context menu is handed on as PasteEvent; the download page
 * then reads the clipboard itself.
 */
public class EdittextPaste extends AppCompatEditText {

    public EdittextPaste(Context context) {
        super(context);
    }

    public EdittextPaste(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdittextPaste(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            EventBus.getDefault().post(new PasteEvent());
            return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
