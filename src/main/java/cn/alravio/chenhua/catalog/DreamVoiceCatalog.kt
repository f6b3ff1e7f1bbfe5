/*
 * Defines the three voice presets for the dream flow, each pairing display text with a
 * HiddenTtsConfig that names the speech provider, model, speaker and request parameters. list,
 * default and find work like the other catalogs, with find falling back to dream_murmur.
 */
package cn.alravio.chenhua.catalog

object DreamVoiceCatalog {
    /**
     * One reading-style prompt shared by all three presets, so editing it changes every dream
     * voice at once.
     */
    private const val DREAM_STYLE_PROMPT =
        "用自然、轻柔、适合睡前耳边低语的中文口吻朗读。语速保持日常略慢，停顿自然，不要拉长字音，不要刻意拖慢，不要戏剧化。"

    /**
     * Shared by the two presets whose provider is mimo.
     */
    private const val MIMO_MODEL_ID = "mimo-v2.5-tts"

    /**
     * None of these configs sets audioFlow, so all three carry the morning_three_part default from
     * HiddenTtsConfig. All parameter values are strings, numbers included. The cosyvoice preset
     * repeats the style prompt under instructions and sets voice equal to its speaker.
     */
    private val presets = listOf(
        VoicePreset(
            id = "dream_murmur",
            name = "晚梦·夜灯",
            description = "轻柔舒缓的睡前女声，像夜灯一样温暖安心",
            previewResId = 0,
            defaultTopicHint = "睡前意象、身体放松、入梦引导",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "mimo",
                model = MIMO_MODEL_ID,
                speaker = "冰糖",
                stylePrompt = DREAM_STYLE_PROMPT,
                ttsParams = mapOf(
                    "render_target" to "mimo",
                    "generation_mode" to "simple",
                    "temperature" to "1.0",
                    "max_new_tokens" to "4096",
                ),
            ),
        ),
        VoicePreset(
            id = "dream_warm",
            name = "晚梦·暖雾",
            description = "温暖厚实的睡前女声，像暖雾一样安静地铺开",
            previewResId = 0,
            defaultTopicHint = "睡前意象、身体放松、入梦引导",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "mimo",
                model = MIMO_MODEL_ID,
                speaker = "茉莉",
                stylePrompt = DREAM_STYLE_PROMPT,
                ttsParams = mapOf(
                    "render_target" to "mimo",
                    "generation_mode" to "simple",
                    "temperature" to "1.0",
                    "max_new_tokens" to "4096",
                ),
            ),
        ),
        VoicePreset(
            id = "dream_deep",
            name = "晚梦·安河",
            description = "低缓安和的睡前男声，宁静深沉",
            previewResId = 0,
            defaultTopicHint = "睡前意象、身体放松、入梦引导",
            hiddenTtsConfig = HiddenTtsConfig(
                provider = "cosyvoice",
                model = "cosyvoice-v3-flash",
                speaker = "longanyun_v3",
                stylePrompt = DREAM_STYLE_PROMPT,
                ttsParams = mapOf(
                    "voice" to "longanyun_v3",
                    "instructions" to DREAM_STYLE_PROMPT,
                    "optimizeInstructions" to "false",
                    "languageType" to "Chinese",
                ),
            ),
        ),
    )

    fun list(): List<VoicePreset> = presets

    fun default(): VoicePreset = presets.first()

    /**
     * A null or unknown id resolves to dream_murmur.
     */
    fun find(id: String?): VoicePreset = presets.firstOrNull { it.id == id } ?: default()
}
