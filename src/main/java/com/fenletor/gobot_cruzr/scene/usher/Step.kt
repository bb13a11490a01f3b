/*
 * Gives each step an integer code from 0 to 7, with CANCEL as -1.
 */
package com.fenletor.gobot_cruzr.scene.usher

enum class Step(val value: Int) {
    START(0),
    USHER(1),
    FOLLOW(2),
    SIT(3),
    PLAY_VIDEO(4),
    MESSAGE(5),
    RETURN(6),
    COMPLETE(7),
    CANCEL(-1)
}
