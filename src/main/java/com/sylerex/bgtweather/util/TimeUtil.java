package com.sylerex.bgtweather.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zone and formatters shared by the info view, the widgets and the service. Callers set
 * the zone on a formatter before they format with it.
 */
public class TimeUtil {

    private static TimeZone sDefaultTimeZone = TimeZone.getDefault();
    private static DateFormat sDateFormatter;
    private static DateFormat sInfoViewTimeFormatter;

    public static TimeZone getDefaultTimeZone() {
        return sDefaultTimeZone;
    }

    public static void updateDefaultTimeZone() {
        sDefaultTimeZone = TimeZone.getDefault();
    }

    /** Drops the process's cached zone so that the device's zone is read again. */
    public static void updateReallyDefaultTimeZone() {
        TimeZone.setDefault(null);
    }

    public static synchronized DateFormat getDateFormatter() {
        if (sDateFormatter == null) updateLocaleDateFormatter();
        return sDateFormatter;
    }

    public static synchronized void updateLocaleDateFormatter() {
        Locale locale = Locale.getDefault();
        sDateFormatter = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
    }

    public static synchronized DateFormat getInfoViewTimeFormatter(Context context) {
        if (sInfoViewTimeFormatter == null) updateLocaleInfoViewTimeFormatter(context);
        return sInfoViewTimeFormatter;
    }

    /** 12 or 24 hours, as the device is set. */
    public static synchronized void updateLocaleInfoViewTimeFormatter(Context context) {
        String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        sInfoViewTimeFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
    }
}
