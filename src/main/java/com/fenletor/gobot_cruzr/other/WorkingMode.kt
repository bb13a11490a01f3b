package com.fenletor.gobot_cruzr.other

/**
 * value is the string the web service's modes and the working-mode preference hold; mode is the
 * name shown for it.
 */
enum class WorkingMode(val value: String, val mode: String) {
    WALKER("walker", "Walker"),
    USHER("usher", "Usher"),
    PROMOTER("promoter", "Promoter")
}
