/*
 * Resolves the user's location by preferring a city set in preferences and otherwise asking an IP
 * geolocation service over HTTP. Every path returns an AndroidLocationResult whose status is
 * success, failed or empty. Only success carries data; the other two carry the same fixed warning.
 * Any Exception raised during the lookup becomes a failed result instead of reaching the caller.
 */
package cn.alravio.chenhua.generation

class AndroidLocationSource(
    private val httpClient: JsonHttpClient = JsonHttpClient()
) {
    fun resolve(preferenceLocation: Map<String, String>?): AndroidLocationResult {
        val prefCity = preferenceLocation?.get("city")?.trim().orEmpty()
        // A non-blank preference city wins outright and skips the network; for example " Hangzhou
        // " returns city Hangzhou with source preference.
        if (prefCity.isNotEmpty()) {
            return AndroidLocationResult(
                data = mapOf("city" to prefCity, "source" to "preference"),
                status = "success"
            )
        }
        return try {
            val payload = httpClient.getJson(
                IP_API_URL,
                mapOf("User-Agent" to USER_AGENT),
                3000
            )
            // The service reports its own outcome in the status field, so a reply that arrives can
            // still end as failed here.
            if (payload.optString("status") != "success") {
                return AndroidLocationResult(null, "failed", "位置未获取")
            }
            val city = payload.optString("city").trim()
            val region = payload.optString("regionName").trim()
            val country = payload.optString("country").trim()
            // Only non-empty text fields are added below, so a reply naming just a country yields
            // country, source and any coordinates, with no city or region keys.
            if (city.isEmpty() && region.isEmpty() && country.isEmpty()) {
                return AndroidLocationResult(null, "empty", "位置未获取")
            }
            val data = mutableMapOf<String, Any>()
            if (city.isNotEmpty()) data["city"] = city
            if (region.isNotEmpty()) data["region"] = region
            if (country.isNotEmpty()) data["country"] = country
            payload.optDoubleOrNull("lat")?.let { data["lat"] = it }
            payload.optDoubleOrNull("lon")?.let { data["lon"] = it }
            val timezone = payload.optString("timezone").trim()
            if (timezone.isNotEmpty()) data["timezone"] = timezone
            data["source"] = "ip-api"
            AndroidLocationResult(data, "success")
        } catch (exc: Exception) {
            AndroidLocationResult(null, "failed", "位置未获取")
        }
    }

    private companion object {
        const val IP_API_URL =
            "http://ip-api.com/json/?fields=status,message,country,regionName,city,lat,lon,timezone"
        const val USER_AGENT = "ChenhuaVoice/0.1"
    }
}
