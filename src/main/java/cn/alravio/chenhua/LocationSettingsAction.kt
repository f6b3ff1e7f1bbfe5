/*
 * Opens the system location-source settings screen from the main activity when invoked.
 */
package cn.alravio.chenhua

import android.content.Intent
import android.provider.Settings

internal class LocationSettingsAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
