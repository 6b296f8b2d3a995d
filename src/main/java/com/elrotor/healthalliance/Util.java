/*
 * Static helpers: one encodes a Bitmap as PNG bytes and can recycle it afterwards, the other
 * builds request ids that differ even within one millisecond.
 */
package com.elrotor.healthalliance;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class Util {

    private static final AtomicLong transactions = new AtomicLong();

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static String buildTransaction(final String type) {
        // The atomic counter keeps ids apart when two calls share a millisecond, e.g.
        // "webpage<millis>_1" and then "webpage<millis>_2".
        return type + System.currentTimeMillis() + "_" + transactions.incrementAndGet();
    }
}
