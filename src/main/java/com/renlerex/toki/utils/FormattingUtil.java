package com.renlerex.toki.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Texts shown in the lists and texts put into the service's query strings.
 */
public class FormattingUtil {

    /**
     * The distance rule of the lists (ChatArrayAdapter.getDistanceText has its own copy).
     */
    public static String getDistanceText(int distanceInMeters) {
        return distanceInMeters <= 0 ? "Here" : distanceInMeters < 1000 ? distanceInMeters + "m" : distanceInMeters < 1000000 ? String.format("%.1fkm", (float)distanceInMeters / 1000.0F) : "Far away";
    }

    /**
     * UTF-8 percent-encoding for a query string value, spaces as %20.
     */
    public static String formatTextForUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
