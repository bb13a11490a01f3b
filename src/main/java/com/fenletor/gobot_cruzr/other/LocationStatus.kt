/*
 * Names the stages of navigation progress, each with the lowercase text kept in value.
 */
package com.fenletor.gobot_cruzr.other

enum class LocationStatus(val value: String) {
    START("start"),
    DETECTED("obstacle detected"),
    CALCULATING("calculating"),
    GOING("going"),
    COMPLETE("complete"),
    ABORT("abort")
}
