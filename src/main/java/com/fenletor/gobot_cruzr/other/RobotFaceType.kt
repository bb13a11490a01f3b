/*
 * Pairs each face state with the directory key that getRobotFacePath uses and a bundled raw
 * animation that serves as the fallback.
 */
package com.fenletor.gobot_cruzr.other

import com.fenletor.gobot_cruzr.R

enum class RobotFaceType(val value: String, val default: Int) {
    READY("readyRobotFace", R.raw.general_animation_face),
    WORKING("workingRobotFace", R.raw.smile_animation_face),
    TRIPPED("trippedRobotFace", R.raw.dizzy_animation_face)
}
