/*
 * Base for fragments that inflate one layout, then find their views and load data in that order
 * once the view exists; it keeps a weak link to the host activity.
 */
package com.dralavia.videodownloaderforinstagram.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Inflates getLayoutId; once the view exists, runs findViews and then initData.
 */
public abstract class BaseFragment extends Fragment {
    protected WeakReference<Activity> activityRef;

    public abstract int getLayoutId();

    public abstract void findViews();

    public abstract void initData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or the cast fails; the weak reference does not
        // keep the activity alive after it goes.
        activityRef = new WeakReference<>((Activity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews();
        initData();
    }

    public View findView(int id) {
        // Null while the fragment has no view.
        return getView() == null ? null : getView().findViewById(id);
    }
}
