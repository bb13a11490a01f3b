/*
 * Maps a switch state to its string value: OFF gives "0" and ON gives "1".
 */
package com.fenletor.gobot_cruzr.other

enum class BluetoothOnOff(val value: String) {
    OFF("0"), ON("1")
}
