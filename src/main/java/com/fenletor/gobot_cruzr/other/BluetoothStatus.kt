/*
 * Pairs each Bluetooth status with an input code and an output text. The entries from
 * NORMAL_TEMPERATURE to SAFE carry only an input code, TRIGGER and BANK carry only an output text,
 * and the rest carry both.
 */
package com.fenletor.gobot_cruzr.other

enum class BluetoothStatus(val inputValue: String, val outputValue: String) {
    NORMAL_TEMPERATURE("N", ""),
    HOT("H", ""),
    TRIP("T", ""),
    SAFE("S", ""),
    CHARGING("C", "<CHARGING>"),
    ON_5V("A", "<5 ON>"),
    OFF_5V("B", "<5 OFF>"),
    ON_12V("E", "<12 ON>"),
    OFF_12V("F", "<12 OFF>"),
    TRIGGER("", "<TRIGGER>"),
    BANK("", "<BANK>")
}
