/*
 * Connects the morning talk generator to the shared ExperienceGenerator contract. A request is
 * checked for the MORNING type and its config is converted back to MorningPrepConfig. The voice
 * preset is then looked up in VoiceCatalog, and prepareTomorrow runs with the request's target
 * playback time. The returned script and the audio path from the generator state become the
 * GenerationResult.
 */
package cn.alravio.chenhua.experience.morning

import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.experience.core.ExperienceGenerator
import cn.alravio.chenhua.experience.core.ExperienceType
import cn.alravio.chenhua.experience.core.GenerationRequest
import cn.alravio.chenhua.experience.core.GenerationResult
import cn.alravio.chenhua.generation.MorningTalkGenerator

/**
 * 将现有 MorningTalkGenerator 接到新体验编排层。
 * 这个 adapter 的作用是：
 * - 对外暴露统一的 ExperienceGenerator 接口
 * - 对内继续复用已有的 `prepareTomorrow()` 入口
 * adapter 负责把统一请求对象转换为既有入口的参数。
 */
class MorningTalkGeneratorAdapter(
    private val generator: MorningTalkGenerator
) : ExperienceGenerator {

    /**
     * The orchestration layer reads this value to match requests to this generator.
     */
    override val type: ExperienceType = ExperienceType.MORNING

    /**
     * @param request 统一生成请求（包含 targetPlaybackMillis）
     * @return 统一生成结果，只暴露脚本和音频路径
     */
    override fun generate(request: GenerationRequest): GenerationResult {
        // This checks the request's own type. toMorningPrepConfig checks config.type separately,
        // so both must be MORNING.
        require(request.experienceType == ExperienceType.MORNING) {
            "MorningTalkGeneratorAdapter only supports MORNING, got ${request.experienceType}"
        }

        // This throws if the config's trigger is not a DailySchedule.
        val morningConfig = request.config.toMorningPrepConfig()
        val voicePreset = VoiceCatalog.find(morningConfig.voiceId)
        val result = generator.prepareTomorrow(
            config = morningConfig,
            voicePreset = voicePreset,
            targetPlaybackMillis = request.targetPlaybackMillis  // 由生成请求携带
        )

        // The audio path comes from the state the generator returns, not from the request.
        return GenerationResult(
            result.script,
            result.state.audioPath,
            null
        )
    }
}
