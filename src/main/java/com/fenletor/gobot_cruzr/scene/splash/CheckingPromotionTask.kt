package com.fenletor.gobot_cruzr.scene.splash

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.DeviceInfo
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.WorkingMode

/**
 * Returns false only when promoter mode exists but the promotion task or its playlist is missing.
 */
fun checkingPromotionTask(deviceInfo: DeviceInfo): Boolean {
    // No need to continue if there is no promoter mode
    val workingModes = DataHelper.modes
    if (workingModes.find{ it.value == WorkingMode.PROMOTER.value } == null)
        return true

    // Proceed to continues checking if there is promoter mode
    val promotionTask = deviceInfo.promotionTask ?: return false
    val playlist = promotionTask.playlist ?: return false
    DataHelper.playlist = playlist

    val imageLoader = ImageLoader.getInstance()
    playlist.forEach { row ->
        // Pre download the image
        if (row.type == "image") {
            // Passing no listener just warms the loader's cache; the URL is the configured web
            // service base plus the row's path.
            imageLoader.loadImage(GoBotCruzr.getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def) + row.downloadPath, null)
        }
    }

    return true
}
