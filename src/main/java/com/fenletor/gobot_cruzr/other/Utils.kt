package com.fenletor.gobot_cruzr.other

import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.orhanobut.logger.Logger

class Utils {
    companion object {
        fun setFontSizeForPath(msg: String, path: String, fontSizeInPixel: Int): SpannableString {
            val spannable = SpannableString(msg)
            try {
                // If path is absent, indexOf gives -1 and setSpan throws. The error is logged and
                // the unstyled text is returned.
                val start: Int = msg.indexOf(path)
                spannable.setSpan(
                    AbsoluteSizeSpan(fontSizeInPixel),
                    start,
                    start + path.length,
                    0
                )
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
            return spannable
        }

        fun setTextColorForPath(msg: String, path: String, color: Int): SpannableString {
            val spannable = SpannableString(msg)
            try {
                // Only the first occurrence of path is coloured.
                val start: Int = msg.indexOf(path)
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    start + path.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
            return spannable
        }
    }
}
