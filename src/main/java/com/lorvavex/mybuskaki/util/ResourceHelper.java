/*
 * Reads a raw resource fully into memory through a 1 KB buffer and decodes the bytes as UTF-8,
 * logging and returning null on any failure.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceHelper {

    /**
     * Read a raw resource as UTF-8 text.
     *
     * @param context The context.
     * @param resourceId The raw resource id.
     * @return The whole text, or null if the resource cannot be read.
     */
    public static String getAllText(final Context context, final int resourceId) {
        try (InputStream src = context.getResources().openRawResource(resourceId)) {
            final ByteArrayOutputStream dst = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; try-with-resources
            // closes the stream on every path.
            while ((length = src.read(buffer)) > 0) {
                dst.write(buffer, 0, length);
            }
            return dst.toString("UTF-8");
        } catch (Exception e) {
            Logger.error("#: error reading resource %d: %s", resourceId, e.getMessage());
        }
        return null;
    }
}
