/*
 * Fetches current weather for a city from wttr.in in its JSON format and flattens the first
 * current condition and nearest area into a map. The result is success with data, or empty when no
 * current condition exists or neither a description nor a temperature is found. Any Exception,
 * including one from the request, becomes failed. A blank city is still sent, and the reported
 * area name then fills the city field.
 */
package cn.alravio.chenhua.generation

import java.net.URLEncoder

class AndroidWeatherSource(
    private val httpClient: JsonHttpClient = JsonHttpClient()
) {
    fun fetch(city: String): AndroidWeatherResult {
        return try {
            // Trimming before encoding keeps stray spaces out of the path; a blank city leaves an
            // empty path segment.
            val encoded = URLEncoder.encode(city.trim(), "UTF-8")
            val url = "https://wttr.in/$encoded?format=j1&lang=zh"
            val payload = httpClient.getJson(
                url,
                mapOf("User-Agent" to USER_AGENT),
                5000
            )
            val current = payload.optJSONArray("current_condition")?.optJSONObject(0)
                ?: return AndroidWeatherResult(null, "empty", "天气未获取")
            val nearest = payload.optJSONArray("nearest_area")?.optJSONObject(0)
            // Falls back from the localized description to the default one and then to a fixed
            // placeholder, which the emptiness check below compares against.
            val conditionZh = current.optArrayValue("lang_zh")
                .ifBlank { current.optArrayValue("weatherDesc") }
                .ifBlank { "天气状况未知" }
            val temp = current.optIntOrNull("temp_C")
            // The result is empty only when both signals are missing; a known temperature with no
            // description still succeeds with the placeholder text.
            if (conditionZh == "天气状况未知" && temp == null) {
                return AndroidWeatherResult(null, "empty", "天气未获取")
            }
            val feel = current.optIntOrNull("FeelsLikeC")
            val data = mutableMapOf<String, Any>(
                "description" to conditionZh,
                "source" to "wttr.in"
            )
            if (temp != null) data["temperature_c"] = temp
            // Feel is stored as text with a unit, so 3 becomes 3°C, while temperature_c stays a
            // number.
            if (feel != null) data["feel"] = "${feel}°C"
            current.optIntOrNull("humidity")?.let { data["humidity"] = it }
            current.optString("winddir16Point").trim().takeIf { it.isNotEmpty() }?.let {
                data["wind"] = it
            }
            // The caller's city overrides the area name the service reports, but region and
            // country come only from the reply.
            val areaName = city.trim()
            if (areaName.isNotEmpty()) {
                data["city"] = areaName
            } else {
                nearest?.optAreaValue("areaName")?.takeIf { it.isNotBlank() }?.let {
                    data["city"] = it
                }
            }
            nearest?.optAreaValue("region")?.takeIf { it.isNotBlank() }?.let {
                data["region"] = it
            }
            nearest?.optAreaValue("country")?.takeIf { it.isNotBlank() }?.let {
                data["country"] = it
            }
            AndroidWeatherResult(data, "success")
        } catch (exc: Exception) {
            AndroidWeatherResult(null, "failed", "天气未获取")
        }
    }

    private companion object {
        const val USER_AGENT = "ChenhuaVoice/0.1"
    }
}
