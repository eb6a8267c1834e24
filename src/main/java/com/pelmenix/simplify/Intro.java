package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.a;
import com.mellaren.R;

public class Intro extends a {

    private TextView policyAgreeTextView;
    private CheckBox policyAgreeCheckBox;

    private void finishIntro() {
        Intent intent = new Intent(this, MainActivity2.class);
        startActivity(intent);
        finish();
    }

    private void setSwipeEnabled(boolean enabled) {
        x2 = enabled;
        a(m2, enabled);
    }

    @Override
    public void a(Fragment oldFragment, Fragment newFragment) {
        super.a(oldFragment, newFragment);

        // Define TextView
        policyAgreeTextView = findViewById(R.id.policy_agree);
        if (policyAgreeTextView != null) {
            policyAgreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void c(Fragment currentFragment) {
        super.c(currentFragment);

        // Define CheckBox
        policyAgreeCheckBox = findViewById(R.id.policy_agree_button);
        if (!policyAgreeCheckBox.isChecked()) {
            Toast.makeText(this, R.string.agree_terms_toast, Toast.LENGTH_SHORT).show();
        } else {
            finishIntro();
        }
    }

    @Override
    public void d(Fragment currentFragment) {
        super.d(currentFragment);
        finishIntro();
    }

    public void getStarted(View v) {
        finishIntro();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom layout slides
        b(IntroSlide.newInstance(R.layout.intro1));
        b(IntroSlide.newInstance(R.layout.intro2));
        b(IntroSlide.newInstance(R.layout.intro4));

        b(true);
        a(true);
        setSwipeEnabled(false);

        E();
    }
}
