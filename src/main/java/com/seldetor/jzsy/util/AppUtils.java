/*
 * Static helpers shared across the app: a process-wide debug switch that gates Logcat output
 * through log, and readText, which loads a whole asset file into a string.
 */
package com.seldetor.jzsy.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AppUtils {

    public static final String TAG = "jzsy";

    /**
     * Starts false, so log writes nothing until setDebug(true) is called; being static, the switch
     * applies to every caller in the process.
     */
    private static boolean debug;

    public static void setDebug(boolean debug) {
        AppUtils.debug = debug;
    }

    /** Writes to Logcat only while debug is on. */
    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    /** Returns the text of an asset, read as UTF-8. */
    public static String readText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; writing only the first n bytes keeps a short final
            // read from copying leftover bytes of an earlier one.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after all bytes are collected, keeps a multi-byte UTF-8 character
            // from being split across two 4096-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset gives an empty string rather than an exception, so
            // callers cannot tell it apart from an empty file.
            return "";
        }
    }
}
