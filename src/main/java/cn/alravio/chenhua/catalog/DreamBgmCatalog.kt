/*
 * Holds the dream flow's three music presets, with the same tracks as BgmCatalog but a different
 * order and their own descriptions, and resolves an id to one of them.
 */
package cn.alravio.chenhua.catalog

object DreamBgmCatalog {
    /**
     * The first entry is the default here, so that is sunday_floorboards, unlike in BgmCatalog.
     */
    val presets = listOf(
        DreamBgmPreset(
            id = "sunday_floorboards",
            name = "Sunday on the Floorboards",
            assetPath = "bgm/Sunday_On_The_Floorboards.mp3",
            description = "沉稳深缓，适合安静入眠",
        ),
        DreamBgmPreset(
            id = "morning_light",
            name = "Morning Light Awakening",
            assetPath = "bgm/Morning_Light_Awakening.mp3",
            description = "明亮安稳，温和不打扰",
        ),
        DreamBgmPreset(
            id = "across_morning_floor",
            name = "Across the Morning Floor",
            assetPath = "bgm/Across_the_Morning_Floor.mp3",
            description = "安静平和，起伏很轻",
        ),
    )

    fun list(): List<DreamBgmPreset> = presets

    fun default(): DreamBgmPreset = presets.first()

    /**
     * A null or unknown id falls back to default instead of throwing.
     */
    fun find(id: String?): DreamBgmPreset = presets.firstOrNull { it.id == id } ?: default()
}
