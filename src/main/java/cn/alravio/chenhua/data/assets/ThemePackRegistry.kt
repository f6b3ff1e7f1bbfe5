/*
 * Holds two fixed theme packs, built once when the object is first used rather than derived from a
 * catalog.
 */
package cn.alravio.chenhua.data.assets

object ThemePackRegistry {
    private val presets = listOf(
        AssetPack(
            id = "morning_default",
            kind = AssetKind.THEME,
            name = "晨话默认",
            description = "温和晨间配色与质感"
        ),
        AssetPack(
            id = "night_calm",
            kind = AssetKind.THEME,
            name = "静夜",
            description = "低饱和深色背景，适合睡前氛围"
        )
    )

    /**
     * Returns the same shared list on every call; both presets stay enabled by default.
     */
    fun list(): List<AssetPack> = presets
}
