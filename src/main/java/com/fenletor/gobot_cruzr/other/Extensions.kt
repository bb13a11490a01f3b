/*
 * Schedules an alarm that fires exactly, even in idle mode, from API 23 (M) onward. Older versions
 * use plain set, which may be delivered inexactly.
 */
package com.fenletor.gobot_cruzr.other

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

fun AlarmManager.setAlarm(alarmType: Int, triggerAtMillis: Long, operation: PendingIntent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        setExactAndAllowWhileIdle(alarmType, triggerAtMillis, operation)
    } else {
        set(alarmType, triggerAtMillis, operation)
    }
}
