package com.pelmenix.simplify.fragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mellaren.R;

/**
 * The help page opened from the sell-internet screen's info button.
 */
public class ActivitySupportCenter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_center);
    }
}
