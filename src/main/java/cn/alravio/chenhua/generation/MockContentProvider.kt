/*
 * Builds a script without network calls. Text from WebMockLlmProvider, picked by the config's
 * tone, goes through WebScriptParser like real output. The result is marked with the parse method,
 * a mock warning and a local material summary. Preset, target length, trace and deadline are
 * ignored.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset

class MockContentProvider : ContentProvider {
    override fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
    ): GeneratedScript {
        val preference = WebContentPreference.fromMorningPrepConfig(config)
        val raw = WebMockLlmProvider(preference.tone).generate("", "")
        val parseResult = WebScriptParser.parseResponseDebug(raw)
        return parseResult.script.copy(
            parseMethod = parseResult.method,
            warnings = listOf("mock content provider"),
            contextSummary = "素材：本地 mock",
        )
    }
}
