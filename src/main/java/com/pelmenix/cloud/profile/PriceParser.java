package com.pelmenix.cloud.profile;

/** The screens' name of the one price-tag parser. */
public class PriceParser extends com.pelmenix.cloud.model.PriceParser {
}
