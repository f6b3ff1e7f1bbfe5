/*
 * Decides whether a fetched manifest should be offered to this install. evaluate runs its checks
 * in a fixed order (package, newer version, dismissal, rollout) and returns the first failing one
 * as Ignored, or Available if all pass. isRolloutEligible puts each seed and version pair into a
 * stable bucket.
 */
package cn.alravio.chenhua.update

import java.security.MessageDigest

object UpdateDecider {
    fun evaluate(
        info: AppUpdateInfo,
        currentPackageName: String,
        currentVersionCode: Int,
        rolloutSeed: String,
        dismissedVersionCode: Int,
        respectDismissed: Boolean,
    ): UpdateDecision {
        if (info.packageName != currentPackageName) {
            return UpdateDecision.Ignored("package_mismatch")
        }
        // An equal version code counts as not newer.
        if (info.latestVersionCode <= currentVersionCode) {
            return UpdateDecision.Ignored("not_newer")
        }
        // The match must be exact, so a later release published after a dismissal is offered
        // again.
        if (respectDismissed && dismissedVersionCode == info.latestVersionCode) {
            return UpdateDecision.Ignored("dismissed")
        }
        if (!isRolloutEligible(rolloutSeed, info.latestVersionCode, info.rolloutPercent)) {
            return UpdateDecision.Ignored("rollout")
        }
        return UpdateDecision.Available(info)
    }

    fun isRolloutEligible(seed: String, versionCode: Int, percent: Int): Boolean {
        // Out-of-range values are clamped; for example, 150 acts as 100 and -5 acts as 0.
        val safePercent = percent.coerceIn(0, 100)
        if (safePercent >= 100) return true
        if (safePercent <= 0) return false
        // Stable 0..99 bucket from the first two digest bytes of "seed:versionCode".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$seed:$versionCode".toByteArray(Charsets.UTF_8))
        // Two bytes give 0..65535, and the remainder by 100 gives the bucket; with percent 30,
        // buckets 0..29 qualify, and a new version code gives a new bucket.
        val bucket = ((digest[0].toInt() and 0xff) shl 8 or (digest[1].toInt() and 0xff)) % 100
        return bucket < safePercent
    }
}
