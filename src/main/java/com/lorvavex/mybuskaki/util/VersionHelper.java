/*
 * Compares dotted numeric version strings against the app's own build version name. Both public
 * checks pass the text to compare, which turns each side into an int array with parse and compares
 * them part by part. Any failure while reading the text is logged and becomes false.
 */
package com.lorvavex.mybuskaki.util;

import com.lorvavex.mybuskaki.BuildConfig;

public final class VersionHelper {

    /**
     * Check if the version is newer than the version of this app.
     *
     * @param version The version, e.g. "1.3.1".
     * @return True if the version is newer; false if it is the same, older or cannot be read.
     */
    public static boolean isNewerVersion(final String version) {
        try {
            // A null version, or a part that is not a number such as "3-beta" in "1.3-beta", makes
            // parse throw. The catch then logs it and returns false instead of crashing.
            return compare(version, BuildConfig.VERSION_NAME) > 0;
        } catch (Exception e) {
            Logger.error("#: error comparing version '%s': %s", version, e.getMessage());
        }
        return false;
    }

    /**
     * Check if the version is the version of this app.
     *
     * @param version The version, e.g. "1.3.0".
     * @return True if the version matches; false if it differs or cannot be read.
     */
    public static boolean isMatchVersion(final String version) {
        try {
            return compare(version, BuildConfig.VERSION_NAME) == 0;
        } catch (Exception e) {
            Logger.error("#: error comparing version '%s': %s", version, e.getMessage());
        }
        return false;
    }

    /**
     * Compare dotted numeric versions part by part. A missing part counts as 0, so "1.3" equals
     * "1.3.0", and "1.10" is newer than "1.9".
     */
    private static int compare(final String version1, final String version2) {
        final int[] parts1 = parse(version1);
        final int[] parts2 = parse(version2);
        // Loops to the length of the longer array and reads missing parts as 0. For example, "1.3"
        // against "1.3.2" compares 1 with 1, then 3 with 3, then 0 with 2, and returns a negative
        // result.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            final int part1 = i < parts1.length ? parts1[i] : 0;
            final int part2 = i < parts2.length ? parts2[i] : 0;
            if (part1 != part2)
                return Integer.compare(part1, part2);
        }
        return 0;
    }

    private static int[] parse(final String version) {
        // The dot is escaped because split takes a regular expression. Each part is also trimmed
        // before parsing, so " 1 . 3 " reads as [1, 3].
        final String[] texts = version.trim().split("\\.");
        final int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++)
            parts[i] = Integer.parseInt(texts[i].trim());
        return parts;
    }
}
