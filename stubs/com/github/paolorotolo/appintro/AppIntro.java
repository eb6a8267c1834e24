// Stand-in for AppIntro 4.1.0 (com.github.paolorotolo:appintro), whose AAR builds on the old
// support library that the registry does not serve. Only the members Intro calls: a pager of the
// added slides with skip, next and done buttons.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private Button skipButton, doneButton;
    protected View nextButton;
    protected boolean baseProgressButtonEnabled = true;
    private boolean skipButtonEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        skipButton = button(bar, "Skip", v -> onSkipPressed(current()));
        nextButton = button(bar, "Next", v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton = button(bar, "Done", v -> onDonePressed(current()));
        root.addView(bar);
        setContentView(root);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override public Fragment getItem(int position) { return slides.get(position); }
            @Override public int getCount() { return slides.size(); }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private int last = 0;
            @Override public void onPageSelected(int position) {
                onSlideChanged(slides.get(last), slides.get(position));
                last = position;
                updateButtons();
            }
        });
    }

    private Button button(LinearLayout bar, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(l);
        bar.addView(b);
        return b;
    }

    private Fragment current() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void updateButtons() {
        boolean last = pager.getCurrentItem() == slides.size() - 1;
        setButtonState(skipButton, skipButtonEnabled);
        setButtonState(nextButton, baseProgressButtonEnabled && !last);
        setButtonState(doneButton, baseProgressButtonEnabled && last);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
        updateButtons();
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        baseProgressButtonEnabled = enabled;
        updateButtons();
    }

    protected void setButtonState(View button, boolean show) {
        button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFadeAnimation() {
        pager.setPageTransformer(false, (page, position) -> page.setAlpha(1 - Math.min(1, Math.abs(position))));
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }
}
