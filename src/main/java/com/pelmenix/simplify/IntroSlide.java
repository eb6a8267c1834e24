package com.pelmenix.simplify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * One intro slide: a fragment that shows the layout it was made with.
 */
public class IntroSlide extends Fragment {

    private static final String ARG_LAYOUT = "layoutResId";

    public static IntroSlide newInstance(int layoutResId) {
        IntroSlide slide = new IntroSlide();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
    }
}
