/*
 * Supplies a fixed three-segment morning script as a fallback content source. It ignores every
 * argument it receives: the config, voice preset, target time, trace and deadline.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset

/**
 * 本地兜底 provider：不联网，返回固定的简短晨话脚本。
 */
class OfflineMorningContentProvider : ContentProvider {
    /**
     * parseMethod and warnings mark the result as the offline template, and the context summary
     * says that cloud generation failed. The pauses after the three segments add up to 4000 ms.
     */
    override fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
    ): GeneratedScript = GeneratedScript(
        title = "晨话",
        deliveryNote = "简短本地晨话",
        segments = listOf(
            GeneratedScriptSegment(
                text = "天亮了。",
                tone = "calm",
                pauseAfterMs = 1200,
            ),
            GeneratedScriptSegment(
                text = "新的一天开始了。",
                tone = "calm",
                pauseAfterMs = 1600,
            ),
            GeneratedScriptSegment(
                text = "愿你今天顺利。",
                tone = "calm",
                pauseAfterMs = 1200,
            ),
        ),
        parseMethod = "offline_template",
        warnings = listOf("local offline template"),
        contextSummary = "素材：本地离线脚本（云端生成失败）",
    )
}
