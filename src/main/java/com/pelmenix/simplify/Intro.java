/*
 * Shows three onboarding slides using AppIntro, with the skip button shown and the next button
 * disabled. Skip and getStarted go straight to MainActivity2 and finish this activity. Done does
 * so only when the policy checkbox is ticked; otherwise it shows a toast and stays.
 */
package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.mellaren.R;

public class Intro extends AppIntro {

    private TextView policyAgreeTextView;
    private CheckBox policyAgreeCheckBox;

    private void finishIntro() {
        Intent intent = new Intent(this, MainActivity2.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sets the library's baseProgressButtonEnabled flag and nextButton's state together, so the
     * two stay consistent.
     */
    private void setSwipeEnabled(boolean enabled) {
        baseProgressButtonEnabled = enabled;
        setButtonState(nextButton, enabled);
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // The policy text exists only on some slides, so it is looked up after each change and may
        // be null. LinkMovementMethod makes the links in it clickable.
        super.onSlideChanged(oldFragment, newFragment);

        // Define TextView
        policyAgreeTextView = findViewById(R.id.policy_agree);
        if (policyAgreeTextView != null) {
            policyAgreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Define CheckBox
        policyAgreeCheckBox = findViewById(R.id.policy_agree_button);
        // The intro can only be finished through done once the checkbox is ticked; otherwise a
        // toast asks for agreement.
        if (!policyAgreeCheckBox.isChecked()) {
            Toast.makeText(this, R.string.agree_terms_toast, Toast.LENGTH_SHORT).show();
        } else {
            finishIntro();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finishIntro();
    }

    /**
     * Leaves the intro the same way skip does, without checking the policy box.
     */
    public void getStarted(View v) {
        finishIntro();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom layout slides
        addSlide(IntroSlide.newInstance(R.layout.intro1));
        addSlide(IntroSlide.newInstance(R.layout.intro2));
        addSlide(IntroSlide.newInstance(R.layout.intro4));

        showSkipButton(true);
        setProgressButtonEnabled(true);
        // Must run after setProgressButtonEnabled(true), since it overwrites the same flag and
        // leaves the next button disabled.
        setSwipeEnabled(false);

        setFadeAnimation();
    }
}
