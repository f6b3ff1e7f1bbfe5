/*
 * Null-tolerant JSONObject readers: the string readers return the trimmed "value" of an array's
 * first object, or an empty string, and the numeric readers return null when the field is missing
 * or unparsable.
 */
package cn.alravio.chenhua.generation

import org.json.JSONObject

fun JSONObject.optArrayValue(name: String): String {
    return optJSONArray(name)?.optJSONObject(0)?.optString("value")?.trim().orEmpty()
}

fun JSONObject.optAreaValue(name: String): String {
    return optJSONArray(name)?.optJSONObject(0)?.optString("value")?.trim().orEmpty()
}

fun JSONObject.optIntOrNull(name: String): Int? {
    return optString(name).trim().toIntOrNull()
}

fun JSONObject.optDoubleOrNull(name: String): Double? {
    return optString(name).trim().toDoubleOrNull()
}
