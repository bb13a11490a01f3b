/*
 * Pairs a display label with word and sound locales; TCZH shares TCTC's word locale but uses zh_CN
 * for sound.
 */
package com.fenletor.gobot_cruzr.other

import java.util.Locale

enum class RobotLocale(val value: String, val wordLocale: Locale, val soundLocale: Locale){
    TCTC("繁體中文 - 廣東話", Locale("tc", "HK"), Locale("tc", "HK")),
    TCZH("繁體中文 - 普通話", Locale("tc", "HK"), Locale("zh", "CN"))
}
