/*
 * Lists the three dream script profiles and resolves a stored id to one of them, with
 * night_intention as the fallback.
 */
package cn.alravio.chenhua.catalog

object DreamScriptProfileCatalog {
    val presets: List<DreamScriptProfile> = listOf(
        DreamScriptProfile(
            id = "night_intention",
            name = "今日意向",
            description = "从今天的日期里取一个梦向，让夜有自己的入口",
        ),
        DreamScriptProfile(
            id = "body_release",
            name = "身体放松",
            description = "让白天的紧绷退远，身体自己暗下来",
        ),
        DreamScriptProfile(
            id = "let_it_go",
            name = "放一放",
            description = "让还牵着你的事，先退到夜色外面",
        ),
    )

    fun list(): List<DreamScriptProfile> = presets

    fun default(): DreamScriptProfile = presets.first()

    fun find(id: String?): DreamScriptProfile {
        // symbol_drift is mapped to let_it_go before lookup, so it resolves to that profile rather
        // than the default; any other unknown id, or null, still gives night_intention.
        val normalizedId = if (id == "symbol_drift") "let_it_go" else id
        return presets.firstOrNull { it.id == normalizedId } ?: default()
    }
}
