/*
 * A text view that renders its text as HTML, then replaces inline tags of the form [img src=name/]
 * with the app's mipmap image of that name. Every setText call goes through this conversion.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorvavex.mybuskaki.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextViewWithImages extends AppCompatTextView {

    public TextViewWithImages (final Context context, final AttributeSet attrs, final int defStyle) {
        super (context, attrs, defStyle);
    }

    public TextViewWithImages (final Context context, final AttributeSet attrs) {
        super (context, attrs);
    }

    public TextViewWithImages (final Context context) {
        super (context);
    }

    /**
     * The buffer type passed in is replaced by SPANNABLE because spans are attached; if parsing or
     * the image lookup throws, the error is logged and the text is not changed.
     */
    @Override
    public void setText(
            final CharSequence text, final BufferType type) {
        try {
            super.setText(getTextWithImages(getContext(), text), TextView.BufferType.SPANNABLE);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    // replaces each [img src=name/] tag with the mipmap image of that name
    private static boolean addImages(final Context context, final Spannable spannable) {
        boolean hasImages = false;
        // The name may contain letters, digits and underscores; for '[img src=ic_bus/]', group 1
        // is 'ic_bus'.
        final Pattern refImg = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        final Matcher matcher = refImg.matcher(spannable);

        while (matcher.find()) {
            boolean remove = true;

            // Image spans lying inside the tag are removed so the new one replaces them; if one
            // reaches outside the tag, the tag is left as it is.
            final ImageSpan[] imageSpans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            for (final ImageSpan span : imageSpans) {
                final int spanStart = spannable.getSpanStart(span);
                final int spanEnd = spannable.getSpanEnd(span);

                if (spanStart < matcher.start() || spanEnd > matcher.end()) {
                    remove = false;
                    break;
                }

                spannable.removeSpan(span);
            }

            String imageName = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            // getIdentifier returns 0 when no mipmap has that name, so an unknown name leaves the
            // tag as plain text.
            int id = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());

            if (remove && id != 0) {
                spannable.setSpan(new ImageSpan(context, id), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasImages = true;
            }
        }

        return hasImages;
    }

    private static Spannable getTextWithImages(final Context context, final CharSequence text) {
        // The HTML is parsed first, so tags are matched in the rendered text rather than in the
        // markup.
        final Spannable spannable = (Spannable) Html.fromHtml(text.toString());
        addImages(context, spannable);
        return spannable;
    }

}
