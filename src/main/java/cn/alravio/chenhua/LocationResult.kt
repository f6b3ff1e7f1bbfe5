package cn.alravio.chenhua

sealed class LocationResult {
    /** source is where the city came from: cache, fresh or ip-fallback. */
    data class Success(val city: String, val source: String) : LocationResult()
    object SystemOff : LocationResult()
    object NoResult : LocationResult()
}
