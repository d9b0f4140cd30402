package com.vallalin.tinyplayer.util;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * Format milliseconds time to time string
     *
     * @param ms time in milliseconds
     * @return formatted time string
     */
    public static String formatDuration(int ms) {

        // Negative input is clamped to 0. Minutes are zero-padded only when an hour part is shown.
        // For example, 65000 gives "1:05" and 3725000 gives "1:02:05".
        if (ms < 0) ms = 0;

        String hours = "" + (ms / (60 * 60 * 1000));
        String minutes = "" + (ms % (60 * 60 * 1000) / (60 * 1000));
        minutes = (minutes.length() >= 2 ? "" : (hours.equals("0") ? "" : "0")) + minutes;
        String seconds = "" + (ms % (60 * 1000) / 1000);
        seconds = (seconds.length() >= 2 ? "" : "0") + seconds;

        if (hours.isEmpty() || hours.equals("0"))
            return minutes + ":" + seconds;
        else
            return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Format time in milliseconds to date time string
     *
     * @param time
     * @return
     */
    public static String formatDateTime(long time) {
        DateFormat formatter = DateFormat.getDateTimeInstance();
        return formatter.format(new Date(time));
    }

    /**
     * Convert country code to flag Emoji
     *
     * @param countryCode
     * @return String of Flag Emoji
     */
    public static String countryCodeToFlag(String countryCode) {
        // Maps each ASCII capital A-Z onto a regional indicator symbol, and a pair of these
        // renders as a flag. For example, 'U' (0x55) - 0x41 + 0x1F1E6 = 0x1F1FA. Input needs at
        // least two characters, or codePointAt throws.
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;

        int firstChar = Character.codePointAt(countryCode, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(countryCode, 1) - asciiOffset + flagOffset;

        return new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
    }


    /**
     * Parse a string of time into milliseconds
     *
     * @param time
     * @return int milliseconds
     */
    public static int parseDurationMillis(String time) {

        // Drops everything from the last '.', then reads ss, mm:ss or hh:mm:ss. For example,
        // "1:02:03.5" gives 3723000. Non-numeric parts throw NumberFormatException.
        if (time.contains(".")) time =
                time.substring(0, time.lastIndexOf("."));

        if (!time.contains(":")) {
            return Integer.parseInt(time) * 1000;
        }

        else {
            int milli = Integer.parseInt(time.substring(time.lastIndexOf(":") + 1)) * 1000;
            String sTime = time.substring(0, time.lastIndexOf(":"));
            int hourms;
            if (sTime.contains(":")) {
                milli += Integer.parseInt(sTime.substring(sTime.lastIndexOf(":") + 1)) * 60 * 1000;
                hourms = Integer.parseInt(sTime.substring(0, sTime.lastIndexOf(":"))) * 60 * 60 * 1000;
            } else {
                hourms = Integer.parseInt(sTime) * 60 * 1000;
            }

            return milli + hourms;
        }

    }

    /**
     * parse HH:mm:ss time format to millis
     *
     * @param time
     * @return time in millis
     */
    public static int parseHmsDuration(String time) {

        int millis = 0;
        String[] hms = time.split(":");

        // Only two or three fields are read. Any other count returns 0. For example, "01:02:03"
        // gives 3723000.
        if (hms.length == 3) {
            millis = Integer.parseInt(hms[0]) * 60 * 60 + (Integer.parseInt(hms[1]) * 60) + Integer.parseInt(hms[2]);
        } else if (hms.length == 2) {
            millis = Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1]);
        }

        return millis * 1000;
    }

    /**
     * parse lastModified Http Header format to epoch time
     *
     * @param lastModifiedHeader
     * @return time in millis
     */
    public static long parseHttpDate(String lastModifiedHeader) {
        try {
            // Locale.ENGLISH keeps day and month names matching the header whatever the device
            // language. Unparseable input returns 0.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            return simpleDateFormat.parse(lastModifiedHeader).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * count the number of lines in string
     * @param str
     * @return number of lines
     */
    public static int countLines(String str){
        // Trailing empty lines are not counted, because split drops trailing empty strings.
        String[] lines = str.split("[\n\r]");
        return  lines.length;
    }

}
