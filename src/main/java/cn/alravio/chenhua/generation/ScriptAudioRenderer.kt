/*
 * Turns generated script segments into one mixed audio file: three voice parts for the morning
 * script, or two for the dream script. Each entry point first groups the non-blank normalized
 * texts into parts. It then synthesizes every part in parallel on a pool sized to the part count
 * and writes each part as a WAV file in a temp directory. Finally it hands the files, in part
 * order, to a mixer that adds background music. Progress strings go through a callback that worker
 * threads also call.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.BgmCatalog
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

class ScriptAudioRenderer(
    private val appContext: Context,
    private val audioFileManager: AudioFileManager,
) {
    /**
     * The only field of config that is read is bgmId, and only to choose the default background
     * asset path.
     */
    fun render(
        segments: List<GeneratedScriptSegment>,
        config: MorningPrepConfig,
        outputFile: File,
        tempDir: File? = null,
        bgmAssetPath: String = BgmCatalog.find(config.bgmId).assetPath,
        voicePartSynthesizer: VoicePartSynthesizer,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        onProgress: (String) -> Unit = {},
    ): File {
        val voiceParts = splitThreeParts(segments)
        // A tempDir from the caller is used as is; otherwise a fresh one is created, and this
        // method deletes neither.
        val effectiveTempDir = tempDir ?: audioFileManager.createGenerationTempDir("script_render")
        // One thread per part, so all three syntheses run at the same time.
        val pool = Executors.newFixedThreadPool(3)
        val completionService = ExecutorCompletionService<Pair<Int, File>>(pool)
        try {
            voiceParts.forEachIndexed { index, parts ->
                completionService.submit(
                    Callable {
                        val text = parts.joinToString("\n\n")
                        // This runs on a pool thread, so onProgress must cope with calls from
                        // several threads at once.
                        onProgress("自然语音第 ${index + 1}/3 段生成中")
                        val wavBytes = voicePartSynthesizer.synthesizeSegment(text, index + 1, deadline)
                        val partFile = File(effectiveTempDir, "voice_part_${index + 1}.wav").apply { writeBytes(wavBytes) }
                        index to partFile
                    },
                )
            }
            val voiceFiles = arrayOfNulls<File>(3)
            repeat(3) {
                // take returns parts in the order they finish, so the carried index puts each file
                // back in its slot. get rethrows a failed synthesis as an ExecutionException,
                // which ends the render.
                val (index, file) = completionService.take().get()
                voiceFiles[index] = file
                onProgress("自然语音第 ${index + 1}/3 段完成")
            }
            onProgress("混合背景音乐中")
            // After three takes every slot is filled, so filterNotNull keeps the part order.
            ThreePartMorningAudioMixer(appContext, bgmAssetPath = bgmAssetPath).assemble(voiceFiles.filterNotNull(), outputFile)
            onProgress("保存音频")
        } finally {
            // Interrupts any synthesis still running when another part has failed.
            pool.shutdownNow()
        }
        return outputFile
    }

    fun renderDreamTwoPart(
        segments: List<GeneratedScriptSegment>,
        bgmAssetPath: String,
        outputFile: File,
        tempDir: File? = null,
        voicePartSynthesizer: VoicePartSynthesizer,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        onProgress: (String) -> Unit = {},
    ): File {
        // Same flow as render, but with two parts, two threads and dream file names.
        val voiceParts = splitDreamTwoParts(segments)
        val effectiveTempDir = tempDir ?: audioFileManager.createGenerationTempDir("dream_render")
        val pool = Executors.newFixedThreadPool(2)
        val completionService = ExecutorCompletionService<Pair<Int, File>>(pool)
        try {
            voiceParts.forEachIndexed { index, parts ->
                completionService.submit(
                    Callable {
                        val text = parts.joinToString("\n\n")
                        onProgress("晚梦语音第 ${index + 1}/2 段生成中")
                        val wavBytes = voicePartSynthesizer.synthesizeSegment(text, index + 1, deadline)
                        val partFile = File(effectiveTempDir, "dream_voice_part_${index + 1}.wav").apply { writeBytes(wavBytes) }
                        index to partFile
                    },
                )
            }
            val voiceFiles = arrayOfNulls<File>(2)
            repeat(2) {
                val (index, file) = completionService.take().get()
                voiceFiles[index] = file
                onProgress("晚梦语音第 ${index + 1}/2 段完成")
            }
            onProgress("混合背景音乐中")
            DreamTwoPartAudioMixer(appContext, bgmAssetPath).assemble(voiceFiles.filterNotNull(), outputFile)
            onProgress("保存音频")
        } finally {
            pool.shutdownNow()
        }
        return outputFile
    }

    // Three segments map one to one; otherwise: first, second and third, then the rest.
    private fun splitThreeParts(segments: List<GeneratedScriptSegment>): List<List<String>> {
        // Segments whose normalized text is blank are dropped before the count is checked.
        val parts = segments.map { it.normalizedText() }.filter { it.isNotBlank() }
        if (parts.size < 3) {
            error("三段式语音至少需要 3 段脚本")
        }
        return when {
            // This case is needed because the general split would leave the third part empty with
            // exactly three texts, since subList(3, 3) is empty. With five texts the general split
            // gives [p0], [p1, p2] and [p3, p4].
            parts.size == 3 -> parts.map { listOf(it) }
            else -> listOf(
                listOf(parts[0]),
                parts.subList(1, 3),
                parts.subList(3, parts.size),
            )
        }
    }

    private fun splitDreamTwoParts(segments: List<GeneratedScriptSegment>): List<List<String>> {
        val parts = segments.map { it.normalizedText() }.filter { it.isNotBlank() }
        if (parts.size < 4) {
            error("晚梦两段式语音至少需要 4 段脚本，当前 ${parts.size} 段")
        }
        // With six texts this gives [p0, p1] and [p2 through p5]; the second part takes everything
        // after the first two.
        return listOf(
            parts.subList(0, 2),
            parts.subList(2, parts.size),
        )
    }
}
