package com.seldalin.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The connection log shown in Settings: the last 50 events, newest first,
 * one timestamped line each. Kept in a private prefs file on this TV only,
 * so it survives the watchdog's own restart; never sent anywhere.
 */
final class ConnLog {
    private static final String FILE = "seldalin_connlog";
    static final int MAX = 50;

    private ConnLog() {}

    /**
     * Also called from the main watchdog thread right before it kills the
     * process, hence synchronized and written with commit().
     */
    static synchronized void add(Context context, String message) {
        String line = DateFormat.format("MMM d, HH:mm:ss", System.currentTimeMillis())
                + "  " + String.valueOf(message).trim().replaceAll("\\s+", " ");
        List<String> lines = lines(context);
        lines.add(0, line);
        JSONArray array = new JSONArray();
        for (int i = 0; i < lines.size() && i < MAX; i++) array.put(lines.get(i));
        prefs(context).edit().putString("lines", array.toString()).commit();
    }

    /** Newest first. A damaged store reads as empty. */
    static synchronized List<String> lines(Context context) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString("lines", "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        } catch (JSONException damaged) {
            result.clear();
        }
        return result;
    }

    static int size(Context context) {
        return lines(context).size();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
