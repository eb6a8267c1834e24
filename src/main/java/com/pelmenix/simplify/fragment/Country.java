package com.pelmenix.simplify.fragment;

/**
 * A country of the phone-number spinners: its name and dial code ("+44").
 */
public class Country {

    private final String name;
    private final String countryCode;

    public Country(String name, String countryCode) {
        this.name = name;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        return name + " " + countryCode;
    }
}
