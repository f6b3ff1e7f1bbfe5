/*
 * Decides whether prepared morning audio may be played. It checks, in order, WAV validity, the
 * recorded path and preparation time, status, target time and then the config snapshot. The first
 * failing check returns false with its reason. A snapshot mismatch, when stale audio is allowed,
 * and a config change after preparation only add warnings. allowStalePreparedAudio also admits the
 * GENERATING status.
 */
package cn.alravio.chenhua.feature.playback

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.generation.AudioFileValidator
import cn.alravio.chenhua.generation.MorningTalkState
import cn.alravio.chenhua.generation.MorningTalkStatus
import cn.alravio.chenhua.toSnapshot
import java.io.File

object PlaybackEligibility {
    fun canPlayMorningPreparedAudio(
        audioFile: File,
        state: MorningTalkState,
        targetPlaybackMillis: Long,
        config: MorningPrepConfig,
        allowStalePreparedAudio: Boolean = false,
    ): PlaybackEligibilityResult {
        val audioValidation = AudioFileValidator.validateWavFile(audioFile)
        if (!audioValidation.isValid) {
            return PlaybackEligibilityResult(false, "prepared_audio_invalid: ${audioValidation.reason}")
        }

        if (state.audioPath.isBlank()) return PlaybackEligibilityResult(false, "audioPath is empty")
        if (state.preparedAtMillis <= 0L) return PlaybackEligibilityResult(false, "preparedAtMillis is empty")
        // READY and SCHEDULED always pass, and GENERATING passes only with
        // allowStalePreparedAudio. For example, GENERATING with the flag false yields
        // "status=GENERATING, not playable".
        if (
            state.status != MorningTalkStatus.READY &&
            state.status != MorningTalkStatus.SCHEDULED &&
            !(allowStalePreparedAudio && state.status == MorningTalkStatus.GENERATING)
        ) {
            return PlaybackEligibilityResult(false, "status=${state.status.name}, not playable")
        }
        // Requires an exact match, so audio prepared for another target time is rejected outright
        // even when stale audio is allowed.
        if (state.targetPlaybackMillis != targetPlaybackMillis) {
            return PlaybackEligibilityResult(
                false,
                "targetPlaybackMillis mismatch (state=${state.targetPlaybackMillis}, expected=$targetPlaybackMillis)",
            )
        }

        val warnings = mutableListOf<String>()
        // Without the flag this check rejects playback; with it the stale audio still plays and a
        // warning is recorded.
        if (!state.audioMatchesSnapshot(config.toSnapshot())) {
            if (!allowStalePreparedAudio) {
                return PlaybackEligibilityResult(false, "snapshot mismatch")
            }
            warnings.add("snapshot mismatch; playing stale prepared audio")
        }
        // This only warns and never blocks. For example, updatedAt 2000 with preparedAt 1000 still
        // returns true with this warning.
        if (config.updatedAtMillis > state.preparedAtMillis) {
            warnings.add("config changed after preparation")
        }

        return PlaybackEligibilityResult(true, "ok", warnings)
    }
}
