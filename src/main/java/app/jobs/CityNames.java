package app.jobs;

import java.util.HashMap;

/**
 * City and country (ISO code) of the speed-test CDN's data centres, by the airport code its
 * /cdn-cgi/trace answer names as "colo".
 */
public final class CityNames {
    public static final HashMap<String, String> cityByColo = new HashMap<>();
    public static final HashMap<String, String> countryByColo = new HashMap<>();

    static {
        put("AMS", "Amsterdam", "NL");
        put("ARN", "Stockholm", "SE");
        put("ATH", "Athens", "GR");
        put("ATL", "Atlanta", "US");
        put("BCN", "Barcelona", "ES");
        put("BKK", "Bangkok", "TH");
        put("BOM", "Mumbai", "IN");
        put("BOS", "Boston", "US");
        put("BRU", "Brussels", "BE");
        put("BUD", "Budapest", "HU");
        put("CDG", "Paris", "FR");
        put("CPH", "Copenhagen", "DK");
        put("DEL", "New Delhi", "IN");
        put("DEN", "Denver", "US");
        put("DFW", "Dallas", "US");
        put("DOH", "Doha", "QA");
        put("DUB", "Dublin", "IE");
        put("DUS", "Dusseldorf", "DE");
        put("DXB", "Dubai", "AE");
        put("EWR", "Newark", "US");
        put("FRA", "Frankfurt", "DE");
        put("GRU", "Sao Paulo", "BR");
        put("HAM", "Hamburg", "DE");
        put("HEL", "Helsinki", "FI");
        put("HKG", "Hong Kong", "HK");
        put("IAD", "Ashburn", "US");
        put("ICN", "Seoul", "KR");
        put("IST", "Istanbul", "TR");
        put("JNB", "Johannesburg", "ZA");
        put("KBP", "Kyiv", "UA");
        put("KUL", "Kuala Lumpur", "MY");
        put("LAX", "Los Angeles", "US");
        put("LHR", "London", "GB");
        put("LIS", "Lisbon", "PT");
        put("MAD", "Madrid", "ES");
        put("MAN", "Manchester", "GB");
        put("MEX", "Mexico City", "MX");
        put("MIA", "Miami", "US");
        put("MRS", "Marseille", "FR");
        put("MUC", "Munich", "DE");
        put("MXP", "Milan", "IT");
        put("NRT", "Tokyo", "JP");
        put("ORD", "Chicago", "US");
        put("OSL", "Oslo", "NO");
        put("OTP", "Bucharest", "RO");
        put("PRG", "Prague", "CZ");
        put("SEA", "Seattle", "US");
        put("SIN", "Singapore", "SG");
        put("SJC", "San Jose", "US");
        put("SOF", "Sofia", "BG");
        put("SYD", "Sydney", "AU");
        put("TLV", "Tel Aviv", "IL");
        put("VIE", "Vienna", "AT");
        put("WAW", "Warsaw", "PL");
        put("YUL", "Montreal", "CA");
        put("YYZ", "Toronto", "CA");
        put("ZAG", "Zagreb", "HR");
        put("ZRH", "Zurich", "CH");
    }

    private CityNames() {
    }

    private static void put(String colo, String city, String country) {
        cityByColo.put(colo, city);
        countryByColo.put(colo, country);
    }
}
