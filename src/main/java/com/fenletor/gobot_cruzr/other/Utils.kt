/*
 * Builds SpannableStrings that style only the first occurrence of a substring, either by absolute
 * size in pixels or by foreground colour. Each call wraps msg, finds part with indexOf and sets
 * one span across part's length. Any exception is logged through Logger, and the text is then
 * returned without styling.
 */
package com.fenletor.gobot_cruzr.other

import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.orhanobut.logger.Logger

class Utils {
    companion object {
        fun setFontSizeForPart(msg: String, part: String, fontSizeInPixel: Int): SpannableString {
            val spannable = SpannableString(msg)
            try {
                // If part is absent, indexOf gives -1 and setSpan throws. The error is logged and
                // the unstyled text is returned.
                val start: Int = msg.indexOf(part)
                // This call passes flags 0, while the colour method below uses
                // SPAN_EXCLUSIVE_EXCLUSIVE. The flag only governs text inserted later at the span
                // edges, and a SpannableString's text cannot change.
                spannable.setSpan(
                    AbsoluteSizeSpan(fontSizeInPixel),
                    start,
                    start + part.length,
                    0
                )
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
            return spannable
        }

        fun setTextColorForPart(msg: String, part: String, color: Int): SpannableString {
            val spannable = SpannableString(msg)
            try {
                // Only the first occurrence of part is coloured.
                val start: Int = msg.indexOf(part)
                // For example, msg "Pay 30 now" with part "30" gives start 4 and a span from 4 to
                // 6.
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    start + part.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
            return spannable
        }
    }
}
