/*
 * Holds one published update for a package and channel: its version, rollout percent, download and
 * APK links, checksum, size, date and notes.
 */
package cn.alravio.chenhua.update

data class AppUpdateInfo(
    val packageName: String,
    val channel: String,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val rolloutPercent: Int,
    val downloadPageUrl: String,
    val apkUrl: String,
    val apkSha256: String,
    val sizeBytes: Long,
    val releaseDate: String,
    val title: String,
    val notes: List<String>,
)
