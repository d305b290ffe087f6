package com.mitanix.dimelosdk.helpers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment, added without a view, that keeps one object across configuration changes.
 */
public class RetainedFragment extends Fragment {

    private Object mData;

    public RetainedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, and so mData, survives the activity being recreated.
        setRetainInstance(true);
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
