package com.pelmenix.simplify;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mellaren.R;

/**
 * The two pages of the payment-method screen: page 0 for a user with no payment method yet, page 1
 * for one whose payment records are kept.
 */
public class RegisterPagerAdapter extends FragmentPagerAdapter {

    public RegisterPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroSlide.newInstance(position == 0 ? R.layout.register_page : R.layout.register_page_saved);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
