/*
 * Resolves the device's city name by trying three sources in order: the last known fix, then a
 * fresh one-shot fix, then an IP-based lookup. Each coordinate fix is reverse-geocoded, and the
 * first non-null city wins, tagged with the stage that produced it. Network is tried before GPS at
 * each fix stage, and every fresh request is capped by a timeout. If neither provider is enabled,
 * no location calls are made and SystemOff is returned; if every stage fails, NoResult is
 * returned.
 */
package cn.alravio.chenhua

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import cn.alravio.chenhua.generation.AndroidLocationSource
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 自动定位工具类。
 * 按优先级尝试：缓存位置 → 实时定位 → IP 回退。
 */
object LocationDetectionHelper {

    private const val TAG = "LocationDetection"
    /**
     * Applies to each provider attempt separately, so with both providers enabled the fresh-fix
     * stage can wait up to 16 seconds.
     */
    private const val TIMEOUT_MS = 8000L

    suspend fun detectCity(context: Context): LocationResult {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // These flags are only logged; the decision at the next check queries the providers again.
        val netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        Log.d(TAG, "detectCity: NETWORK=$netOn, GPS=$gpsOn")

        // Returning here avoids any permission-dependent call when location is switched off
        // system-wide.
        if (!isAnyProviderEnabled(lm)) return LocationResult.SystemOff

        // 1. 尝试缓存位置
        val cached = getLastKnownLocation(lm)
        // A cached fix that geocodes to null is not returned; control falls through to the
        // fresh-fix stage.
        if (cached != null) {
            val city = reverseGeocode(context, cached.latitude, cached.longitude)
            Log.d(TAG, "detectCity: cache city=$city")
            if (city != null) return LocationResult.Success(city, "cache")
        }

        // 2. 尝试实时定位
        val fresh = requestCurrentLocation(context, lm)
        Log.d(TAG, "detectCity: fresh=${fresh != null}")
        if (fresh != null) {
            val city = reverseGeocode(context, fresh.latitude, fresh.longitude)
            Log.d(TAG, "detectCity: fresh geocode=$city")
            if (city != null) return LocationResult.Success(city, "fresh")
        }

        // 3. IP 回退
        val city = withContext(Dispatchers.IO) {
            // The city is read from the "city" entry of the resolved data and trimmed, so a
            // whitespace-only value counts as missing below.
            AndroidLocationSource().resolve(null).data?.get("city")?.toString()?.trim()
        }
        Log.d(TAG, "detectCity: IP fallback city=$city")
        if (!city.isNullOrBlank()) {
            return LocationResult.Success(city, "ip-fallback")
        }

        return LocationResult.NoResult
    }

    private fun isAnyProviderEnabled(lm: LocationManager): Boolean =
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

    @SuppressLint("MissingPermission")
    private suspend fun getLastKnownLocation(lm: LocationManager): Location? {
        // The list holds only enabled providers, network first. If both are disabled it is empty
        // and the loop returns null at once.
        val providers = listOfNotNull(
            LocationManager.NETWORK_PROVIDER.takeIf { lm.isProviderEnabled(it) },
            LocationManager.GPS_PROVIDER.takeIf { lm.isProviderEnabled(it) }
        )
        for (provider in providers) {
            try {
                // A null fix from one provider moves on to the next, the same as a
                // SecurityException.
                val loc = withContext(Dispatchers.Main) {
                    lm.getLastKnownLocation(provider)
                }
                if (loc != null) return loc
            } catch (_: SecurityException) {
                // 无权限时尝试下一个 provider
            }
        }
        return null
    }

    @SuppressLint("MissingPermission")
    private suspend fun requestCurrentLocation(
        context: Context,
        lm: LocationManager
    ): Location? {
        val providers = listOfNotNull(
            LocationManager.NETWORK_PROVIDER.takeIf { lm.isProviderEnabled(it) },
            LocationManager.GPS_PROVIDER.takeIf { lm.isProviderEnabled(it) }
        )

        // A timeout does not throw here: it yields null, so the next provider is tried.
        for (provider in providers) {
            try {
                // Android 11 and later use getCurrentLocation, while older versions fall back to a
                // single listener update.
                val loc = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    requestCurrentLocationApi30(context, lm, provider)
                } else {
                    requestSingleUpdateLegacy(lm, provider)
                }
                if (loc != null) return loc
            } catch (_: Exception) {
                // 尝试下一个 provider
            }
        }
        return null
    }

    @RequiresApi(android.os.Build.VERSION_CODES.R)
    @SuppressLint("MissingPermission")
    private suspend fun requestCurrentLocationApi30(
        context: Context,
        lm: LocationManager,
        provider: String
    ): Location? = withTimeoutOrNull(TIMEOUT_MS) {
        // A null location delivered by the callback resumes with null, which lets the caller try
        // the next provider.
        suspendCancellableCoroutine<Location?> { cont ->
            val cancellationSignal = CancellationSignal()
            val executor = ContextCompat.getMainExecutor(context)
            // Registered before the request starts, so a timeout cancels the signal and the system
            // request is abandoned.
            cont.invokeOnCancellation { cancellationSignal.cancel() }

            try {
                lm.getCurrentLocation(provider, cancellationSignal, executor) { loc ->
                    if (cont.isActive) cont.resume(loc)
                }
            } catch (_: Exception) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun requestSingleUpdateLegacy(
        lm: LocationManager,
        provider: String
    ): Location? {
        // Provider state is checked again because it may have changed since the provider list was
        // built.
        if (!lm.isProviderEnabled(provider)) return null
        return withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // The isActive guard ensures at most one resume, and the listener is
                        // removed before resuming so no later updates arrive.
                        if (cont.isActive) {
                            lm.removeUpdates(this)
                            cont.resume(loc)
                        }
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                // On timeout or cancellation the listener is unregistered, so it does not outlive
                // the coroutine.
                cont.invokeOnCancellation { lm.removeUpdates(listener) }
                try {
                    // Callbacks are delivered on the main looper, so no looper is needed on the
                    // calling thread.
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                } catch (_: Exception) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    private suspend fun reverseGeocode(context: Context, lat: Double, lon: Double): String? {
        return withContext(Dispatchers.IO) {
            try {
                val geocoder = Geocoder(context, Locale.getDefault())
                @Suppress("DEPRECATION")
                val addresses = geocoder.getFromLocation(lat, lon, 1)
                val address = addresses?.firstOrNull()
                // Falls back from city to sub-region to region: an address with no locality but a
                // subAdminArea returns the subAdminArea.
                address?.locality ?: address?.subAdminArea ?: address?.adminArea
            } catch (e: IOException) {
                Log.w(TAG, "Geocoder failed", e)
                null
            }
        }
    }
}
