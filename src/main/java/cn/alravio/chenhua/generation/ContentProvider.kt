/*
 * Declares how a GeneratedScript is produced from a config, a voice preset and a target playback
 * length. Implementations may throw CloudScriptJobPendingException or I/O, interruption or JSON
 * errors. The trace is optional, and the deadline defaults to none.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import java.io.IOException
import org.json.JSONException

interface ContentProvider {
    @Throws(
        CloudScriptJobPendingException::class,
        IOException::class,
        InterruptedException::class,
        JSONException::class,
    )
    fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace? = null,
        deadline: GenerationDeadline = GenerationDeadline.none(),
    ): GeneratedScript
}
