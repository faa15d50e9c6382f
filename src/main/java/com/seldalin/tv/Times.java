/*
 * Converts between epoch milliseconds and text for a TV schedule: parseIso reads ISO-8601
 * timestamps, iso writes them back in UTC, and the rest format clock times, day labels, durations
 * and remaining minutes in a given zone. It has no state, and every helper builds its own
 * Calendar, so calls need no order. Zero-padding goes through two().
 */
package com.seldalin.tv;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Times {
    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|[+-]\\d{2}:?\\d{2})?");

    private Times() {
    }

    /**
     * Returns 0 for null, a string the pattern does not match, or fields out of range, so callers
     * cannot tell those apart from the epoch instant itself.
     */
    static long parseIso(String value) {
        if (value == null) return 0;
        Matcher m = ISO.matcher(value.trim());
        if (!m.matches()) return 0;
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // clear() drops the current time so unset fields, milliseconds included, start at zero.
        date.clear();
        date.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        // With leniency off, getTimeInMillis throws on out-of-range fields such as month 13 or 30
        // February instead of rolling them over.
        date.setLenient(false);
        long out;
        try {
            out = date.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return 0;
        }
        // The fraction is padded and cut to three digits, so ".5" gives 500 ms and ".123456" gives
        // 123 ms.
        if (m.group(7) != null) out += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        String zone = m.group(8);
        if (zone == null || "Z".equals(zone)) return out;
        // "+05:30" becomes "+0530", giving sign 1, h 5, min 30, and 330 minutes are subtracted to
        // reach UTC.
        zone = zone.replace(":", "");
        int sign = zone.charAt(0) == '-' ? -1 : 1;
        int h = Integer.parseInt(zone.substring(1, 3));
        int min = Integer.parseInt(zone.substring(3, 5));
        if (h > 23 || min > 59) return 0;
        return out - sign * (h * 60 + min) * 60000L;
    }

    /**
     * Uses 12-hour fields, where HOUR is 0 at noon and midnight, so 13:05 renders as "1:05 PM".
     */
    static String clock(long ms, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR);
        if (h == 0) h = 12;
        return h + ":" + two(c.get(Calendar.MINUTE)) + (c.get(Calendar.AM_PM) == 0 ? " AM" : " PM");
    }

    static String range(long start, long end, TimeZone zone) {
        return clock(start, zone) + " " + "\u2013" + " " + clock(end, zone);
    }

    static String dayLabel(long start, long end, TimeZone zone) {
        long today = dayStart(start, zone);
        long day = dayStart(end, zone);
        if (today == day) return "Today";
        if (today == dayStart(day + 36L * 3600000L, zone)) return "Tomorrow";
        // Otherwise the label comes from start's fields: weekday abbreviation, month abbreviation,
        // day of month.
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(start);
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        return days[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + months[c.get(Calendar.MONTH)]
                + " " + c.get(Calendar.DATE);
    }

    static long dayStart(long ms, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long halfHourFloor(long ms) {
        // floorMod keeps negative instants rounding down; the steps are 30-minute multiples of the
        // epoch.
        return ms - Math.floorMod(ms, 30L * 60000L);
    }

    static String iso(long ms) {
        // Always UTC; milliseconds are dropped.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTimeInMillis(ms);
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-"
                + two(c.get(Calendar.DATE)) + "T" + two(c.get(Calendar.HOUR_OF_DAY))
                + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND)) + "Z";
    }

    static String duration(long ms) {
        // Negative input clamps to zero; 3,725,000 ms gives "1:02:05", 65,000 ms gives "1:05".
        long s = Math.max(0, ms / 1000);
        long h = s / 3600;
        long m = s % 3600 / 60;
        long sec = s % 60;
        return h > 0 ? h + ":" + two((int) m) + ":" + two((int) sec) : m + ":" + two((int) sec);
    }

    static String left(long now, long end) {
        // Rounds up to whole minutes, so 61 s left shows "2 min left"; from 120 minutes hours are
        // truncated, 150 minutes giving "2 h left".
        long min = Math.max(0, (end - now + 59999) / 60000);
        return min >= 120 ? (min / 60) + " h left" : min + " min left";
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }
}
