/*
 * Builds bedtime dream scripts from fixed local text, with no network use. generate checks the
 * request type and wraps a night_intention script with no audio. generateScript reads the device
 * clock to build a date, weekday and season hint, then fills one of four six-segment templates
 * chosen by profile id. No state is kept between calls.
 */
package cn.alravio.chenhua.experience.dream

import cn.alravio.chenhua.experience.core.ExperienceGenerator
import cn.alravio.chenhua.experience.core.ExperienceType
import cn.alravio.chenhua.experience.core.GenerationRequest
import cn.alravio.chenhua.experience.core.GenerationResult
import cn.alravio.chenhua.generation.GeneratedScript
import cn.alravio.chenhua.generation.GeneratedScriptSegment
import java.util.Calendar

/**
 * 晚梦体验生成器：完全本地，不需要 API 调用或网络请求。
 */
class DreamGenerator : ExperienceGenerator {
    override val type = ExperienceType.DREAM

    override fun generate(request: GenerationRequest): GenerationResult {
        // A request of any other type throws IllegalArgumentException before any script is built.
        require(request.experienceType == ExperienceType.DREAM) {
            "DreamGenerator only supports DREAM, got ${request.experienceType}"
        }
        // The profile is always night_intention. The other templates are reached only by calling
        // generateScript directly.
        val script = generateScript("night_intention")
        // No audio is produced, so the path is empty and the duration is null.
        return GenerationResult(script = script, audioPath = "", audioDurationMs = null)
    }

    /**
     * 本地生成晚梦脚本，不需要任何外部服务。
     */
    fun generateScript(profileId: String = "night_intention"): GeneratedScript {
        // Uses the default time zone and the current device time, not any time carried in the
        // request.
        val cal = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so adding 1 gives 1 through 12.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking mod 7 maps Monday
        // (2) to 0 (周一), Saturday (7) to 12 % 7 = 5 (周六) and Sunday (1) to 6 (周日).
        val weekday = WEEKDAY_ZH[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        val dateHint = "${month}月${day}日 $weekday"
        val seasonHint = seasonHint(month)

        // Any unrecognised id, including an empty one, falls through to the night_intention
        // template.
        return when (profileId) {
            "let_it_go" -> letItGoScript(dateHint)
            "body_release" -> bodyReleaseScript(dateHint)
            "symbol_drift" -> symbolDriftScript(dateHint, seasonHint)
            else -> nightIntentionScript(dateHint, seasonHint)
        }
    }

    /**
     * Only this template speaks the date aloud, in its second segment. The parseMethod of each
     * template records which profile produced the script.
     */
    private fun nightIntentionScript(dateHint: String, seasonHint: String) = GeneratedScript(
        title = "dream",
        deliveryNote = "缓慢、轻柔、像在耳边低语",
        segments = listOf(
            GeneratedScriptSegment("夜晚进来了。窗外的声音慢慢变小。", "soft", 1200),
            GeneratedScriptSegment("今天是${dateHint}，$seasonHint。", "calm", 1200),
            GeneratedScriptSegment("你完成了今天的事。现在可以把一切都放下。", "soft", 1400),
            GeneratedScriptSegment("身体里的重量，一点点沉到床里。", "calm", 1400),
            GeneratedScriptSegment("呼吸自然地慢下来。不需要控制。", "soft", 1200),
            GeneratedScriptSegment("让意识像夜雾一样，慢慢散开。", "calm", 1600),
        ),
        parseMethod = "dream_local:night_intention",
        contextSummary = "晚梦本地脚本 $dateHint $seasonHint",
    )

    /**
     * Takes no season hint, and its summary uses a fixed label in place of one.
     */
    private fun bodyReleaseScript(dateHint: String) = GeneratedScript(
        title = "dream",
        deliveryNote = "缓慢、轻柔、像在耳边低语",
        segments = listOf(
            GeneratedScriptSegment("找到一个舒服的姿势。闭上眼睛。", "soft", 1400),
            GeneratedScriptSegment("吸气。慢慢地让空气进入身体。", "calm", 1400),
            GeneratedScriptSegment("呼气。把所有紧张都放出去。", "soft", 1400),
            GeneratedScriptSegment("关注你的肩膀。如果那里有重量，让它沉下去。", "calm", 1600),
            GeneratedScriptSegment("关注你的呼吸。它不需要被控制。", "soft", 1400),
            GeneratedScriptSegment("每一次呼气，都是更深的放松。", "calm", 1800),
        ),
        parseMethod = "dream_local:body_release",
        contextSummary = "晚梦本地脚本 $dateHint 身体放松",
    )

    private fun symbolDriftScript(dateHint: String, seasonHint: String) = GeneratedScript(
        title = "dream",
        deliveryNote = "缓慢、轻柔、像在耳边低语",
        segments = listOf(
            GeneratedScriptSegment("闭上眼睛以后，世界变轻了。", "soft", 1200),
            GeneratedScriptSegment("像一片叶子，落在水面上。", "calm", 1400),
            GeneratedScriptSegment("$seasonHint。水面很平静。", "soft", 1400),
            GeneratedScriptSegment("不需要去任何地方。水流会带你。", "calm", 1400),
            GeneratedScriptSegment("如果听到声音，让它们变成波纹。", "soft", 1400),
            GeneratedScriptSegment("在波纹的另一边，是梦的入口。", "calm", 1800),
        ),
        parseMethod = "dream_local:symbol_drift",
        contextSummary = "晚梦本地脚本 $dateHint 意象漂流",
    )

    private fun letItGoScript(dateHint: String) = GeneratedScript(
        title = "dream",
        deliveryNote = "缓慢、轻柔、像在耳边低语",
        segments = listOf(
            GeneratedScriptSegment("今天可以慢慢落下了。不需要把所有事都处理完。", "soft", 1400),
            GeneratedScriptSegment("剩下的事情明天还在，今晚不需要追。", "calm", 1300),
            GeneratedScriptSegment("你在这里，夜晚在这里，这就是够了。", "soft", 1400),
            GeneratedScriptSegment("身体可以一点一点变沉，不需要再支撑什么。", "calm", 1500),
            GeneratedScriptSegment("呼吸慢下来。不是你在让它慢，是它自己不想再快了。", "soft", 1400),
            GeneratedScriptSegment("让声音一点点变轻，越来越轻。", "calm", 1600),
        ),
        parseMethod = "dream_local:let_it_go",
        contextSummary = "晚梦本地脚本 $dateHint 放一放",
    )

    /**
     * December, January and February reach else, so month 12 gives the winter line.
     */
    private fun seasonHint(month: Int): String = when (month) {
        in 3..5 -> "春天正在过去，夜晚变得温和"
        in 6..8 -> "夏夜，窗外有轻微的风声"
        in 9..11 -> "秋天的夜晚，空气清凉干净"
        else -> "冬天的夜晚，安静而深沉"
    }

    companion object {
        /**
         * The list is ordered Monday first. The index formula in generateScript relies on this
         * order and on there being exactly seven entries.
         */
        val WEEKDAY_ZH = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}
