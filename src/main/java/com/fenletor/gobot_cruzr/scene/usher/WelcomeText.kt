/*
 * Holds a title and subtitle, each paired with its own spoken text.
 */
package com.fenletor.gobot_cruzr.scene.usher

data class WelcomeText(val title:String, val subTitle:String, val titleSpeak:String, val subTitleSpeak:String)
