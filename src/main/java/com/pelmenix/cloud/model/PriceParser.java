package com.pelmenix.cloud.model;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the price tag of a Simplify network: "5", "Cafe_5@Simplify" or "Cafe_2.5@simplify" give
 * 5, 5 and 2.5. Anything else is no price tag.
 */
public class PriceParser {
    private static final Pattern TAG = Pattern.compile("^(?:.*_)?(\\d+(?:\\.\\d+)?)(?:@[Ss]implify)?$");
    private double price;

    public void parse(String text) throws ParseException {
        Matcher m = TAG.matcher(text == null ? "" : text.trim());
        if (!m.matches()) throw new ParseException("no price in " + text, 0);
        price = Double.parseDouble(m.group(1));
    }

    public double getPrice() {
        return price;
    }
}
