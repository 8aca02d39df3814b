/*
 * Builds a spannable copy of a text with background-color spans over each case-insensitive match
 * of the search keywords, for showing search hits.
 */
package com.lorvavex.mybuskaki.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import java.util.Locale;

public final class RichTextHelper {

    /**
     * Highlight every occurrence of the filter keywords in the text. The filter is split on
     * commas and whitespace like the bus stop search, and matched without regard to case. For
     * example "bedok, 84" highlights "Bedok" and "84" in "84009 Bedok Int".
     *
     * @param text The text.
     * @param filter The search text, may be null or empty.
     * @param color The background color of the highlights.
     * @return The highlighted text, or the text as it is when there is nothing to highlight.
     */
    public static CharSequence highlightText(final String text, final String filter, final int color) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(filter))
            return text;

        final SpannableString spannable = new SpannableString(text);
        final String lowerText = text.toLowerCase(Locale.getDefault());
        // A filter that starts with a separator gives an empty first token, e.g. " 84" splits into
        // "" and "84", which the empty check skips.
        for (String keyword : filter.split("[,\\s]+")) {
            keyword = keyword.trim().toLowerCase(Locale.getDefault());
            if (keyword.isEmpty())
                continue;
            // Matching runs on the lowercased copy while spans go on the original. The search
            // resumes at the end of each match, so "aa" in "aaa" is highlighted once, from 0 to 2.
            int start = lowerText.indexOf(keyword);
            while (start != -1) {
                // A new span object is made for every match, since setting one span object again
                // would move it rather than add another.
                final int end = start + keyword.length();
                // lowercasing may change the length of a few characters, so the span is clamped
                if (end <= text.length())
                    spannable.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = lowerText.indexOf(keyword, end);
            }
        }
        return spannable;
    }
}
