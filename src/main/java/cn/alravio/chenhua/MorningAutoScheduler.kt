/*
 * Arms the next daily morning alarm from the stored config and records the outcome both in the
 * saved config and in a per-run log. scheduleNext loads config and state through the repository.
 * It sets a playback-only alarm when valid prepared audio exists, or a full alarm otherwise. It
 * then writes the result back: success, permission denial and failure each fill or reset the
 * config's last-schedule fields and upsert a run record keyed by the run id. With auto play off,
 * scheduleNext does the same teardown as cancel: it cancels the alarm, clears the scheduled state
 * and zeroes those fields.
 */
package cn.alravio.chenhua

import android.content.Context
import android.util.Log
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.MorningTalkRepository

object MorningAutoScheduler {
    private const val TAG = "MorningTalk"

    /**
     * A blank sourceRunId starts a new run id; otherwise the existing run's record is updated in
     * place.
     */
    fun scheduleNext(context: Context, sourceRunId: String = "", reason: String = "unspecified"): ScheduleResult {
        val appContext = context.applicationContext
        val repository = MorningTalkRepository(appContext)
        val config = repository.loadConfig()
        val state = repository.loadState()
        val runLog = MorningRunLogStore(appContext)
        // With auto play disabled, the alarm and scheduled state are torn down so the config no
        // longer reports a pending trigger, and no run record is written on this path.
        if (!config.autoPlayEnabled) {
            SimpleClock(appContext).cancelAlarm()
            repository.clearScheduledState()
            repository.saveConfig(
                config.copy(
                    lastScheduledTriggerMillis = 0L,
                    lastPrepareTriggerMillis = 0L,
                    lastScheduleSuccess = false,
                    lastScheduleReason = ""
                )
            )
            return ScheduleResult.Failed("自动播放关闭")
        }
        val snapshot = config.toSnapshot()
        // These computed times feed only the readiness checks and the records written on denial or
        // failure; the success branch uses the times returned by the alarm call instead.
        val playbackAt = SimpleClock.nextPlaybackTimeMillis(config.playbackHour, config.playbackMinute)
        val prepareAt = SimpleClock.prepareTimeForPlayback(playbackAt)
        val hasAudioReady = repository.hasValidPreparedAudio(state, config, playbackAt)
        // Audio prepared for this playback target that no longer matches the current config
        val hasStalePreparedAudio = !hasAudioReady && repository.hasPlayablePreparedAudioForTarget(state, playbackAt)
        val effectiveRunId = sourceRunId.ifBlank { runLog.newRunId() }
        Log.d(
            TAG,
            "scheduleNext readiness: hasAudioReady=$hasAudioReady hasStalePreparedAudio=$hasStalePreparedAudio " +
                "status=${state.status} stateTarget=${state.targetPlaybackMillis} nextPlayback=$playbackAt " +
                "prepareTime=$prepareAt preparedAt=${state.preparedAtMillis} configUpdated=${config.updatedAtMillis} " +
                "snapshotMatches=${state.audioMatchesSnapshot(snapshot)}"
        )
        // Stale audio does not count as ready here, so it takes the setAlarm path just like
        // missing audio.
        val result = if (hasAudioReady) {
            SimpleClock(appContext).setPlaybackOnlyAlarm(config.playbackHour, config.playbackMinute, effectiveRunId)
        } else {
            SimpleClock(appContext).setAlarm(config.playbackHour, config.playbackMinute, effectiveRunId)
        }
        when (result) {
            is ScheduleResult.Success -> {
                // The third argument is true when any playable audio exists for this target,
                // whether it still matches the config or is stale.
                repository.markScheduled(
                    result.triggerTimeMillis,
                    result.prepareTimeMillis,
                    hasAudioReady || hasStalePreparedAudio
                )
                repository.saveConfig(
                    config.copy(
                        lastScheduledTriggerMillis = result.triggerTimeMillis,
                        lastPrepareTriggerMillis = result.prepareTimeMillis,
                        lastScheduleSuccess = true,
                        lastScheduleReason = ""
                    )
                )
                // The run record and phase entry are written only for a trigger in the future; a
                // trigger at or before now still updates the config but leaves the run log
                // untouched.
                if (result.triggerTimeMillis > System.currentTimeMillis()) {
                    val existingRun = runLog.findByRunId(effectiveRunId)
                    // An existing record keeps its createdAtMillis and targetPlaybackMillis, and
                    // only a new record takes the trigger time as its target; the schedule fields
                    // and the config snapshot are overwritten in either case.
                    runLog.upsert(
                        (existingRun ?: MorningRunRecord(
                            runId = effectiveRunId,
                            createdAtMillis = System.currentTimeMillis(),
                            targetPlaybackMillis = result.triggerTimeMillis
                        )).copy(
                            scheduleStatus = "success",
                            scheduleSource = reason,
                            prepareTriggerMillis = result.prepareTimeMillis,
                            triggerMillis = result.triggerTimeMillis,
                            topics = config.topics.toList(),
                            tone = config.scriptStyle,
                            durationSeconds = config.targetDurationSeconds
                        )
                    )
                    // The current run id is passed along with the trigger time when other runs for
                    // that time are marked superseded; the returned value is only written into the
                    // phase details.
                    val superseded = runLog.markSupersededForTarget(result.triggerTimeMillis, effectiveRunId)
                    runLog.appendPhase(
                        effectiveRunId,
                        "schedule",
                        "source=$reason ready=$hasAudioReady stale=$hasStalePreparedAudio superseded=$superseded state=${state.status} stateTarget=${state.targetPlaybackMillis} prepare=${result.prepareTimeMillis} playback=${result.triggerTimeMillis}"
                    )
                }
            }

            is ScheduleResult.PermissionDenied -> {
                // Unlike success, the denial is recorded whatever the time, with a fixed reason
                // text and no trigger times in the run record.
                repository.saveConfig(
                    config.copy(
                        lastScheduledTriggerMillis = 0L,
                        lastPrepareTriggerMillis = 0L,
                        lastScheduleSuccess = false,
                        lastScheduleReason = "准时播放权限被撤销"
                    )
                )
                // A new record here targets the computed playbackAt, since no trigger time came
                // back from the alarm call.
                val existingRun = runLog.findByRunId(effectiveRunId)
                runLog.upsert(
                    (existingRun ?: MorningRunRecord(
                        runId = effectiveRunId,
                        createdAtMillis = System.currentTimeMillis(),
                        targetPlaybackMillis = playbackAt
                    )).copy(
                        scheduleStatus = "permission_denied",
                        scheduleSource = reason,
                        errorMessage = "准时播放权限被撤销",
                        topics = config.topics.toList(),
                        tone = config.scriptStyle,
                        durationSeconds = config.targetDurationSeconds
                    )
                )
            }

            is ScheduleResult.Failed -> {
                // Same bookkeeping as denial, but the reason text comes from the alarm result.
                repository.saveConfig(
                    config.copy(
                        lastScheduledTriggerMillis = 0L,
                        lastPrepareTriggerMillis = 0L,
                        lastScheduleSuccess = false,
                        lastScheduleReason = result.reason
                    )
                )
                val existingRun = runLog.findByRunId(effectiveRunId)
                runLog.upsert(
                    (existingRun ?: MorningRunRecord(
                        runId = effectiveRunId,
                        createdAtMillis = System.currentTimeMillis(),
                        targetPlaybackMillis = playbackAt
                    )).copy(
                        scheduleStatus = "failed",
                        scheduleSource = reason,
                        errorMessage = result.reason,
                        topics = config.topics.toList(),
                        tone = config.scriptStyle,
                        durationSeconds = config.targetDurationSeconds
                    )
                )
            }
        }
        // The alarm result goes back unchanged after the bookkeeping; the auto-play-off path
        // instead returns Failed without touching the run log.
        return result
    }

    /**
     * Does the same teardown as scheduleNext's auto-play-off path, whatever the autoPlayEnabled
     * setting, and writes nothing to the run log.
     */
    fun cancel(context: Context) {
        val appContext = context.applicationContext
        val repository = MorningTalkRepository(appContext)
        val config = repository.loadConfig()
        SimpleClock(appContext).cancelAlarm()
        repository.clearScheduledState()
        repository.saveConfig(
            config.copy(
                lastScheduledTriggerMillis = 0L,
                lastPrepareTriggerMillis = 0L,
                lastScheduleSuccess = false,
                lastScheduleReason = ""
            )
        )
    }
}
