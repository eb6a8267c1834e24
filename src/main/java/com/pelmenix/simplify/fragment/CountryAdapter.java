package com.pelmenix.simplify.fragment;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mellaren.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every country with a dial code (from libphonenumber's regions), sorted by English name, for the
 * country spinners; each row shows the name and the code.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, int rowLayout, Context appContext) {
        super(context, rowLayout, R.id.currency, countries());
    }

    private static List<Country> countries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            list.add(new Country(new Locale("", region).getDisplayCountry(Locale.ENGLISH), "+" + util.getCountryCodeForRegion(region)));
        }
        list.sort(Comparator.comparing(Country::getName));
        return list;
    }

    public int getPositionForCode(String code) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getCountryCode().equals(code)) {
                return i;
            }
        }
        return 0;
    }
}
