/*
 * Holds the stored state of one morning talk plan: its lifecycle status, the generated audio path
 * and summaries, timing fields, error text and a JSON snapshot of the settings in effect when the
 * audio was generated. Whether audio exists is judged by the path alone, not by the status.
 * audioMatchesSnapshot parses the stored snapshot and compares a fixed set of fields with a
 * current one.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.RoutineSnapshot

/**
 * 单个晨话方案的当前状态。
 *
 * @property snapshotJson 生成音频时的配置快照（JSON）
 */
data class MorningTalkState(
    val status: MorningTalkStatus = MorningTalkStatus.NOT_PREPARED,
    val audioPath: String = "", // 音频路径；空串表示无音频
    val scriptSummary: String = "", // 脚本摘要
    val contextSummary: String = "", // 上下文摘要
    val voiceId: String = "", // 音色 id
    val scheduledTriggerMillis: Long = 0,
    val targetPlaybackMillis: Long = 0, // 预期播放时刻
    val preparedAtMillis: Long = 0, // 音频就绪时刻
    val playedAtMillis: Long = 0, // 播放时刻
    val error: String = "",
    val prepTriggeredManually: Boolean = false, // 是否为手动触发的准备
    /** 生成该音频时的配置快照（JSON）。 */
    val snapshotJson: String = "",
) {
    /**
     * A path holding only whitespace counts as no audio, just like the empty default, whatever the
     * status says.
     */
    fun hasPreparedAudio(): Boolean = audioPath.isNotBlank()

    fun loadSnapshot(): RoutineSnapshot? = RoutineSnapshot.fromJson(snapshotJson)

    /**
     * 已存快照与 [snapshot] 是否逐字段一致（音色、BGM、脚本风格、主题、时长、
     * 播放时间、自定义要求、城市及城市感知）。没有已存快照时返回 false。
     */
    fun audioMatchesSnapshot(snapshot: RoutineSnapshot): Boolean {
        // If the stored snapshot cannot be loaded, the audio is treated as not matching. The
        // comparison covers only the listed fields, so other differences go unnoticed.
        val stored = loadSnapshot() ?: return false
        return stored.voiceId == snapshot.voiceId
            && stored.bgmId == snapshot.bgmId
            && stored.scriptStyle == snapshot.scriptStyle
            && stored.topics == snapshot.topics
            && stored.targetDurationSeconds == snapshot.targetDurationSeconds
            && stored.playbackHour == snapshot.playbackHour
            && stored.playbackMinute == snapshot.playbackMinute
            && stored.customRequest == snapshot.customRequest
            && stored.locationCity == snapshot.locationCity
            && stored.cityAware == snapshot.cityAware
    }
}
