/*
 * Stateless byte helpers for the wheel's layouts, which throw once an offset runs past the array,
 * plus one shared alert for a lost connection.
 */
package com.caltalor.ipsapp.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.caltalor.ipsapp.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helpers for the byte layouts that the wheel sends, and the connection-lost alert.
 */
public class Utils {
    /**
     * Shared by every caller, so all screens check the same dialog.
     */
    private static AlertDialog connectionLost;

    /** The little-endian 4-byte float at offset. */
    public static float getFloat(byte[] value, int offset) {
        // wrap throws IndexOutOfBoundsException unless offset + 4 fits in the array.
        return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static float getFloat(byte[] value) {
        return getFloat(value, 0);
    }

    public static String getFloatString(float value) {
        // Locale.US keeps the decimal point a dot: 3.9f gives "3.90".
        return String.format(Locale.US, "%.2f", value);
    }

    /** count bytes from offset, unsigned, joined with dots: {1, 2, 0, 7} gives "1.2.0.7". */
    public static String getVersion(byte[] value, int offset, int count) {
        StringBuilder version = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            if (i > offset)
                version.append('.');
            // & 0xFF reads the byte unsigned: 205, stored as -51, prints as 205.
            version.append(value[i] & 0xFF);
        }
        return version.toString();
    }

    /** The bytes padded with zeros, or cut, to length. */
    public static byte[] fillBytes(byte[] value, int length) {
        // Arrays.copyOf pads with zero bytes: "Abc1" to 8 gives Abc1 and four zeros.
        return Arrays.copyOf(value, length);
    }

    /** The 8-bit sum of the bytes. */
    public static byte checkSum(byte[] value) {
        byte sum = 0;
        // Byte addition wraps: {100, 100} sums to 200, kept as -56; an empty array gives 0.
        for (byte b : value)
            sum += b;
        return sum;
    }

    /** Shows the connection-lost alert, unless it is showing already. */
    public static void connectionLostalerbox(Activity activity, AlertDialog alert) {
        if (alert == null)
            alert = connectionLost;
        // With no alert given, the last one shown is checked; a new one is built whenever the
        // checked one isn't showing.
        if (alert != null && alert.isShowing())
            return;
        connectionLost = new AlertDialog.Builder(activity)
                .setMessage(R.string.connection_lost)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
