/*
 * Holds a fixed, in-memory list of five voice presets, each pairing display text and a bundled
 * preview audio resource with a hidden text-to-speech configuration. Callers can read the whole
 * list, take the first entry as the default, or resolve a stored id back to a preset. Lookups
 * never fail, because any id that matches nothing yields the default. The list is built once, when
 * the object is first accessed, and is shared by all callers.
 */
package cn.alravio.chenhua.catalog

import cn.alravio.chenhua.R

object VoiceCatalog {
    /**
     * Used by the first and third presets; the third also passes it again as its instructions
     * parameter, so the two values must be kept equal by hand.
     */
    private const val DEFAULT_STYLE_PROMPT =
        "用温柔、自然、贴近清晨的中文口吻朗读。语速略慢，停顿轻柔，像晨间电台旁白一样把信息慢慢展开，不要夸张表演。"

    private const val MIMO2_STYLE_PROMPT =
        "用温柔、自然、贴近清晨耳边私语的中文口吻朗读。语速略慢，停顿轻柔，像晨间电台旁白一样把信息慢慢展开，不要夸张表演。"
    /**
     * Model id shared by the first two presets, so changing it moves both.
     */
    private const val MIMO_MODEL_ID = "mimo-v2.5-tts"

    /**
     * Order matters: the first entry is what defaultPreset returns and what find falls back to.
     * Ids must be unique, since find takes the first match. Every ttsParams value is a string,
     * even numbers and booleans, and the keys differ from provider to provider.
     */
    private val presets = listOf(
        VoicePreset(
            id = "mimo-default-zh",
            name = "晨话·晨露",
            description = "柔和清晨女声，适合自然唤醒",
            previewResId = R.raw.preview_chenlu,
            defaultTopicHint = "天气、日程、待办、通勤、今日关注",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "mimo",
                model = MIMO_MODEL_ID,
                speaker = "冰糖",
                stylePrompt = DEFAULT_STYLE_PROMPT,
                ttsParams = mapOf(
                    "render_target" to "mimo",
                    "generation_mode" to "simple",
                    "temperature" to "1.0",
                    "max_new_tokens" to "4096"
                )
            )
        ),
        VoicePreset(
            id = "MiMo-2",
            name = "晨话·暖晴",
            description = "温暖明媚的晨间女声，像阳光一样自然明亮",
            previewResId = R.raw.preview_nuanqing,
            defaultTopicHint = "天气、日程、待办、通勤、今日关注",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "mimo",
                model = MIMO_MODEL_ID,
                speaker = "茉莉",
                stylePrompt = MIMO2_STYLE_PROMPT,
                ttsParams = mapOf(
                    "render_target" to "mimo",
                    "generation_mode" to "simple",
                    "temperature" to "1.0",
                    "max_new_tokens" to "4096"
                )
            )
        ),
        VoicePreset(
            id = "voice-1778827134",
            name = "晨话·清澜",
            description = "温和清澈的晨间男声，适合从容的早晨",
            previewResId = R.raw.preview_qinglan,
            defaultTopicHint = "天气、日程、待办、通勤、今日关注",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "qwen3",
                model = "qwen3-tts-flash",
                speaker = "Kai",
                stylePrompt = DEFAULT_STYLE_PROMPT,
                ttsParams = mapOf(
                    "voice" to "Kai",
                    "instructions" to DEFAULT_STYLE_PROMPT,
                    "optimizeInstructions" to "false",
                    "languageType" to "Chinese"
                )
            )
        ),
        VoicePreset(
            id = "cosyvoice-longyuan",
            name = "晨话·清雨",
            description = "清亮温润，徐徐展开",
            previewResId = R.raw.preview_moli,
            defaultTopicHint = "天气、日程、待办、通勤、今日关注",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "cosyvoice",
                model = "cosyvoice-v3-flash",
                speaker = "longyuan_v3",
                stylePrompt = "",
                ttsParams = mapOf(
                    "voice" to "longyuan_v3",
                    "sampleRate" to "24000",
                    "format" to "wav"
                )
            )
        ),
        VoicePreset(
            id = "cosyvoice-longanyun",
            name = "晨话·安和",
            description = "安宁和缓的晨间男声，在宁静中开始一天",
            previewResId = R.raw.preview_anhe,
            defaultTopicHint = "天气、日程、待办、通勤、今日关注",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "cosyvoice",
                model = "cosyvoice-v3-flash",
                speaker = "longanyun_v3",
                stylePrompt = "",
                ttsParams = mapOf(
                    "voice" to "longanyun_v3",
                    "sampleRate" to "24000",
                    "format" to "wav"
                )
            )
        )
    )

    /**
     * Returns the same read-only list on every call, so callers see all five presets in their
     * declared order.
     */
    fun list(): List<VoicePreset> = presets

    /**
     * first() would throw on an empty list, but the list always holds five entries, so this always
     * returns a preset.
     */
    fun defaultPreset(): VoicePreset = presets.first()

    // Unknown or blank ids fall back to the default preset.
    fun find(id: String?): VoicePreset {
        // Null, empty and whitespace-only ids skip the search; for example, "  " returns the first
        // preset.
        if (id.isNullOrBlank()) {
            return defaultPreset()
        }
        // Matching is exact and case-sensitive: "mimo-2" does not match "MiMo-2" and falls back to
        // the default.
        return presets.firstOrNull { it.id == id } ?: defaultPreset()
    }
}
