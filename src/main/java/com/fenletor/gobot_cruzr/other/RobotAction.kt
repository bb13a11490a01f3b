/*
 * Names three robot actions, each paired with a lowercase text value.
 */
package com.fenletor.gobot_cruzr.other

enum class RobotAction(val value: String) {
    READY("ready"),
    GO("go"),
    RETURN("return")
}
